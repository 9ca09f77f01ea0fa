/*
 * Holds the shared state of the unlock flow. onCreate sets up PrefsUtil and LockInfoDao before any
 * screen or service reads their static instances. The unlock screens and LockService share the
 * static helpers below. unlock marks a package unlocked and records it under
 * last_load_package_name. resetUnlockState reads that key back, locks the package again and
 * removes the key, so only the package unlocked last is tracked. The activities list is guarded by
 * the class lock, since screens add and remove themselves on the UI thread while clearActivities
 * runs on another thread.
 */
package com.nortalia.applock10;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class LockApplication extends Application {

    // The unlock screens that are open, so that a new one can close the others.
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both must run before anything calls LockInfoDao.getInstance or a PrefsUtil method,
        // because until then their static fields are null.
        PrefsUtil.init(this);
        LockInfoDao.init(this);
    }

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Closes the open unlock screens; called from LockService's polling thread, so each screen
     * finishes on its own UI thread.
     */
    public static synchronized void clearActivities() {
        for (final Activity activity : activities) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
        // The list is emptied here, before the posted finish calls run. When each screen later
        // reaches onDestroy, its removeActivity finds nothing to remove.
        activities.clear();
    }

    /**
     * Locks the package that was unlocked last again, so that returning to it needs unlocking.
     */
    public static void resetUnlockState() {
        String packageName = PrefsUtil.getString("last_load_package_name", "");
        // With no unlocked package recorded, the default is empty, so nothing is locked and no key
        // is removed.
        if (!TextUtils.isEmpty(packageName)) {
            LockInfoDao.getInstance().setLocked(packageName, true);
            PrefsUtil.remove("last_load_package_name");
        }
    }

    /**
     * The unlock step of the PIN and pattern screens. On the right entry, a screen opened by
     * LockService (lock_from_finish) unlocks its package, and the screen closes; a wrong entry
     * leaves the package locked and shows wrongMessage.
     */
    public static void unlock(Activity activity, boolean right, int wrongMessage) {
        if (!right) {
            Toast.makeText(activity, wrongMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = activity.getIntent();
        if ("lock_from_finish".equals(intent.getStringExtra("lock_from"))) {
            String packageName = intent.getStringExtra("lock_package_name");
            LockInfoDao.getInstance().setLocked(packageName, false);
            PrefsUtil.putString("last_load_package_name", packageName);
        }
        activity.finish();
    }
}
