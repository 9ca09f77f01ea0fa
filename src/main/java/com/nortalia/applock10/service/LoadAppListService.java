/*
 * Builds and keeps up to date the database table of launchable apps that the lock feature works
 * from, running as queued background work. enqueue schedules the job, and onCreate caches the
 * PackageManager and, on Android O and later, posts an ongoing low-priority notification.
 * onHandleWork then lists launcher activities without this app's own package. On the first run it
 * seeds the table with every app unlocked; on later runs it reconciles the table by deleting
 * vanished packages, refreshing labels and inserting only new packages. A preference flag set
 * after seeding chooses between the two branches.
 */
package com.nortalia.applock10.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.nortalia.applock10.R;
import com.nortalia.applock10.bean.LockInfo;
import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadAppListService extends JobIntentService {


    /**
     * Cached in onCreate, which the service lifecycle runs before any onHandleWork call.
     */
    private PackageManager packageManager;

    /**
     * The intent carries no extras because onHandleWork reads nothing from it; every call queues
     * under the same fixed job id for this class.
     */
    public static void enqueue(Context context) {
        Intent work = new Intent();
        enqueueWork(context, LoadAppListService.class,6794, work);
    }


    /**
     * Linear scan that is true if any launcher entry belongs to the package; the reconcile pass
     * calls it once per stored row.
     */
    private boolean isPackageResolved(List<ResolveInfo> resolveInfoList, String packageName) {
        for (ResolveInfo info : resolveInfoList) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        packageManager = getPackageManager();

        // A notification can only be posted on a channel that exists on O and later, so the
        // channel is registered first and the built notification is then attached through
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNELID = "app_lock1";
            createChannel(LoadAppListService.this, CHANNELID);

            String description = getString(R.string.appp_lock_is_running);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(LoadAppListService.this, CHANNELID)
                            .setSmallIcon(R.drawable.ic_noti)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(description)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setPriority(NotificationCompat.PRIORITY_LOW);

            startForeground(1, notificationBuilder.build());
        }
    }

    /**
     * Registers a low-importance channel that uses the app name as both its name and its
     * description. Calling it again with an existing id does not change that channel's importance.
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

    @Override
    protected void onHandleWork(Intent intent) {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With flags 0 every matching launcher activity is returned, so an app with several
        // launcher icons appears several times; both insert passes deduplicate for that reason.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        // Walks backwards so that removing index i never shifts an entry that has not been visited
        // yet.
        for (int i = resolveInfoList.size() - 1; i >= 0; i--) {
            if (resolveInfoList.get(i).activityInfo.packageName.equals("com.nortalia.applock10")) {
                resolveInfoList.remove(i);
            }
        }

        // The flag is only set at the end of the else branch, so the first run seeds the table and
        // every later run reconciles it.
        if (PrefsUtil.readBoolean("lock_is_init_db")) {
            List<LockInfo> list = LockInfoDao.getInstance().queryLockInfos(null);
            // The scan below moves stale rows into removeList and drops them from list, so list
            // ends up holding only the rows that are kept.
            List<LockInfo> removeList = new ArrayList<>();
            List<LockInfo> insertList = new ArrayList<>();
            //remove deleted packages from DB
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!isPackageResolved(resolveInfoList, list.get(i).getPackageName())) {
                    removeList.add(list.get(i));
                    list.remove(i);
                }
            }
            // The stale rows are deleted in one batch after the scan.
            LockInfoDao.getInstance().deleteLockInfos(removeList);
            // An explicit iterator lets iterator.remove() drop a row during the loop without a
            // ConcurrentModificationException.
            for (Iterator<LockInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                LockInfo lockInfo = iterator.next();
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(lockInfo.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                    String label = packageManager.getApplicationLabel(info).toString();
                    // Writes to the database only when the label has changed, for example when an
                    // update renamed the app.
                    if (!label.equals(lockInfo.getAppName())) {
                        lockInfo.setAppName(label);
                        LockInfoDao.getInstance().updateAppName(lockInfo.getPackageName(), label);
                    }
                } catch (Exception e) {
                    // Any failure while looking up or labelling the package deletes the row from
                    // both the database and list.
                    LockInfoDao.getInstance().deleteLockInfo(lockInfo);
                    iterator.remove();
                }
            }
            // A package whose lookup fails is skipped; the others are still inserted.
            try {
                ApplicationInfo info;
                String label;
                for (ResolveInfo ri : resolveInfoList) {
                    // Checked against the stored rows left after pruning, so a package already in
                    // the DB keeps its lock state, and against insertList, so a package with several
                    // launcher activities is inserted once.
                    if (!containsLockInfo(list, ri.activityInfo.packageName) && !containsLockInfo(insertList, ri.activityInfo.packageName)) {
                        LockInfo lockInfo = new LockInfo(ri.activityInfo.packageName);
                        try {
                            info = packageManager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                        lockInfo.setLocked(false);
                        label = packageManager.getApplicationLabel(info).toString();
                        lockInfo.setAppName(label);
                        insertList.add(lockInfo);
                    }
                }
                LockInfoDao.getInstance().insertLockInfos(insertList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                ApplicationInfo info;
                String label;
                // Same insert logic as the reconcile branch, but with nothing stored yet, so
                // duplicates are only checked against the list being built.
                List<LockInfo> list = new ArrayList<>();
                for (ResolveInfo ri : resolveInfoList) {
                    if (!containsLockInfo(list, ri.activityInfo.packageName)) {
                        LockInfo lockInfo = new LockInfo(ri.activityInfo.packageName);
                        try {
                            info = packageManager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                        lockInfo.setLocked(false);
                        label = packageManager.getApplicationLabel(info).toString();
                        lockInfo.setAppName(label);
                        list.add(lockInfo);
                    }
                }
                // If an exception escapes the loop, this batch insert is skipped and the exception
                // is only logged.
                LockInfoDao.getInstance().insertLockInfos(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs after the try block, so the flag is set whether or not the inserts
            // succeeded, and later runs take the reconcile branch.
            PrefsUtil.putBoolean("lock_is_init_db", true);
        }

    }

    /**
     * Linear search that is true if any entry in the list has exactly this package name.
     */
    private boolean containsLockInfo(List<LockInfo> list, String packageName) {
        for (LockInfo lockInfo : list) {
            if (packageName.equals(lockInfo.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
