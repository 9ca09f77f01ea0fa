/*
 * Reads the typed PIN when the unlock button is pressed and passes the comparison result to
 * LockApplication.unlock, which either opens the package and finishes the screen or shows the
 * wrong-PIN message. The screen adds itself to LockApplication's list in onCreate and removes
 * itself in onDestroy, so it is on that list only while it exists.
 */
package com.nortalia.applock10.module.pin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nortalia.applock10.LockApplication;
import com.nortalia.applock10.R;
import com.nortalia.applock10.utils.PrefsUtil;

/**
 * Asks for the PIN kept as the preference lock_pin before the package in lock_package_name can
 * be used.
 */
public class PinUnlockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_unlock);
        LockApplication.addActivity(this);
        final EditText pin = findViewById(R.id.pin);
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entered = pin.getText().toString();
                // An empty entry is never compared and gets its own prompt instead of the
                // wrong-PIN message. With no lock_pin stored, every non-empty entry is wrong.
                if (entered.isEmpty()) {
                    Toast.makeText(PinUnlockActivity.this, R.string.enter_pin, Toast.LENGTH_SHORT).show();
                } else {
                    LockApplication.unlock(PinUnlockActivity.this,
                            entered.equals(PrefsUtil.getString("lock_pin", null)), R.string.wrong_pin);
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
