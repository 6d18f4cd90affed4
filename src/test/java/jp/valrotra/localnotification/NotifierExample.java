/*
 * Runs Notifier's whole path once under Robolectric and prints what each step leaves behind. It
 * creates a channel, schedules two exact alarms and cancels one of them. It then fires the
 * remaining alarm, runs the queued job by hand, shows the posted notification and cancels it. The
 * job is run directly because the WorkKeepingJobScheduler shadow only records the enqueued Intent
 * in lastWork. The order is fixed: lastWork is empty until the alarm has been sent and the main
 * looper idled.
 */
package jp.valrotra.localnotification;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The README's example, not part of the test run: mvn -B test -Dtest=NotifierExample
 * Robolectric plays Android, and this class plays the game that calls Notifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifierTest.WorkKeepingJobScheduler.class)
public class NotifierExample
{
    @Test
    public void run() throws Exception
    {
        // Android: the app is installed with WAKE_LOCK and its activity runs.
        Application app = RuntimeEnvironment.getApplication();
        // Without WAKE_LOCK, sendNotification throws SecurityException and schedules nothing, as
        // NotifierTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

        // The game: a channel, its icon, two notifications a minute ahead, and one of them cancelled.
        Notifier notifier = Notifier.create(activity);
        // The returned id is the one sendNotification must receive, so it is passed back below
        // rather than the literal.
        String channelId = notifier.createNotificationChannel("stamina", "Stamina", NotificationManager.IMPORTANCE_HIGH,
            false, "When stamina is full", null, null, Notification.VISIBILITY_PUBLIC, true, false, false);
        System.out.println("channel id: " + channelId);
        // A name with no matching drawable gives 0.
        int icon = notifier.getDrawableIdentifier("notification_icon");
        System.out.println("icon id: " + icon);
        long when = System.currentTimeMillis() + 60_000;
        notifier.sendNotification(101, when, "Stamina is full", "Come back and play", icon, activity, channelId);
        notifier.sendNotification(102, when, "Event starts", "The new event is open", icon, activity, channelId);
        // Both alarms share the same trigger time; cancelling 102 by its id leaves one alarm, so
        // this prints 1.
        notifier.cancelSendingNotification(102);
        System.out.println("alarms left: " + alarms.getScheduledAlarms().size());

        // Android: the due alarm fires, its receiver enqueues the job, and the job runs.
        alarms.getNextScheduledAlarm().operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it,
        // and the receiver then enqueues the job.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(NotificationJobIntentService.class).create().get()
            .onHandleWork(NotifierTest.WorkKeepingJobScheduler.lastWork);
        // Only 101 survived the cancel, so index 0 is that notification, carrying the title, text
        // and channel given to sendNotification.
        StatusBarNotification shown = notificationManager.getActiveNotifications()[0];
        System.out.println("shown: id " + shown.getId()
            + ", title \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
            + "\", text \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)
            + "\", channel " + shown.getNotification().getChannelId());

        // The game removes it.
        notifier.cancelShownNotification(shown.getId());
        // Cancelling by the shown id leaves no active notifications, so this prints 0.
        System.out.println("shown left: " + notificationManager.getActiveNotifications().length);
    }
}
