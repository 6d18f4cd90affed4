/*
 * Schedules a notification on devices below Android 8. notifyAt packs the built Notification,
 * title, text and id into a broadcast Intent aimed at this receiver, and registers it with
 * AlarmManager using the id as request code. When the alarm fires, onReceive unpacks the same
 * extras and hands them to NotificationIntentService through startWakefulService, which holds a
 * wake lock until that service completes. cancelAlarm rebuilds a PendingIntent for this receiver
 * from the id alone and passes it to AlarmManager.cancel.
 */
package jp.valrotra.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class NotificationAlarmBroadcastReceiver extends WakefulBroadcastReceiver implements AlarmCancelable
{
    private static AlarmManager getAlarmManager(Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(Context context, int notificationId, Intent intent)
    {
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same id, so rescheduling an
        // id replaces its extras instead of keeping the old notification. FLAG_IMMUTABLE exists
        // only from API 23, hence the version check.
        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, notificationId, intent, pendingIntentFlag);
    }

    private Intent createNotificationIntent(Context context, Notification n, String contentTitle, String contentText, int notificationId)
    {
        // The extra keys set here must match the ones read in onReceive and in
        // NotificationIntentService.
        Intent notificationAlarmBroadcastReceiverIntent = new Intent(context, getClass());
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_notification", n);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_content_title", contentTitle);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_content_text", contentText);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_request_code", notificationId);
        return notificationAlarmBroadcastReceiverIntent;
    }

    public static NotificationAlarmBroadcastReceiver create()
    {
        return new NotificationAlarmBroadcastReceiver();
    }

    public void cancelAlarm(Context context, int notificationId)
    {
        PendingIntent operation = getOperation(context, notificationId);
        getAlarmManager(context).cancel(operation);
    }

    public PendingIntent getOperation(Context context, int notificationId)
    {
        // Carries no extras, because PendingIntent matching ignores extras; only the component and
        // the id, used as request code, tie it to what setAlarm registered.
        Intent nonSetupIntent = new Intent(context, getClass());
        return createPendingIntent(context, notificationId, nonSetupIntent);
    }

    public void notifyAt(Context context, int notificationId, Notification n, long when, String contentTitle, String contentText)
    {
        Intent intent = createNotificationIntent(context, n, contentTitle, contentText, notificationId);
        setAlarm(context, notificationId, when, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Does nothing on Android 8 and above, where Notifier schedules through
        // NotificationAlarmBroadcastReceiverForO instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Bundle extras = intent.getExtras();
            Notification n = extras.getParcelable("extra_notification");
            String contentTitle = extras.getString("extra_content_title");
            String contentText = extras.getString("extra_content_text");
            int notificationId = extras.getInt("extra_request_code");
            Intent notificationIntent = NotificationIntentService.createIntent(context, n, contentTitle, contentText, notificationId);
            // Acquires a wake lock, which NotificationIntentService releases through
            // completeWakefulIntent after posting.
            startWakefulService(context, notificationIntent);
        }
    }

    public void setAlarm(Context context, int notificationId, long when, Intent intent)
    {
        AlarmManager alarmManager = getAlarmManager(context);

        PendingIntent operation = createPendingIntent(context, notificationId, intent);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. set() may deliver late,
        // so the notification can appear after `when`.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, operation);
    }
}
