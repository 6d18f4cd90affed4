/*
 * Front end for scheduling and cancelling local notifications. sendNotification builds a
 * Notification with configureBuilder. On Android 8 and above it checks that the named channel
 * exists and schedules through NotificationAlarmBroadcastReceiverForO; below that it uses
 * NotificationAlarmBroadcastReceiver. The notification id serves both as the alarm request code
 * and as the posted id. Cancelling pending alarms picks the receiver class by the same SDK test,
 * and cancelling shown notifications uses whichever manager the constructor stored.
 * createNotificationChannel registers channels that sendNotification later looks up.
 */
package jp.valrotra.localnotification;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

public class Notifier
{
    private Context context;
    private NotificationManagerCompat compatNotificationManager;
    private NotificationManager platformNotificationManager;

    private Notifier(Context context)
    {
        this.context = context;
        // Only one of the two managers is set; every method that uses them branches on the same
        // SDK check, so the null one is not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            platformNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        else
        {
            compatNotificationManager = NotificationManagerCompat.from(context);
        }
    }

    /**
     * Must pick the same class that sendNotification scheduled with, since an alarm is matched by
     * receiver component as well as by id.
     */
    private AlarmCancelable getAlarmReceiver()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return NotificationAlarmBroadcastReceiverForO.create();
        }
        else
        {
            return NotificationAlarmBroadcastReceiver.create();
        }
    }

    /**
     * 通知メッセージ用ビルダーを設定する
     * @param builder 設定する通知メッセージ用ビルダー
     * @param smallIconResId 小アイコン
     * @param when 通知の時刻(ミリ秒単位)
     * @param sound サウンド設定（ON/OFF)
     * @param light ライト設定（ON/OFF)
     * @param fullScreen フルスクリーン表示設定（ON/OFF)
     * @param notificationId Notification ID
     * @param activity 通知のクリック時に起動するアクティビティ
     * @param contentTitle 通知のタイトル
     * @param contentText 通知の本文
     */
    private void configureBuilder(NotificationCompat.Builder builder,
                                  int smallIconResId, long when, boolean sound, boolean light, boolean fullScreen,
                                  int notificationId, Activity activity, String contentTitle, String contentText)
    {
        // The package name is the fallback for ticker, title and text; an empty title or text
        // below leaves it in place.
        builder
            .setTicker(context.getPackageName())
            .setContentTitle(context.getPackageName())
            .setContentText(context.getPackageName())
            .setWhen(when)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOngoing(false)
            .setSmallIcon(smallIconResId);

        if (sound)
        {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }

        if (light)
        {
            // Blue light, 1000 ms on and 1000 ms off.
            builder.setLights(Color.BLUE, 1000, 1000);
        }

        if (!TextUtils.isEmpty(contentTitle))
        {
            builder.setTicker(contentTitle)
                .setContentTitle(contentTitle);
        }
        if (!TextUtils.isEmpty(contentText))
        {
            builder.setContentText(contentText);
        }

        // activity must be non-null; only its class is used, to start or bring forward that
        // activity when the notification is tapped.
        Class<? extends Activity> activityClass = activity.getClass();
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using notificationId as request code keeps the tap intents of different notifications
        // apart; FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, notificationId, intent, flag);
        builder.setContentIntent(pendingIntent);

        if (fullScreen) builder.setFullScreenIntent(pendingIntent, true);
    }

    /**
     * Notifier インスタンスを取得する
     * @param context {@link Context}
     * @return Notifier インスタンス
     */
    public static Notifier create(Context context)
    {
        return new Notifier(context);
    }

    /**
     * Removes all of this app's posted notifications, not pending alarms.
     */
    public void cancelAllShownNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            platformNotificationManager.cancelAll();
        }
        else
        {
            compatNotificationManager.cancelAll();
        }
    }

    public void cancelSendingNotification(int identifier)
    {
        AlarmCancelable receiver = getAlarmReceiver();
        receiver.cancelAlarm(context, identifier);
    }

    /**
     * An empty array cancels nothing; each id is cancelled through one receiver instance.
     */
    public void cancelSendingNotifications(int[] identifiers)
    {
        AlarmCancelable receiver = getAlarmReceiver();
        for (int identifier : identifiers)
        {
            receiver.cancelAlarm(context, identifier);
        }
    }

    public void cancelShownNotification(int notificationId)
    {
        // Removes a posted notification by the same id the alarm path posts with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            platformNotificationManager.cancel(notificationId);
        }
        else
        {
            compatNotificationManager.cancel(notificationId);
        }
    }

    public String createNotificationChannel(String channelId, String channelName, int importance,
                                            boolean bypassDnd, @Nullable String channelDescription, @Nullable String channelGroupId,
                                            @Nullable String channelGroupName, int lockscreenVisibility,
                                            boolean canShowBadge, boolean enableVibration, boolean enableLights)
    {
        // Returns an empty string when channels are unsupported or the manager is missing, so
        // callers can treat an empty result as not created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Android 8 が必須の処理
            return "";
        }
        if (platformNotificationManager == null)
        {
            return "";
        }
        NotificationChannel channel = null;
        List<NotificationChannel> channels = platformNotificationManager.getNotificationChannels();
        // Ids match case-insensitively, and a found channel object gets the new name and
        // importance set before registering. For example, channelId "Alerts" with an existing
        // "alerts" reuses the "alerts" channel.
        if (channels.size() > 0)
        {
            for (NotificationChannel c : channels)
            {
                String id = c.getId();
                if (id.equalsIgnoreCase(channelId))
                {
                    channel = c;
                    channel.setName(channelName);
                    channel.setImportance(importance);
                    break;
                }
            }
            if (channel == null)
            {
                channel = new NotificationChannel(channelId, channelName, importance);
            }
        }
        else
        {
            channel = new NotificationChannel(channelId, channelName, importance);
        }
        channel.setBypassDnd(bypassDnd);
        if (channelDescription != null)
        {
            channel.setDescription(channelDescription);
        }
        // A group is created only when both id and name are given; with just one of them, the
        // group is not touched.
        if (channelGroupId != null && channelGroupName != null)
        {
            NotificationChannelGroup notificationChannelGroup =
                new NotificationChannelGroup(channelGroupId, channelGroupName);
            platformNotificationManager.createNotificationChannelGroup(notificationChannelGroup);
            channel.setGroup(channelGroupId);
        }
        channel.setLockscreenVisibility(lockscreenVisibility);
        channel.setShowBadge(canShowBadge);
        channel.enableVibration(enableVibration);
        // The pattern waits 0 ms, vibrates for 1000 ms, then pauses 0 ms.
        if (enableVibration)
        {
            channel.setVibrationPattern(new long[]{ 0, 1000, 0 });
        }
        if (enableLights)
        {
            channel.enableLights(true);
        }
        // Returns the stored channel's id, which may differ in case from channelId, as in the
        // "alerts" example above.
        platformNotificationManager.createNotificationChannel(channel);
        return channel.getId();
    }

    public int getDrawableIdentifier(String drawableName)
    {
        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();
        // Returns 0 when no drawable of that name exists in this package.
        return resources.getIdentifier(drawableName, "drawable", packageName);
    }

    public int sendNotification(int notificationId, long when, String contentTitle,
                                String contentText, int smallIconResId, Activity activity, String channelId)
    {
        // Defaults: silent, no light and not full-screen.
        final boolean sound = false;
        final boolean light = false;
        final boolean fullScreen = false;
        return sendNotification(notificationId, when, contentTitle, contentText,
            smallIconResId, activity, sound, light, fullScreen, channelId);
    }

    public int sendNotification(int notificationId, long when, String contentTitle,
                                String contentText, int smallIconResId, Activity activity, boolean sound, boolean light,
                                boolean fullScreen, String channelId)
    {
        // Fails fast without WAKE_LOCK, which the pre-O path's startWakefulService needs when the
        // alarm fires.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
        {
            throw new SecurityException("Don't have WAKE_LOCK permission");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        configureBuilder(builder, smallIconResId, when, sound, light, fullScreen,
            notificationId, activity, contentTitle, contentText);
        // The built Notification travels as a parcel extra through the alarm and is posted when it
        // fires, not now.
        Notification n = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (TextUtils.isEmpty(channelId))
            {
                throw new IllegalArgumentException("Channel ID is null nor empty");
            }
            // Channel lookup is case-insensitive, as in createNotificationChannel; a channel that
            // was never created throws IllegalStateException instead of setting an alarm.
            List<NotificationChannel> channels = platformNotificationManager.getNotificationChannels();
            NotificationChannel channel = null;
            if (!TextUtils.isEmpty(channelId))
            {
                if (channels != null && channels.size() > 0)
                {
                    for (int i = 0; i < channels.size(); i++)
                    {
                        NotificationChannel candidate = channels.get(i);
                        String id = candidate.getId();
                        if (id.equalsIgnoreCase(channelId))
                        {
                            channel = candidate;
                            break;
                        }
                    }
                }
            }
            if (channel == null)
            {
                throw new IllegalStateException("Can not find a specified notification channel");
            }
            NotificationAlarmBroadcastReceiverForO.create().notifyAt(context, notificationId, n, when, contentTitle, contentText, channel);
        }
        else
        {
            NotificationAlarmBroadcastReceiver.create().notifyAt(context, notificationId, n, when, contentTitle, contentText);
        }
        // Returns the id unchanged, for use with cancelSendingNotification or
        // cancelShownNotification.
        return notificationId;
    }
}
