/*
 * Checks local notifications as Unity schedules them. addLocalNotification sets an AlarmManager
 * alarm a given number of seconds ahead. Firing that alarm posts a notification that opens
 * MainActivity with the notification id, and remove and clear cancel the alarms.
 * allowNotifications grants POST_NOTIFICATIONS and keeps the shadow alarm manager for each test.
 */
package services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.seldalia.unitysdk.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** addLocalNotification, removeLocalNotification and clearLocalNotification. */
public class NotificationTest extends ServicesTestBase {
    private ShadowAlarmManager alarms;

    @Before
    public void allowNotifications() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensTheApp() throws Exception {
        long now = System.currentTimeMillis();
        // The last argument is seconds: "60" must give a trigger about 60000 ms past now, within
        // 2000 ms.
        activity.addLocalNotification("n1", "p", "daily", "Gift ready", "Come back", "60");
        assertEquals(0, reply("n1").getInt("code"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);

        // Sending the PendingIntent is what the alarm does when it goes off; settle lets the
        // posting run.
        alarm.operation.send();
        settle(0);
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Gift ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The id "daily" rides along in the opening intent as pp_notification_id.
        assertEquals("daily", open.getStringExtra("pp_notification_id"));
    }

    @Test
    public void removeAndClearCancelTheAlarms() throws Exception {
        activity.addLocalNotification("a", "p", "daily", "T", "B", "60");
        activity.addLocalNotification("b", "p", "weekly", "T", "B", "120");
        activity.addLocalNotification("c", "p", "gift", "T", "B", "30");
        // Three ids give three separate alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());

        activity.removeLocalNotification("r1", "p", "daily");
        assertEquals(0, reply("r1").getInt("code"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        activity.removeLocalNotification("r2", "p", "daily");
        // Removing an id whose alarm is already gone answers 68003.
        assertEquals(68003, reply("r2").getInt("code"));

        activity.clearLocalNotification("cl", "p");
        assertEquals(0, reply("cl").getInt("code"));
        // Clearing cancels every remaining alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
