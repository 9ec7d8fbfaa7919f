/*
 * Drives MainActivity through Robolectric's activity controller in the order the Unity host uses.
 * It checks that onCreate sets up every manager, that lifecycle callbacks reach them, and that
 * onActivityResult hands each request code to the listener waiting on it. Most setup is confirmed
 * through log lines captured by ShadowLog. logs and logged are static and package-visible so that
 * CoreUnityTest reuses them.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.DialogManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ads.PayManager;
import app.notify.AlarmReceiver;
import testsupport.AppTestBase;

/** Start, lifecycle and activity results, as Unity's host drives MainActivity. */
public class CoreTest extends AppTestBase {

    /**
     * Returns the message text of every line logged under the tag, in logging order, without level
     * or throwable.
     */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Uses a substring match, so a fragment such as "init: " matches whatever the line carries
     * after it.
     */
    static boolean logged(String tag, String part) {
        for (String line : logs(tag)) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onCreateRunsInit() {
        assertNotNull(NativeManager.instance);
        // The static instance must point at this activity, so later calls through NativeManager
        // reach the activity under test.
        assertSame(activity, NativeManager.instance.activity);
        // every part was set up: analytics (sdk_init event), billing, app info
        assertTrue(logged("FirebaseAnalytics", "logEvent: sdk_common"));
        assertTrue(logged("Singular", "init: "));
        boolean alarms = false;
        // The alarm receiver is found by scanning every registered receiver, because it is
        // registered at runtime rather than looked up by name.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            alarms |= receiver.broadcastReceiver instanceof AlarmReceiver;
        }
        assertTrue(alarms);
        assertNotNull(PayManager.getInstance().billingClient);
        assertEquals("1.0", activity.getVersion());
    }

    @Test
    public void lifecycleReachesManagers() throws Exception {
        // a recreated activity's new manager counts started activities alone
        int started = DeviceInfo.sdkState;
        controller.recreate();
        // recreate destroys the old activity and builds a new one, so the field must be refreshed
        // or later steps would act on the destroyed one.
        activity = controller.get();
        assertEquals(started, DeviceInfo.sdkState);

        activity.setLang("ja");
        settle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pausing hides the open dialog, and resuming shows it again once posted work has run.
        controller.pause();
        assertFalse(dialog.isShowing());
        controller.resume();
        settle(0);
        assertTrue(dialog.isShowing());

        // a notification tap: the id is reported once on the next resume, then dropped
        Intent intent = new Intent(activity, activity.getClass()).putExtra("pp_notification_id", "n7");
        // The new intent is delivered while the activity is paused, matching how a notification
        // tap reaches a running activity, so the report happens in the following resume.
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        assertTrue(logged("POTATO_PLAY_LOG", "notification event: n7 type: return"));
        // The extra is removed from the intent itself, so a later resume cannot report the same id
        // twice.
        assertFalse(intent.hasExtra("pp_notification_id"));

        // Full teardown closes the dialog, empties the dialog registry and releases the billing
        // client.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertTrue(DialogManager.getInstance().dialogs.isEmpty());
        assertNull(PayManager.getInstance().billingClient);
    }

    @Test
    public void activityResultsGoToTheirManagers() throws Exception {
        activity.setUnityObjectName("Game");
        // 10025: the web page's life reaches openWeb's listener
        activity.openWeb("OnWeb", "w", "https://example.com", "Help");
        // The long extra 1200 comes back to the Unity side as the string "1200".
        activity.onActivityResult(10025, Activity.RESULT_OK, new Intent().putExtra("life", 1200L));
        assertEquals("1200", new JSONObject(awaitUnity("OnWeb")).getString("data"));

        // 10021: Google sign-in, cancelled
        activity.userLogin("OnLogin", "g");
        activity.onActivityResult(10021, Activity.RESULT_CANCELED, null);
        assertEquals(12501, new JSONObject(awaitUnity("OnLogin")).getInt("code"));

        // any other code: Facebook's callback manager, cancelled
        activity.facebookLogin("OnFb", "f");
        activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertEquals(-1, new JSONObject(awaitUnity("OnFb")).getInt("code"));
    }
}
