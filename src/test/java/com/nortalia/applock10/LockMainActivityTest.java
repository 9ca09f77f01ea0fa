/*
 * Checks the launch path end to end under Robolectric. The package's launch intent must resolve to
 * LockMainActivity. Creating that activity must start LockService and leave the LoadAppListService
 * work pending as a JobScheduler job. Each service, once created, must have posted a foreground
 * notification. assertNotification checks the id, channel, title, text and ongoing flag, and the
 * two services differ only in channel.
 */
package com.nortalia.applock10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.nortalia.applock10.service.LoadAppListService;
import com.nortalia.applock10.service.LockService;
import com.nortalia.applock10.service.LockServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * The launcher icon opens LockMainActivity, which starts both services, and each service
 * posts its ongoing notification on its own channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LockMainActivityTest {

    @Test
    public void launcherStartsServicesThatPostTheirNotifications() throws ReflectiveOperationException {
        // Without clearing JobIntentService's cached enqueuers, the work would go to a
        // JobScheduler kept from an earlier test, and the pending-job check below would fail.
        LockServiceTest.forgetJobSchedulers();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LockMainActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the enqueue and
        // startService in onCreate have both run before the assertions.
        Robolectric.buildActivity(LockMainActivity.class, launch).setup();

        assertEquals(LockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(6794));

        assertNotification(shadowOf(Robolectric.buildService(LockService.class).create().get()), "app_lock");
        assertNotification(shadowOf(Robolectric.buildService(LoadAppListService.class).create().get()), "app_lock1");
    }

    private static void assertNotification(ShadowService service, String channelId) {
        Notification notification = service.getLastForegroundNotification();
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals(channelId, notification.getChannelId());
        assertEquals("App Lock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("App lock is running", notification.extras.getString(Notification.EXTRA_TEXT));
        // Masking leaves only the ongoing bit, so other flags on the notification do not affect
        // the comparison.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
