/*
 * Handles alarm broadcasts whose action is the package name plus a suffix. The repeating action is
 * only logged. The one-off action reads the id, title and body extras, removes the stored timer
 * for that id, and shows a notification through a shared NotificationHelper that is created on
 * first use. Broadcasts with no action, and one-off broadcasts missing a title or body, are
 * dropped.
 */
package app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;

/**
 * alarm receiver.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action is compared with equals further down, so a null action must return here
        // first.
        if (null == intent.getAction()) {
            return;
        }

        if (DeviceInfo.sdkState > 0) {
            Util.log("App is onFront.");
        }

        if (intent.getAction().equals(DeviceInfo.packageName + ".TIMER_ACTION_REPEATING")) {
            Util.log("AlarmReceiver action repeating");
        } else if (intent.getAction().equals(DeviceInfo.packageName + ".TIMER_ACTION")) { // one-off trigger alarm
            Util.log("AlarmReceiver action");
            String id = intent.getStringExtra("id");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            // Returning here comes before the timer removal, so a broadcast without a title or
            // body leaves its stored alarm timer in place.
            if (title == null || body == null) {
                Util.log("AlarmReceiver title or body null: " + title + " " + body);
                return;
            }
            // clear one-off trigger alarm
            if (!TextUtils.isEmpty(id)) {
                // A null or empty id skips the removal, but the notification is still shown and
                // carries that id.
                AppPrefs.removeAlarmTimer(context, id);
            }

            // Double-checked creation. The field is volatile and is checked again under the class
            // lock, so two racing broadcasts still end up sharing one helper.
            if (NotificationHelper.instance == null) {
                synchronized (NotificationHelper.class) {
                    if (NotificationHelper.instance == null) {
                        NotificationHelper.instance = new NotificationHelper();
                    }
                }
            }
            NotificationHelper.instance.showNotification(context, id, title, body);
        }
    }
}
