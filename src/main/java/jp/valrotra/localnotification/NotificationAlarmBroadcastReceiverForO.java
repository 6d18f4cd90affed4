package jp.valrotra.localnotification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * 指定した時間にローカルプッシュを表示するための Receiver
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationAlarmBroadcastReceiverForO extends BroadcastReceiver implements AlarmCancelable
{

    /**
     * AlarmManager を取得する
     *
     * @param context {@link Context}
     * @return AlarmManager
     */
    private static AlarmManager getAlarmManager(Context context)
    {
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * PendingIntent を作成する
     *
     * @param context            {@link Context}
     * @param notificationId     ID
     * @param notificationIntent Intent
     * @return PendingIntent
     */
    private PendingIntent createPendingIntent(
        Context context, int notificationId, Intent notificationIntent)
    {
        // Same flags as the pre-O receiver. Scheduling an id again replaces the earlier pending
        // alarm intent and its extras.
        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntentFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, notificationId, notificationIntent,
            pendingIntentFlag);
    }

    /**
     * 通知する Intent を作成する
     *
     * @param context       {@link Context}
     * @param n             プッシュ通知
     * @param contentTitle  コンテントタイトル
     * @param contentText   コンテント本文
     * @param nc            通知チャンネル
     * @param notificationId Notification ID
     * @return Intent
     */
    private Intent createNotificationIntent(Context context, Notification n, String contentTitle,
                                            String contentText, NotificationChannel nc, int notificationId)
    {
        Intent notificationAlarmBroadcastReceiverIntent = new Intent(context, getClass());
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_notification", n);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_content_title", contentTitle);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_content_text", contentText);
        // The channel travels with the alarm so the job can post into it. The keys must match the
        // ones read in onReceive.
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_notification_channel", nc);
        notificationAlarmBroadcastReceiverIntent.putExtra("extra_request_code", notificationId);
        return notificationAlarmBroadcastReceiverIntent;
    }

    /**
     * インスタンスを作成する
     *
     * @return 作成されたインスタンス
     */
    public static NotificationAlarmBroadcastReceiverForO create()
    {
        return new NotificationAlarmBroadcastReceiverForO();
    }

    /**
     * ローカルプッシュの表示の取り消し
     * <p>
     * setAlarm で登録した通知をキャンセルする
     *
     * @param context        {@link Context}
     * @param notificationId ID
     */
    public void cancelAlarm(Context context, int notificationId)
    {
        PendingIntent operation = getOperation(context, notificationId);
        getAlarmManager(context).cancel(operation);
    }

    /**
     * PendingIntent を取得する
     *
     * @param context        {@link Context}
     * @param notificationId ID
     * @return PendingIntent
     */
    public PendingIntent getOperation(Context context, int notificationId)
    {
        // No extras are needed. Matching uses the class and the request code, so this finds the
        // alarm that setAlarm registered for notificationId.
        Intent nonSetupIntent = new Intent(context, getClass());
        return createPendingIntent(context, notificationId, nonSetupIntent);
    }

    /**
     * 指定時刻にプッシュ通知をするよう設定する
     *
     * @param context        {@link Context}
     * @param notificationId Notification ID
     * @param n              プッシュ通知
     * @param when           プッシュ通知の時刻
     * @param contentTitle   コンテントタイトル
     * @param contentText    コンテント本文
     * @param nc             通知チャンネル
     */
    public void notifyAt(Context context, int notificationId, Notification n, long when, String contentTitle, String contentText, NotificationChannel nc)
    {
        Intent intent = createNotificationIntent(context, n, contentTitle, contentText, nc, notificationId);
        setAlarm(context, notificationId, when, intent);
    }

    /**
     * 通知表示を開始する
     *
     * @param context {@link Context}
     * @param intent  次に実行する Intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Below O this receiver does nothing. Those versions are scheduled through
        // NotificationAlarmBroadcastReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Assumes the extras written by createNotificationIntent. A broadcast without extras
            // throws here.
            Bundle extras = intent.getExtras();
            Notification n = extras.getParcelable("extra_notification");
            String contentTitle = extras.getString("extra_content_title");
            String contentText = extras.getString("extra_content_text");
            NotificationChannel nc = extras.getParcelable("extra_notification_channel");
            int notificationId = extras.getInt("extra_request_code");
            // Every alarm is enqueued with the same job id 1, so all scheduled notifications share
            // one work queue.
            NotificationJobIntentService.enqueueWork(context, NotificationJobIntentService.createIntent(context, n,
              contentTitle, contentText, nc, notificationId), 1);
        }
    }

    /**
     * AlarmManager にプッシュ通知を設定する
     *
     * @param context        {@link Context}
     * @param notificationId ID
     * @param when           プッシュ通知の時刻
     * @param intent         実行する Intent
     */
    public void setAlarm(Context context, int notificationId, long when, Intent intent)
    {
        AlarmManager alarmManager = getAlarmManager(context);

        PendingIntent operation = createPendingIntent(context, notificationId, intent);
        // Unlike the pre-O set(), this fires at the exact time and is also allowed while the
        // device is idle. `when` is wall-clock milliseconds; RTC_WAKEUP wakes a sleeping device.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
    }
}
