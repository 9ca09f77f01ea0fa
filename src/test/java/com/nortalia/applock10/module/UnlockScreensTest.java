/*
 * Opens each unlock screen with the extras LockService would set, then drives it as a user would:
 * typing into the PIN field and clicking unlock, or sending touch events to PatternView. setUp
 * stores MAIL as locked, along with the PIN 1234 and the pattern 01258. The assertions check the
 * latest toast, whether the screen is finishing, MAIL's lock flag and last_load_package_name. A
 * screen opened with a lock_from other than lock_from_finish must close on the right PIN without
 * touching the table.
 */
package com.nortalia.applock10.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.nortalia.applock10.R;
import com.nortalia.applock10.bean.LockInfo;
import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.module.pattern.PatternUnlockActivity;
import com.nortalia.applock10.module.pin.PinSelfUnlockActivity;
import com.nortalia.applock10.module.pin.PinUnlockActivity;
import com.nortalia.applock10.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The PIN and pattern screens, opened as LockService opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockScreensTest {
    private static final String MAIL = "com.example.mail";

    @Before
    public void setUp() {
        LockInfo mail = new LockInfo(MAIL);
        mail.setLocked(true);
        // The insert depends on MAIL having no row yet, since insertLockInfos skips a duplicate
        // and would leave an older lock flag in place.
        LockInfoDao.getInstance().insertLockInfos(Collections.singletonList(mail));
        PrefsUtil.putString("lock_pin", "1234");
        PrefsUtil.putString("lock_pattern", "01258");
    }

    private static <T extends Activity> T open(Class<T> screen, String packageName, String lockFrom) {
        Intent intent = new Intent().putExtra("lock_package_name", packageName).putExtra("lock_from", lockFrom);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void enterPin(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin)).setText(pin);
        screen.findViewById(R.id.unlock).performClick();
    }

    private static void swipe(Activity screen, int... dots) {
        View view = screen.findViewById(R.id.pattern);
        // Uses the same cell size as PatternView.cellSize, so every event lands on a dot's centre.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // The loop runs one step past the last dot: the first event is a down, the middle ones are
        // moves, and the extra step is an up on the last dot again. Example: dots 0, 1, 2 give a
        // down on 0, moves on 1 and 2, and an up on 2, which produces the pattern 012.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell * (dot % 3 + 0.5f), cell * (dot / 3 + 0.5f), 0));
        }
    }

    private static void assertStillLocked(Activity screen, String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(LockInfoDao.getInstance().isLocked(MAIL));
    }

    private static void assertUnlocked(Activity screen) {
        assertTrue(screen.isFinishing());
        assertFalse(LockInfoDao.getInstance().isLocked(MAIL));
        // This checks that unlock also recorded MAIL, the key resetUnlockState later reads to lock
        // it again.
        assertEquals(MAIL, PrefsUtil.getString("last_load_package_name", null));
    }

    @Test
    public void pinScreenUnlocksOnTheRightPinOnly() {
        PinUnlockActivity screen = open(PinUnlockActivity.class, MAIL, "lock_from_finish");

        enterPin(screen, "");
        assertStillLocked(screen, "Enter your PIN");
        enterPin(screen, "1111");
        assertStillLocked(screen, "Wrong PIN, the app stays locked");
        enterPin(screen, "1234");
        assertUnlocked(screen);
    }

    @Test
    public void patternScreenRefusesFewerThanFourDotsAndUnlocksOnTheRightPattern() {
        PatternUnlockActivity screen = open(PatternUnlockActivity.class, MAIL, "lock_from_finish");

        // Three dots are under the four-dot minimum, so unlock is never called and the toast is
        // the too-short message.
        swipe(screen, 0, 1, 2);
        assertStillLocked(screen, "Connect at least four dots");
        // Dots 0, 1, 2, 5, 8 build the string 01258, which matches the stored pattern.
        swipe(screen, 0, 1, 2, 5, 8);
        assertUnlocked(screen);
    }

    @Test
    public void selfScreenClosesOnTheRightPinAndLeavesTheTableAlone() {
        PinSelfUnlockActivity screen = open(PinSelfUnlockActivity.class, "com.nortalia.applock10",
                "lock_from_lock_main_activity");

        enterPin(screen, "1234");

        assertTrue(screen.isFinishing());
        // The self screen is opened with lock_from_lock_main_activity, so unlock only finishes it:
        // MAIL stays locked and no package is recorded.
        assertTrue(LockInfoDao.getInstance().isLocked(MAIL));
        assertNull(PrefsUtil.getString("last_load_package_name", null));
    }
}
