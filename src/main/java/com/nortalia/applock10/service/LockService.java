/*
 * Watches which app is in the foreground and opens an unlock screen when the database marks that
 * app as locked. onStartCommand starts at most one polling thread. The thread loops while running
 * is true, reading the foreground package about every 350 ms, checking the lock table, and
 * re-locking the package saved under last_load_package_name once a home or launcher package takes
 * the foreground. screenReceiver stops the loop on screen-off and restarts the service on
 * screen-on. Package changes go to a separate receiver registered in onCreate, and both receivers
 * are unregistered in onDestroy.
 */
package com.nortalia.applock10.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.nortalia.applock10.LockApplication;
import com.nortalia.applock10.R;
import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.module.pattern.PatternSelfUnlockActivity;
import com.nortalia.applock10.module.pattern.PatternUnlockActivity;
import com.nortalia.applock10.module.pin.PinSelfUnlockActivity;
import com.nortalia.applock10.module.pin.PinUnlockActivity;
import com.nortalia.applock10.receiver.PackageUpdateReceiver;
import com.nortalia.applock10.utils.PrefsUtil;

import java.util.List;

public class LockService extends Service {
    public static String PREFS_NAME = "MY_PREFS";
    /**
     * Refreshed from preferences on each poll where locking is enabled; the screen-off handler
     * re-locks whatever package it holds.
     */
    public String lastLoadPackage;
    /**
     * Loop condition of the polling thread. It is set in onCreate and on screen-on and cleared on
     * screen-off and in onDestroy; volatile because the receiver and the thread share it.
     */
    public volatile boolean running = false;
    /**
     * True while a polling thread is alive. onStartCommand runs on the main thread, so its
     * check-then-set cannot start two threads; the thread clears the flag as it exits.
     */
    public volatile boolean monitoring = false;
    int prefsMode = MODE_PRIVATE;
    private ActivityManager activityManager;
    /**
     * Re-read on every poll, so a change to app_lock_state takes effect within one interval.
     */
    private boolean lockEnabled;
    BroadcastReceiver packageReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        running = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.setPriority(999);
        registerReceiver(screenReceiver, intentFilter);
        packageReceiver = new PackageUpdateReceiver();

        IntentFilter intentFilter1 = new IntentFilter();
        // Package broadcasts carry a package: URI, so the filter must declare that scheme or none
        // of these actions match.
        intentFilter1.addDataScheme("package");
        intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter1.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        intentFilter1.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        intentFilter1.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        registerReceiver(packageReceiver, intentFilter1);

