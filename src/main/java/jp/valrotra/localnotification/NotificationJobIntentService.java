/*
 * Carries one prepared notification from an alarm to the screen on Android O and later.
 * createIntent packs the Notification, its channel and its id into an Intent, and enqueueWork
 * queues that Intent with JobIntentService. onHandleWork then runs on the job's worker thread and
 * posts the notification through NotificationManager. Work must be built with createIntent,
 * because onHandleWork reads only the extra keys written there.
 */
package jp.valrotra.localnotification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

/**
 * Android O 以降でプッシュ通知を送信する JobIntentService
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationJobIntentService extends JobIntentService
{
    /**
     * NotificationJobIntentService に渡す Intent を作成する
     * @param context {@link Context}
     * @param notification プッシュ通知
     * @param contentTitle コンテントタイトル
     * @param contentText コンテント文字列
     * @param channel 通知チャンネル
     * @param notificationId Notification Id
     * @return 作成された Intent
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText,
                               NotificationChannel channel, int notificationId)
    {
        // The same keys as NotificationAlarmBroadcastReceiverForO writes and onHandleWork reads.
        Intent serviceIntent = new Intent(context, NotificationJobIntentService.class);
        serviceIntent.putExtra("extra_notification", notification);
        serviceIntent.putExtra("extra_content_title", contentTitle);
        serviceIntent.putExtra("extra_content_text", contentText);
        serviceIntent.putExtra("extra_notification_channel", channel);
        // This value becomes the id given to notify, so a second notification with the same id
        // replaces the first on screen.
        serviceIntent.putExtra("extra_request_code", notificationId);
        return serviceIntent;
    }

    /**
     * 通知表示の処理をキューに入れる
     * @param context {@link Context}
     * @param work createIntent で作成された Intent
     * @param jobId Job ID
     */
    static void enqueueWork(Context context, Intent work, int jobId)
    {
        // JobIntentService groups work by class and job id, so every caller should pass the same
        // jobId for this class; the tests find the pending job under id 1.
        enqueueWork(context, NotificationJobIntentService.class, jobId, work);
    }

    /**
     * 通知表示を実行する
     *
     * @param intent createIntent で作成された Intent
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        // When there are no extras or no notification, nothing is posted.
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Notification n = extras.getParcelable("extra_notification");
        if (n == null)
            return;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel travelled with the alarm: it is made again if it was deleted meanwhile.
        NotificationChannel nc = extras.getParcelable("extra_notification_channel");
        // A channel that still exists is never passed to createNotificationChannel again. Without
        // a channel extra, the notification is still posted.
        if (nc != null && notificationManager.getNotificationChannel(nc.getId()) == null)
        {
            notificationManager.createNotificationChannel(nc);
        }
        // A missing request code reads as 0, so the notification is then posted under id 0.
        notificationManager.notify(extras.getInt("extra_request_code"), n);
    }
}
