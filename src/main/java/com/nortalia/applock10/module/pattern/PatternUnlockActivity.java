/*
 * Shows the pattern grid and passes each finished pattern to LockApplication.unlock, which either
 * opens the package and closes the screen or shows the wrong-pattern message. The screen adds
 * itself to LockApplication's list in onCreate and removes itself in onDestroy, so clearActivities
 * can close it only while it exists.
 */
package com.nortalia.applock10.module.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.nortalia.applock10.LockApplication;
import com.nortalia.applock10.R;
import com.nortalia.applock10.utils.PrefsUtil;

/**
 * Asks for the pattern kept as the preference lock_pattern (the dot indices in order, as
 * PatternView gives them) before the package in lock_package_name can be used.
 */
public class PatternUnlockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_unlock);
        LockApplication.addActivity(this);
        PatternView patternView = findViewById(R.id.pattern);
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPattern(String pattern) {
                // Patterns under four dots are refused before any comparison and count as neither
                // right nor wrong. With no lock_pattern stored, the null default makes every
                // longer pattern wrong.
                if (pattern.length() < 4) {
                    Toast.makeText(PatternUnlockActivity.this, R.string.pattern_too_short, Toast.LENGTH_SHORT).show();
                } else {
                    LockApplication.unlock(PatternUnlockActivity.this,
                            pattern.equals(PrefsUtil.getString("lock_pattern", null)), R.string.wrong_pattern);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        LockApplication.removeActivity(this);
        super.onDestroy();
    }
}
