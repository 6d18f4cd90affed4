/*
 * Lets callers cancel a scheduled alarm by id, whichever receiver set it.
 */
package jp.valrotra.localnotification;

import android.content.Context;

interface AlarmCancelable {
    void cancelAlarm(Context context, int notificationId);
}