        getSharedPreferences(PREFS_NAME, prefsMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNELID = "app_lock";
            createChannel(LockService.this, CHANNELID);

            String description = getString(R.string.appp_lock_is_running);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(LockService.this, CHANNELID)
                            .setSmallIcon(R.drawable.ic_noti)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(description)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setPriority(NotificationCompat.PRIORITY_LOW);

            startForeground(1, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Both receivers registered in onCreate are released here, and clearing running ends the
        // polling loop after its current iteration.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!monitoring) {
            monitoring = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        final String foregroundPackage = getForegroundPackage();
                        lockEnabled = PrefsUtil.getBoolean("app_lock_state", true);
                        // Runs before the lock check, so a package whose name contains either
                        // substring resets the unlock state even when locking is disabled.
                        if (foregroundPackage.contains("launcher") || foregroundPackage.contains("com.android.systemui")) {
                            LockApplication.resetUnlockState();
                        }
                        if (lockEnabled) {
                            // An empty string means getForegroundPackage found no foreground
                            // event, so nothing is checked.
                            if (!isOwnPackage(foregroundPackage) && !TextUtils.isEmpty(foregroundPackage)) {
                                lastLoadPackage = PrefsUtil.getString("last_load_package_name", "");
                                // With no pending package and CLICK_GALLERY unset, reaching a home
                                // app resets the unlock state.
                                if (TextUtils.isEmpty(lastLoadPackage) && !"com.nortalia.applock10".equals(foregroundPackage) &&
                                        (!PrefsUtil.getBoolean("CLICK_GALLERY", false))) {
                                    if (isHomePackage(foregroundPackage)) {
                                        LockApplication.resetUnlockState();
                                    }
                                }
                                // Example: the preference holds A and the foreground becomes the
                                // home launcher, so A is marked locked and the preference is
                                // removed. Returning to A then shows the unlock screen, while A
                                // itself staying in front changes nothing.
                                if (!TextUtils.isEmpty(lastLoadPackage) && !lastLoadPackage.equals(foregroundPackage)) {
                                    if (isHomePackage(foregroundPackage) || (foregroundPackage.contains("launcher"))) {
                                        LockInfoDao.getInstance().setLocked(lastLoadPackage, true);
                                        PrefsUtil.remove("last_load_package_name");
                                    }
                                }

                                if (LockInfoDao.getInstance().isLocked(foregroundPackage)) {
                                    //check and show pattern view
                                    if (foregroundPackage.equals("com.sand.airdroid")) {
                                        // This one package gets its unlock screen 300 ms later
                                        // from the main looper; every other package gets it at
                                        // once from the polling thread.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUnlockScreen(foregroundPackage);
                                            }
                                        }, 300);
                                    } else {
                                        showUnlockScreen(foregroundPackage);
                                    }
                                    // Skips the 350 ms sleep, so the next check follows at once.
                                    continue;
                                }
                            }
                        }
                        try {
                            Thread.sleep(350);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared on exit so that a later onStartCommand, such as the one sent on
                    // screen-on, can start a new thread.
                    monitoring = false;
                }
            }).start();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent can
        // then be null, which is harmless because it is never read.
        return START_STICKY;
    }

    /**
     * Re-queries the home-category activities on every call; MATCH_DEFAULT_ONLY keeps only those
     * that accept the default category.
     */
    private boolean isHomePackage(String packageName) {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while CLICK_GALLERY is set. Otherwise it picks the PIN or the pattern screen
     * from use_pin, and it needs FLAG_ACTIVITY_NEW_TASK because a service is not an activity
     * context.
     */
    private void showUnlockScreen(String packageName) {
        boolean isClickGallery = PrefsUtil.getBoolean("CLICK_GALLERY", false);
        if (!isClickGallery) {
            LockApplication.clearActivities();
            LockApplication.resetUnlockState();
            Intent intent = new Intent(this, PrefsUtil.readBoolean("use_pin") ? PinUnlockActivity.class : PatternUnlockActivity.class);
            intent.putExtra("lock_package_name", packageName);
            intent.putExtra("lock_from", "lock_from_finish");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Same registration as in LoadAppListService; only the channel id passed in differs.
     */
    public static void createChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a description for the channel.
            String description = context.getString(R.string.app_name);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(description);
            // Don't show notification dots for this channel.
            notificationChannel.setShowBadge(false);
            // Retrieve the notification manager.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private boolean isOwnPackage(String foregroundPackage) {
        return foregroundPackage.equals("com.nortalia.applock10");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    running = true;
                    // If the old thread has already exited, this starts a new one. If the thread
                    // is still sleeping, monitoring is still true and no new thread starts, but
                    // running was just set, so the old loop keeps going.
                    startService(new Intent(context, LockService.class));
                    LockApplication.resetUnlockState();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Stops the loop after its current sleep and re-locks the pending package, so
                    // that app asks again after the screen comes back on.
                    running = false;
                    LockInfoDao.getInstance().setLocked(lastLoadPackage, true);
                    PrefsUtil.remove("last_load_package_name");
                    // When SCREEN_ON is true, the app's own unlock screen is opened at screen-off,
                    // so the app itself is locked on return.
                    boolean is_need_lock = PrefsUtil.getBoolean("SCREEN_ON", false);
                    if (is_need_lock) {
                        Intent unlockSelfIntent = new Intent(getApplicationContext(), PrefsUtil.readBoolean("use_pin") ? PinSelfUnlockActivity.class : PatternSelfUnlockActivity.class);
                        unlockSelfIntent.putExtra("lock_package_name", "com.nortalia.applock10");
                        unlockSelfIntent.putExtra("lock_from", "lock_from_lock_main_activity");
                        unlockSelfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(unlockSelfIntent);
                    }
                    break;
            }
        }
    };

    public String getForegroundPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the top activity of the most recent running task gives the
            // foreground package.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                return tasks.get(0).topActivity.getPackageName();
            }
        } else {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long currentTime = System.currentTimeMillis();
            // Scans the last 10 seconds of usage events and keeps the package of the latest
            // MOVE_TO_FOREGROUND event. An app that came to the front longer ago than that yields
            // no event here, and the method returns an empty string.
            UsageEvents usageEvents = usageStatsManager.queryEvents(currentTime - 10 * 1000, currentTime);
            UsageEvents.Event event = new UsageEvents.Event();
            String currentApp = "";
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(currentApp)) {
                return currentApp;
            }
        }
        return "";
    }
}
