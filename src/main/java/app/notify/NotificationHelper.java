/*
 * Builds and posts a high-priority notification that opens the app's launch activity, with the
 * notification id stored on the launch intent. Each call takes a new number from a counter that
 * lives in a static field and is saved to prefs. That number is used both as the PendingIntent
 * request code and as the notification id, so a new notification does not replace an earlier one.
 * The large icon comes from loadAppIcon, which tries the densest app icon first, then the plain
 * app icon, then a bundled bitmap. areNotificationsEnabled reports whether the user allows
 * notifications.
 */
package app.notify;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;

public final class NotificationHelper {
    /**
     * Created lazily by AlarmReceiver. No constructor is declared, so the default public one is
     * used.
     */
    public static volatile NotificationHelper instance;
    /**
     * Zero means the value has not yet been read from prefs in this process. It is only changed
     * inside the synchronized block in showNotification.
     */
    public static volatile int requestCode;

    public final void showNotification(Context context, String id, String title, String body) {
        // These stay empty below API 26, where no channel is created and the builder gets an empty
        // channel id.
        String channelId = "";
        String channelName = "";

        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is nothing to open, so the method returns before the
        // counter advances.
        if (launchIntent == null) {
            Util.log("PPNotification launchIntent null");
            return;
        }
        launchIntent.putExtra("pp_notification_id", id);
        // NEW_TASK is needed to start an activity from a non-activity context such as a receiver.
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // A local copy, so the code after the lock uses this call's number even if another call
        // moves the static counter.
        final int requestCode;
        // The counter is seeded from prefs once per process, starting at 10027, then grows by 1 to
        // 100 on every call and is saved. For example, 10027 becomes 10028 to 10127, so values keep
        // rising across restarts.
        synchronized (this) {
            if (NotificationHelper.requestCode == 0) {
                NotificationHelper.requestCode = AppPrefs.getPrefs(context).getInt("potato_play_sdk_notice_request_code", 10027);
            }
            NotificationHelper.requestCode += 1 + (int) (Math.random() * 100);
            // apply writes the new value to disk asynchronously. The static field already holds
            // the new value for the rest of the process.
            AppPrefs.getPrefs(context).edit().putInt("potato_play_sdk_notice_request_code", NotificationHelper.requestCode).apply();
            requestCode = NotificationHelper.requestCode;
        }
        // PendingIntents with the same request code and an equal intent are treated as the same,
        // and extras are not compared. A fresh code gives each notification its own pending intent
        // with its own id extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, Util.getPendingIntentFlag());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The suffix is joined straight onto the package name with no separator. Creating a
            // channel that already exists each call is allowed by the platform.
            channelId = DeviceInfo.packageName + "potato_play_sdk_notice_id";
            channelName = DeviceInfo.packageName + "potato_play_sdk_notice_name";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.pp_logo_notify_96)
                .setLargeIcon(loadAppIcon(context))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);

        // This check comes after the counter and prefs have already advanced, so a denied call
        // still uses up a number.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Util.log("PPNotification POST_NOTIFICATIONS not granted.");
            return;
        }
        // Using the per-call number as the notification id keeps earlier notifications on screen.
        NotificationManagerCompat.from(context).notify(requestCode, builder.build());
    }

    public static Bitmap loadAppIcon(Context context) {
        Drawable iconDrawable = null;
        // The class lock serializes icon lookups across threads.
        synchronized (NotificationHelper.class) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                Context packageContext = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);

                // get hd icon
                int[] densities = {DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH,
                        DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};

                // Densities are tried from highest to lowest, and the first non-null drawable
                // wins. A NotFoundException at one density moves on to the next.
                for (int d : densities) {
                    try {
                        Drawable drawable = packageContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, d);
                        if (drawable != null) {
                            iconDrawable = drawable;
                            break;
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (iconDrawable == null) {
                try {
                    PackageItemInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                    // loadIcon gives the application's icon, or the system default icon if the app
                    // has none.
                    iconDrawable = applicationInfo.loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // no app icon, the bundled logo is used below
                }
            }
        }
        if (iconDrawable == null) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.pp_logo_notify_192);
        }
        // The bitmap takes the drawable's intrinsic size, and the drawable is stretched to fill
        // all of it.
        Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
                iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Any exception from the query is printed and reported as false.
     */
    public static boolean areNotificationsEnabled(Activity activity) {
        boolean enabled = false;
        try {
            enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }
}
