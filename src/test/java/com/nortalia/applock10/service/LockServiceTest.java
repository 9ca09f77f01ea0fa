/*
 * Runs a real LockService under Robolectric and feeds it foreground events through the shadow
 * UsageStatsManager. Each test then watches which activity the service starts, what it writes to
 * LockInfoDao and PrefsUtil, and its running and lastLoadPackage fields. The polling thread runs
 * on its own, so tests wait on conditions with await. They stop the thread by setting running to
 * false, both when the awaited screen appears and after every test. Broadcasts go through
 * sendBroadcast, which idles the main looper so registered receivers have run before the next
 * assertion.
 */
package com.nortalia.applock10.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.nortalia.applock10.bean.LockInfo;
import com.nortalia.applock10.db.LockInfoDao;
import com.nortalia.applock10.module.pattern.PatternSelfUnlockActivity;
import com.nortalia.applock10.module.pattern.PatternUnlockActivity;
import com.nortalia.applock10.module.pin.PinUnlockActivity;
import com.nortalia.applock10.utils.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * LockService's receivers and its polling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts two seconds in the past and rises by one millisecond per event, so each later call to
     * foreground gives a strictly later event.
     */
    private long eventTime = System.currentTimeMillis() - 2000;
    private LockService service;

    /** Empties JobIntentService's static map, which keeps the first test's JobScheduler. */
    public static void forgetJobSchedulers() throws ReflectiveOperationException {
        // Reads JobIntentService's private static map by field name, so a library without that
        // field makes this throw NoSuchFieldException.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        forgetJobSchedulers();
        LockInfo mail = new LockInfo(MAIL);
        LockInfo maps = new LockInfo(MAPS);
        LockInfoDao.getInstance().insertLockInfos(Arrays.asList(mail, maps));
        service = Robolectric.buildService(LockService.class).create().get();
    }

    @After
    public void stopPolling() {
        // Stops the polling thread so it does not go on polling into the next test.
        service.running = false;
    }

    private void foreground(String packageName) {
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(packageName, ++eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 tries of 20 ms give a limit of about four seconds before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for LockService to open the unlock screen for MAIL, then stops its polling. */
    private Intent awaitUnlockScreen() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Polling stops at once so the service does not start a second screen that would stay
        // queued for a later peek.
        service.running = false;
        // Unlike peek, getNextStartedActivity removes the intent, so a later peek sees only newer
        // starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MAIL, intent.getStringExtra("lock_package_name"));
        assertEquals("lock_from_finish", intent.getStringExtra("lock_from"));
        return intent;
    }

    private void sendBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Dynamically registered receivers run on the main looper, which Robolectric holds until
        // idled, so this delivers the broadcast before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageAddedBroadcastEnqueuesTheTableUpdate() {
        sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat")));

        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(6794));
    }

    @Test
    public void lockedForegroundAppOpensThePatternScreenAndRelocksTheAppUnlockedBefore() throws Exception {
        LockInfoDao.getInstance().setLocked(MAIL, true);
        // MAPS is recorded as unlocked last, so the later check shows that the service locked it
        // again while opening MAIL's screen.
        PrefsUtil.putString("last_load_package_name", MAPS);
        foreground(MAIL);
        // A null intent is enough here; this call is what starts the polling in these tests.
        service.onStartCommand(null, 0, 1);

        assertEquals(PatternUnlockActivity.class.getName(), awaitUnlockScreen().getComponent().getClassName());
        assertTrue(LockInfoDao.getInstance().isLocked(MAPS));
    }

    @Test
    public void usePinOpensThePinScreen() throws Exception {
        LockInfoDao.getInstance().setLocked(MAIL, true);
        // Setting use_pin to true makes the service open the PIN screen instead of the pattern
        // screen.
        PrefsUtil.putBoolean("use_pin", true);
        foreground(MAIL);
        service.onStartCommand(null, 0, 1);

        assertEquals(PinUnlockActivity.class.getName(), awaitUnlockScreen().getComponent().getClassName());
    }

    private void assertNothingOpens() throws InterruptedException {
        Thread.sleep(800);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void nothingOpensForAnUnlockedAppWhileLockingIsOffOrWhileGalleryIsClicked() throws Exception {
        foreground(MAIL);
        service.onStartCommand(null, 0, 1);
        assertNothingOpens();

        LockInfoDao.getInstance().setLocked(MAIL, true);
        // The same polling run keeps going through these steps, and each preference change is
        // picked up on a later pass, so no restart is needed.
        PrefsUtil.putBoolean("app_lock_state", false);
        assertNothingOpens();

        PrefsUtil.putBoolean("app_lock_state", true);
        PrefsUtil.putBoolean("CLICK_GALLERY", true);
        assertNothingOpens();

        PrefsUtil.putBoolean("CLICK_GALLERY", false);
        // With locking on and CLICK_GALLERY off again, the locked MAIL opens its screen on a
        // following pass.
        awaitUnlockScreen();
    }

    @Test
    public void goingHomeFromTheUnlockedAppLocksItAgain() throws Exception {
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // This makes com.example.home resolve as a HOME activity; the test expects the service to
        // treat a move to it as leaving MAIL.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        PrefsUtil.putString("last_load_package_name", MAIL);
        foreground(MAIL);
        foreground("com.example.home");
        service.onStartCommand(null, 0, 1);

        // MAIL starts unlocked here and the last foreground event is home, so it can only become
        // locked through that event.
        await(() -> LockInfoDao.getInstance().isLocked(MAIL));
        assertNull(PrefsUtil.getString("last_load_package_name", null));
    }

    @Test
    public void screenOffRelocksTheUnlockedAppAndOpensTheSelfScreenAndScreenOnRestartsPolling() throws Exception {
        PrefsUtil.putString("last_load_package_name", MAIL);
        PrefsUtil.putBoolean("SCREEN_ON", true);
        foreground(MAIL);
        service.onStartCommand(null, 0, 1);
        // Waiting until the service has noted MAIL makes sure polling has run at least once before
        // the screen turns off.
        await(() -> MAIL.equals(service.lastLoadPackage));

        sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off stops polling, locks the package in last_load_package_name, removes that key
        // and starts the pattern self screen, all before sendBroadcast returns.
        assertFalse(service.running);
        assertTrue(LockInfoDao.getInstance().isLocked(MAIL));
        assertNull(PrefsUtil.getString("last_load_package_name", null));
        Intent self = shadowOf(app).getNextStartedActivity();
        assertEquals(PatternSelfUnlockActivity.class.getName(), self.getComponent().getClassName());
        assertEquals("lock_from_lock_main_activity", self.getStringExtra("lock_from"));

        // Screen on sets running again and restarts LockService through startService.
        sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(service.running);
        assertEquals(LockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffWithNothingUnlockedChangesNothing() {
        LockInfoDao.getInstance().setLocked(MAIL, true);

        // With last_load_package_name unset, screen off leaves every lock flag as it was and
        // starts no screen.
        sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        assertTrue(LockInfoDao.getInstance().isLocked(MAIL));
        assertFalse(LockInfoDao.getInstance().isLocked(MAPS));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
