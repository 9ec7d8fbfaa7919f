/*
 * Runs the version checks, redeem and remoteConfig entry points against the test server and the
 * Firebase classes the tests control. Each test first sets server fields (versionCode,
 * versionType, redeemCodes) or Firestore and Remote Config values. It then calls MainActivity and
 * reads the Unity reply or the dialog it shows. A dialog case is passed to awaitDialog as the
 * earlier dialog, so a new one must appear.
 */
package services;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seldalia.nativesdk.lib.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import dialog.InputDialog;
import dialog.SimpleDialog;
import remote.ApiConstants;

/** The version checks against /version, redeem against /player/redeem, and remoteConfig. */
public class RemoteServicesTest extends ServicesTestBase {

    @Test
    public void checkVersionPassesOrOffersTheUpgrade() throws Exception {
        activity.checkVersion("v1", "p");
        // With the server's default version, checkVersion answers 68012 without a dialog, and the
        // request is signed with API_SECRET.
        assertEquals(68012, reply("v1").getInt("code"));
        assertSigned(lastRequest("/version"), API_SECRET);

        server.versionCode = 2;
        server.versionType = "tips";
        activity.checkVersion("v2", "p");
        SimpleDialog tips = awaitDialog(SimpleDialog.class, null);
        assertTrue(message(tips).startsWith("A new version is available"));
        tips.getButton(BUTTON_NEGATIVE).performClick();
        // Dismissing an optional upgrade answers 68013.
        assertEquals(68013, reply("v2").getInt("code"));

        installStore();
        server.versionType = "force";
        activity.checkVersion("v3", "p");
        SimpleDialog force = awaitDialog(SimpleDialog.class, tips);
        assertTrue(message(force).startsWith("This version is too old"));
        // A forced upgrade hides the cancel button, leaving only the store.
        assertNotEquals(View.VISIBLE, force.getButton(BUTTON_NEGATIVE).getVisibility());
        force.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.seldalia.unitysdk", nextStarted().getDataString());
    }

    @Test
    public void checkVersionUIAsyncOpensTheStore() throws Exception {
        installStore();
        server.versionCode = 2;
        server.versionType = "tips";
        activity.checkVersionUIAsync("u", "p");
        awaitDialog(SimpleDialog.class, null).getButton(BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.seldalia.unitysdk", nextStarted().getDataString());
    }

    /** checkVersionAsync's upgrade decision from the server's code and type; 1 is installed. */
    @Test
    public void checkVersionAsyncReportsTheUpgradeDecision() throws Exception {
        // For example, {1, "force"} flags upgrade_force but not upgrade because 1 is not newer,
        // type "1" acts like tips, and code 0 answers 68011 with nothing flagged.
        Object[][] cases = {
                // code, type, result code, upgrade, upgrade_force
                {2, "tips", 0, 1, 0}, {2, "force", 0, 1, 1}, {2, "pass", 0, 0, 0},
                {1, "force", 0, 0, 1}, {2, "1", 0, 1, 0}, {0, "tips", 68011, 0, 0},
        };
        for (int i = 0; i < cases.length; i++) {
            server.versionCode = (Integer) cases[i][0];
            server.versionType = (String) cases[i][1];
            activity.checkVersionAsync("d" + i, "p");
            JSONObject r = reply("d" + i);
            String label = server.versionCode + "/" + server.versionType;
            assertEquals(label, cases[i][2], r.getInt("code"));
            assertEquals(label, cases[i][3], r.getJSONObject("data").getInt("upgrade"));
            assertEquals(label, cases[i][4], r.getJSONObject("data").getInt("upgrade_force"));
        }
    }

    @Test
    public void firestoreSettingsStandInWhenTheServerIsDown() throws Exception {
        Map<String, Object> version = new HashMap<>();
        version.put("code", 5);
        version.put("type", 2);
        // A version 5 of type 2, which the checkVersion below shows as the forced dialog.
        FirebaseFirestore.getInstance().collection("settings").document("app_version_android").set(version);
        // Port 1 on loopback leaves the server unreachable, so the Firestore document must be
        // used.
        ApiConstants.apiHost = "http://127.0.0.1:1";

        activity.checkVersionAsync("fa", "p");
        JSONObject r = reply("fa");
        assertEquals(0, r.getInt("code"));
        assertEquals(5, r.getJSONObject("data").getInt("upgrade_version_code"));
        activity.checkVersion("fv", "p");
        assertTrue(message(awaitDialog(SimpleDialog.class, null)).startsWith("This version is too old"));
    }

    @Test
    public void redeemGivesACodeOnceThenRefusesIt() throws Exception {
        server.redeemCodes.put("GOLD", new JSONArray("[{\"gold\":100}]"));
        activity.redeem("r1", "p", "GOLD", "user7");
        JSONObject r = reply("r1");
        assertEquals(0, r.getInt("code"));
        assertEquals(100, r.getJSONObject("data").getJSONArray("data").getJSONObject(0).getInt("gold"));
        // The player passed to redeem reaches the server as uuid.
        assertEquals("user7", lastRequest("/player/redeem").getString("uuid"));

        activity.redeem("r2", "p", "GOLD", "user7");
        r = reply("r2");
        // A second use answers 409, with the server's message in data.
        assertEquals(409, r.getInt("code"));
        assertEquals("redeem code already used", r.getJSONObject("data").getString("message"));
    }

    @Test
    public void redeemUIAsksForTheCodeInADialog() throws Exception {
        server.redeemCodes.put("GEMS", new JSONArray("[{\"gems\":5}]"));
        activity.redeemUI("ui", "p", "user7");
        InputDialog dialog = awaitDialog(InputDialog.class, null);
        EditText input = views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // An empty input shows an error in the dialog instead of replying.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        until(() -> errorShown(dialog, "Please enter a code."));

        input.setText("NOPE");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        until(() -> errorShown(dialog, "invalid redeem code"));
        // No Unity message with ui as its method has been sent yet.
        assertFalse(unityMessages().toString().contains("\tui\t"));

        // Spaces around the code are trimmed before it is redeemed.
        input.setText(" GEMS ");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(5, reply("ui").getJSONObject("data").getJSONArray("data").getJSONObject(0).getInt("gems"));
        // The dialog closes once the code is accepted.
        until(() -> !dialog.isShowing());
    }

    /**
     * Matches only shown TextViews with exactly this text, so hidden error views don't count.
     */
    private static boolean errorShown(InputDialog dialog, String text) {
        return views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(view -> view.isShown() && view.getText().toString().equals(text));
    }

    @Test
    public void remoteConfigAnswersOnceFetched() throws Exception {
        // With no cached config, the first call answers -1 before any fetch has finished.
        RemoteConfigManager.cachedConfig = null;
        FirebaseRemoteConfig.serverValues.put("level_cap", "40");
        activity.remoteConfig("c0", "p");
        assertEquals(-1, reply("c0").getInt("code"));

        // settle(1000) lets the fetch finish; values then come back as strings, with
        // config_version "1".
        settle(1000);
        activity.remoteConfig("c1", "p");
        JSONObject data = reply("c1").getJSONObject("data");
        assertEquals("40", data.getString("level_cap"));
        assertEquals("1", data.getString("config_version"));
    }
}
