/*
 * Checks Notifier against Robolectric's Android: channel creation and update, exact alarm
 * scheduling, refusal of bad input, the alarm-to-job-to-post path on O and later, the wakeful
 * receiver and IntentService path below O, and cancelling both scheduled and shown notifications.
 * setUp builds a fresh application, activity, Notifier and icon before each test, and every
 * scheduled time uses the same when field. The WorkKeepingJobScheduler shadow applies to the whole
 * class, so any test can read the work that a job received from a static field.
 */
package jp.valrotra.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifierTest.WorkKeepingJobScheduler.class)
public class NotifierTest
{
    /** Robolectric's JobScheduler drops the work that JobIntentService enqueues: this keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        /**
         * Static so a test can read it without reaching the shadow instance; each enqueue
         * overwrites it, so only the latest work is kept, across tests too.
         */
        static Intent lastWork;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work)
        {
            // The Intent is taken before delegating; super still registers the pending job that
            // dueAlarmIsPostedByTheJobAndOpensTheActivity looks up.
            lastWork = work.getIntent();
            return super.enqueue(job, work);
        }
    }

    private Application app;
    private Activity activity;
    private Notifier notifier;
    private int icon;
    private NotificationManager notificationManager;
    private ShadowNotificationManager shown;
    private ShadowAlarmManager alarms;
    /**
     * JUnit makes a new instance per test, so this is one minute after each test starts; the alarm
     * checks compare against exactly this value.
     */
    private final long when = System.currentTimeMillis() + 60_000;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; sendNotificationSchedulesNothingWithoutWakeLockOrChannel
        // withdraws it to reach the SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifier = Notifier.create(activity);
        icon = notifier.getDrawableIdentifier("notification_icon");
        notificationManager = app.getSystemService(NotificationManager.class);
        shown = shadowOf(notificationManager);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Every channel gets the same description and group, so tests vary only the id and name and
     * can assert "Stamina and events", "game" and "Game".
     */
    private String createChannel(String id, String name)
    {
        return notifier.createNotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH, false,
            "Stamina and events", "game", "Game", Notification.VISIBILITY_PUBLIC, true, true, true);
    }

    private void send(int id, String channelId)
    {
        // Title and text come from the id, e.g. id 5 gives "Title 5" and "Text 5", which the
        // posted notification is checked against.
        notifier.sendNotification(id, when, "Title " + id, "Text " + id, icon, activity, channelId);
    }

    private static String target(ScheduledAlarm alarm)
    {
        // The class the alarm's PendingIntent targets tells the O receiver apart from the receiver
        // used below O.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void createNotificationChannelMakesThenUpdatesTheChannel()
    {
        assertEquals("Stamina", createChannel("Stamina", "Stamina"));
        NotificationChannel channel = notificationManager.getNotificationChannel("Stamina");
        assertEquals("Stamina and events", channel.getDescription());
        assertEquals("game", channel.getGroup());
        assertEquals("Game", shown.getNotificationChannelGroup("game").getName());

        // An id differing only in case returns the existing "Stamina" id; the channel count stays
        // 1 and the name is updated to "Full stamina".
        assertEquals("Stamina", createChannel("STAMINA", "Full stamina"));
        assertEquals(1, notificationManager.getNotificationChannels().size());
        assertEquals("Full stamina", notificationManager.getNotificationChannel("Stamina").getName());
    }

    @Test
    public void sendNotificationSetsAnExactAlarmForTheReceiverForO()
    {
        createChannel("Stamina", "Stamina");
        send(7, "Stamina");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // An exact window with allow-while-idle means the alarm fires at when even in doze.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(true, alarm.isAllowWhileIdle());
        assertEquals(NotificationAlarmBroadcastReceiverForO.class.getName(), target(alarm));
    }

    @Test
    public void sendNotificationSchedulesNothingWithoutWakeLockOrChannel()
    {
        createChannel("Stamina", "Stamina");
        // Empty id, unknown channel and missing WAKE_LOCK each throw a different exception; the
        // null check afterwards proves all three fail before any alarm is set.
        assertThrows(IllegalArgumentException.class, () -> send(1, ""));
        assertThrows(IllegalStateException.class, () -> send(1, "Events"));
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK);
        assertThrows(SecurityException.class, () -> send(1, "Stamina"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dueAlarmIsPostedByTheJobAndOpensTheActivity() throws Exception
    {
        createChannel("Stamina", "Stamina");
        send(5, "Stamina");
        alarms.getNextScheduledAlarm().operation.send();
        // Idling delivers the broadcast, after which the receiver has enqueued the job and
        // lastWork holds its Intent.
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(NotificationJobIntentService.class.getName(), job.getService().getClassName());
        // Deleting the channel before the job runs checks that onHandleWork recreates it from the
        // channel carried in the work.
        notificationManager.deleteNotificationChannel("Stamina");
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        service.onHandleWork(WorkKeepingJobScheduler.lastWork);

        assertNotNull(notificationManager.getNotificationChannel("Stamina"));
        Notification n = shown.getNotification(5);
        assertEquals("Title 5", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stamina", n.getChannelId());
        // Tapping the notification opens the activity that was passed to sendNotification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
    }

    @Test
    public void servicesPostNothingWithoutANotification()
    {
        // An empty Intent has no extras, so onHandleWork returns early; the IntentService given
        // only a request code posts nothing either.
        Robolectric.buildService(NotificationJobIntentService.class).create().get().onHandleWork(new Intent());
        Robolectric.buildService(NotificationIntentService.class).create().get()
            .onHandleIntent(new Intent().putExtra("extra_request_code", 3));
        assertEquals(0, shown.size());
    }

    @Test
    public void cancelSendingNotificationsLeavesTheOtherAlarms()
    {
        createChannel("Stamina", "Stamina");
        for (int id = 1; id <= 4; id++)
        {
            send(id, "Stamina");
        }
        notifier.cancelSendingNotification(2);
        List<Integer> left = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // Each alarm's PendingIntent request code is the notification id, so the list shows
            // which alarms survived: cancelling 2 from 1 to 4 leaves 1, 3, 4.
            left.add(shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(List.of(1, 3, 4), left);

        notifier.cancelSendingNotifications(new int[]{ 1, 4 });
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void cancelShownNotificationRemovesOneThenAll()
    {
        // Posted directly through NotificationManager rather than Notifier, so the cancel methods
        // are shown to act on ids regardless of how they were posted.
        Notification n = new Notification.Builder(app, "Stamina").setSmallIcon(icon).build();
        notificationManager.notify(1, n);
        notificationManager.notify(2, n);
        notifier.cancelShownNotification(1);
        assertNull(shown.getNotification(1));
        assertNotNull(shown.getNotification(2));
        notifier.cancelAllShownNotification();
        assertEquals(0, shown.size());
    }

    @Test
    public void getDrawableIdentifierFindsTheAppsIcon()
    {
        assertNotEquals(0, icon);
        assertEquals("drawable", app.getResources().getResourceTypeName(icon));
        assertEquals(0, notifier.getDrawableIdentifier("no_such_icon"));
    }

    @Test
    public void belowOTheWakefulReceiverAndIntentServicePostIt() throws Exception
    {
        // Forces the pre-O branch; Notifier is made again so it is built while the lower level is
        // in effect.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try
        {
            notifier = Notifier.create(activity);
            // Below O, createNotificationChannel returns an empty id and sends pass a null
            // channel.
            assertEquals("", createChannel("Stamina", "Stamina"));
            send(4, null);
            send(6, null);
            notifier.cancelSendingNotification(6);
            ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // Cancelling 6 leaves only 4's alarm, so after taking it nothing remains.
            assertNull(alarms.peekNextScheduledAlarm());
            assertEquals(NotificationAlarmBroadcastReceiver.class.getName(), target(alarm));
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Below O the receiver starts NotificationIntentService instead of enqueuing a job,
            // and the test runs that service with the started Intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(NotificationIntentService.class).create().get().onHandleIntent(started);
            assertEquals("Title 4", shown.getNotification(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            notifier.cancelShownNotification(4);
            assertEquals(0, shown.size());
        }
        finally
        {
            // Restored in finally so a failed assertion does not leave the lowered level in effect
            // for the rest of the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
