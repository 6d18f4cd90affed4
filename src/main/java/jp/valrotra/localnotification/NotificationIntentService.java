/*
 * Posts a notification delivered by a pre-Android 8 alarm. NotificationAlarmBroadcastReceiver
 * builds the Intent with createIntent and starts this service wakefully. onCreate obtains the
 * NotificationManager, and onHandleIntent then runs on a worker thread to post the parcelled
 * Notification under its id.
 */
package jp.valrotra.localnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * プッシュ通知を送信する IntentService
 */
public class NotificationIntentService extends IntentService
{
    /** 通知を表示する NotificationManager */
    private NotificationManager notificationManager;

    /**
     * コンストラクタ
     */
    public NotificationIntentService()
    {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * NotificationService を呼び出すためのIntent を作成する
     * @param context {@link Context}
     * @param notification プッシュ通知
     * @param contentTitle コンテントタイトル
     * @param contentText コンテント文字列
     * @param notificationId Notification Id
     * @return 作成された Intent
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, int notificationId)
    {
        // The extra keys mirror the receiver's, so the values it received pass through unchanged.
        Intent serviceIntent = new Intent(context, NotificationIntentService.class);
        serviceIntent.putExtra("extra_notification", notification);
        serviceIntent.putExtra("extra_content_title", contentTitle);
        serviceIntent.putExtra("extra_content_text", contentText);
        serviceIntent.putExtra("extra_request_code", notificationId);
        return serviceIntent;
    }

    /**
     * プッシュ通知を表示する
     * @param extras Intent が保持する Extra
     */
    private void showNotification(Bundle extras)
    {
        // Missing extras or a missing Notification end quietly; the wake lock is still released by
        // the finally block in onHandleIntent.
        if (extras == null)
            return;
        Notification n = extras.getParcelable("extra_notification");
        if (n == null)
            return;
        // Reusing the scheduling id lets Notifier.cancelShownNotification remove this notification
        // later; posting again with the same id replaces it.
        int id = extras.getInt("extra_request_code");
        notificationManager.notify(id, n);
    }

    /**
     * IntentService 準備中に呼ばれる
     * ここでインスタンス変数を初期化していく
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before onHandleIntent, which reads this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * IntentService 終了時に実行される
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 通知表示を実行する
     *
     * @param intent ワーカースレッドへのIntentメッセージ
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Bundle extras = intent.getExtras();
            showNotification(extras);
        }
        finally
        {
            // Runs even if posting throws, so the wake lock taken by startWakefulService is not
            // left held.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
