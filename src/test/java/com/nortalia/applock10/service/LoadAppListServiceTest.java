/*
 * Sets up fake packages in Robolectric's package manager, runs LoadAppListService's work handler
 * directly and reads the whole lock table into a map keyed by package name. The first test checks
 * that a package with two launcher activities still gives one row and that rows start unlocked
 * with the package label. It also checks that lock_is_init_db is set. The second test runs the
 * service twice and checks that the later pass drops a removed package, adds a new one, refreshes
 * a changed label and keeps the lock flags already stored.
 */
package com.nortalia.applock10.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.nortalia.applock10.bean.LockInfo;
import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The lock table built on the first run and reconciled on later runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadAppListServiceTest {
    private final ShadowPackageManager packageManager =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private void install(String packageName, String label, String... launcherActivities) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // The label set here is what the table's app_name is expected to show.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        for (String activity : launcherActivities) {
            ComponentName component = new ComponentName(packageName, activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // Each named activity gets a MAIN and LAUNCHER filter, which is what makes the package
            // count as a launcher app in these tests.
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    private static Map<String, LockInfo> runAndReadTable() {
        // onHandleWork is called synchronously on the test thread, so the table is complete when
        // it returns; create runs the service's onCreate first.
        Robolectric.buildService(LoadAppListService.class).create().get().onHandleWork(new Intent());
        Map<String, LockInfo> table = new HashMap<>();
        for (LockInfo lockInfo : LockInfoDao.getInstance().queryLockInfos(null)) {
            table.put(lockInfo.getPackageName(), lockInfo);
        }
        return table;
    }

    @Test
    public void firstRunAddsEachLauncherAppOnceUnlockedLeavingThisAppOut() {
        install("com.example.mail", "Mail", ".Inbox", ".Compose");
        install("com.example.maps", "Maps", ".Main");

        Map<String, LockInfo> table = runAndReadTable();

        // Two rows, not three, although Mail has two launcher activities.
        assertEquals(2, table.size());
        assertEquals("Mail", table.get("com.example.mail").getAppName());
        assertEquals("Maps", table.get("com.example.maps").getAppName());
        assertFalse(table.get("com.example.mail").isLocked() || table.get("com.example.maps").isLocked());
        assertTrue(PrefsUtil.readBoolean("lock_is_init_db"));
    }

    @Test
    public void laterRunReconcilesTheTableKeepingLockStates() {
        install("com.example.mail", "Mail", ".Inbox");
        install("com.example.maps", "Maps", ".Main");
        install("com.example.notes", "Notes", ".Main");
        runAndReadTable();
        // The activity is removed along with the package, so maps no longer shows up as a launcher
        // app.
        packageManager.removeActivity(new ComponentName("com.example.maps", ".Main"));
        packageManager.removePackage("com.example.maps");
        // Reinstalling mail under a new label checks that the existing row's label changes while
        // its lock flag stays as it was.
        install("com.example.mail", "Email", ".Inbox");
        install("com.example.chat", "Chat", ".Main");
        // Locking notes between runs checks that the later run keeps a lock flag already stored.
        LockInfoDao.getInstance().setLocked("com.example.notes", true);

        Map<String, LockInfo> table = runAndReadTable();

        assertEquals(3, table.size());
        assertEquals("Email", table.get("com.example.mail").getAppName());
        assertFalse(table.get("com.example.chat").isLocked());
        assertEquals("Chat", table.get("com.example.chat").getAppName());
        assertTrue(table.get("com.example.notes").isLocked());
        assertFalse(table.get("com.example.mail").isLocked());
    }
}
