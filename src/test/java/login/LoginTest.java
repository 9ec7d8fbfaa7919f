/*
 * Drives MainActivity's login entry points the way Unity calls them, then checks three things: the
 * reply envelope Unity receives, the users and requests the test server records, and the statics
 * in UserDataStore. Sign-in screens are never really shown. answerScreen waits for the activity to
 * start one for a result, checks its request code and hands back a chosen result code and intent,
 * and reply then waits for the callback. googleLogin, facebookUser and lastRequest supply the
 * stock Google login, the stock Facebook user and the params last sent to a server path.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.AccessToken;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.UserDataStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ads.FacebookLoginHelper;
import testsupport.AppTestBase;

/** Login and users: guest, Google and Facebook logins from MainActivity as Unity calls them. */
public class LoginTest extends AppTestBase {

    @Before
    public void resetUsers() {
        // These statics outlive a single test in the same VM, so clearing them here and dropping
        // the Facebook token and helper singleton makes every test start logged out.
        UserDataStore.openUserData = null;
        UserDataStore.originUserData = null;
        AccessToken.setCurrentAccessToken(null);
        FacebookLoginHelper.instance = null;
        // Sets the Unity object that replies go to before any entry point is called.
        activity.setUnityObjectName("Game");
    }

    /** The reply's envelope to Unity's method. */
    private static JSONObject reply(String method) throws Exception {
        // A null from awaitUnity means no reply came, and the assertion names the method so a
        // missing callback is easy to spot.
        String message = awaitUnity(method, 1000);
        assertNotNull("no reply to " + method, message);
        return new JSONObject(message);
    }

    /** Hands the sign-in screen that was started for requestCode its result, as Android does. */
    private void answerScreen(int requestCode, int resultCode, Intent result) throws Exception {
        // The screen may be started from queued work rather than inside the call, so up to 100
        // settle(0) rounds run before the test gives up.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        for (int i = 0; started == null && i < 100; i++) {
            settle(0);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("no screen started", started);
        // Checks the screen was started with the code the caller expects (10021 for Google, 64206
        // for Facebook) before giving it a result.
        assertEquals(requestCode, started.requestCode);
        // receiveResult delivers resultCode and result to the activity's onActivityResult for the
        // started intent, as if the screen had finished.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
    }

    /**
     * Logs in a Google account g1 named Ann and returns the reply; several tests use it to get a
     * logged-in Google user.
     */
    private JSONObject googleLogin(String method) throws Exception {
        activity.userLogin(method, "p");
        answerScreen(10021, Activity.RESULT_OK, new Intent().putExtra("id", "g1")
                .putExtra("name", "Ann").putExtra("photo", "http://p/ann.png").putExtra("token", "t"));
        return reply(method);
    }

    /**
     * Success result of the Facebook screen for user fb1; friends is the raw JSON array text for a
     * friends request, or null when none is needed.
     */
    private Intent facebookUser(String friends) {
        return new Intent().putExtra("user_id", "fb1").putExtra("token", "tk").putExtra("name", "Bob")
                .putExtra("picture", "http://p/bob.png").putExtra("friends", friends);
    }

    /**
     * found is overwritten on every match, so the params of the latest request to path win, and
     * null means none was sent; holding the list's lock keeps the scan from racing other writers
     * of it.
     */
    private JSONObject lastRequest(String path) throws Exception {
        JSONObject found = null;
        synchronized (server.requests) {
            for (JSONObject request : server.requests) {
                if (request.getString("path").equals(path)) {
                    found = request.getJSONObject("params");
                }
            }
        }
        return found;
    }

    @Test
    public void guestLogin() throws Exception {
        // The guest's server record starts with policy "0", which the test later sees turn to "1"
        // once the dialog is accepted.
        server.newUserPolicy = "0";
        activity.guestLogin("OnGuest", "p1");
        JSONObject reply = reply("OnGuest");
        assertEquals(0, reply.getInt("code"));
        assertEquals("p1", reply.getString("payload"));
        // The server keys users as type:id, with guests as 0 plus the device id and Google users
        // as 1 plus the Google id, as in "1:g1" below.
        JSONObject user = server.users.get("0:" + DeviceInfo.deviceId);
        assertEquals(DeviceInfo.deviceId, lastRequest("/user-center/index").getString("device_id"));
        assertEquals(user.getString("open_id"), reply.getJSONObject("data").getString("id"));
        assertEquals(user.getString("open_id"), UserDataStore.openUserData.getId());

        // Lets queued work run so the policy dialog shown after the reply is present.
        settle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Accepting sends /user-center/policy with accept=1 and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the server records the request before it stores the answer
        until(() -> "1".equals(user.optString("policy")));
        assertEquals("1", lastRequest("/user-center/policy").getString("accept"));
        assertEquals("1", user.getString("policy"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void userLogin() throws Exception {
        JSONObject reply = googleLogin("OnLogin");
        assertEquals(0, reply.getInt("code"));
        JSONObject data = reply.getJSONObject("data");
        // The reply's id is the server's open_id, not the Google id g1, which is kept in
        // originUserData instead.
        assertEquals(server.users.get("1:g1").getString("open_id"), data.getString("id"));
        assertEquals("Ann", data.getString("name"));
        // The Google photo extra reaches the server as user_avatar.
        assertEquals("http://p/ann.png", lastRequest("/user-center/index").getString("user_avatar"));
        assertEquals("g1", UserDataStore.originUserData.getId());
        assertEquals(data.getString("id"), UserDataStore.openUserData.getId());
        // Lets the queued removal of the loading overlay run before checking it.
        settle(0);
        // The loading overlay shown while the sign-in screen was up is gone again.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("pp_loading_overlay"));
    }

    @Test
    public void userLoginCancelled() throws Exception {
        activity.userLogin("OnLogin", "p");
        // A cancelled screen returns no intent; the activity answers 12501 with an empty id and a
        // toast, and stores no user.
        answerScreen(10021, Activity.RESULT_CANCELED, null);
        JSONObject reply = reply("OnLogin");
        assertEquals(12501, reply.getInt("code"));
        assertEquals("", reply.getJSONObject("data").getString("id"));
        assertEquals("Sign-in was cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(UserDataStore.originUserData);
    }

    @Test
    public void googleStatusCodesMapToSdkCodes() throws Exception {
        // Each pair is the Google status sent and the code expected back: 6 and 7 pass through
        // unchanged, 8 gives 68208, 12502 gives 68312 and 16 gives 68000.
        int[][] cases = {{6, 6}, {7, 7}, {8, 68208}, {10, 68210}, {12500, 68310}, {12502, 68312}, {16, 68000}};
        for (int[] c : cases) {
            // A distinct method name per case keeps a reply from an earlier case from satisfying
            // this one.
            String method = "OnLogin" + c[0];
            activity.userLogin(method, "p");
            answerScreen(10021, Activity.RESULT_OK, new Intent().putExtra("status", c[0]));
            assertEquals("status " + c[0], c[1], reply(method).getInt("code"));
            if (c[0] == 10) {
                assertEquals("Sign-in failed: the app signature is not accepted.", ShadowToast.getTextOfLatestToast());
            }
        }
        // None of the failed statuses logs a user in.
        assertNull(UserDataStore.openUserData);
    }

    @Test
    public void googlePlayLogin() throws Exception {
        // Counting first lets the search below skip requests sent before this login.
        int before = server.requests.size();
        activity.googlePlayLogin("OnGp", "p");
        // No photo or token extras are given, and the login still succeeds.
        answerScreen(10021, Activity.RESULT_OK, new Intent().putExtra("id", "g2").putExtra("name", "Cy"));
        // The list is copied before streaming because the server may still be appending to it; the
        // Play login must reach /version on its way.
        assertTrue(new ArrayList<>(server.requests).stream().skip(before)
                .anyMatch(r -> r.optString("path").equals("/version")));
        JSONObject reply = reply("OnGp");
        assertEquals(0, reply.getInt("code"));
        assertEquals(server.users.get("1:g2").getString("open_id"), reply.getJSONObject("data").getString("id"));
    }

    @Test
    public void facebookLogin() throws Exception {
        activity.facebookLogin("OnFb", "p");
        // The login screen is up: the VM may collect whatever nothing holds meanwhile.
        System.gc();
        answerScreen(64206, Activity.RESULT_OK, facebookUser(null));
        JSONObject reply = reply("OnFb");
        assertEquals(0, reply.getInt("code"));
        JSONObject data = reply.getJSONObject("data");
        // Unlike the Google login, the reply carries the Facebook user id itself and the picture
        // as avatar.
        assertEquals("fb1", data.getString("id"));
        assertEquals("Bob", data.getString("name"));
        assertEquals("http://p/bob.png", data.getString("avatar"));
    }

    @Test
    public void getFacebookFriends() throws Exception {
        activity.getFacebookFriends("OnFriends", "p");
        // Collects while the screen is up, so the reply below only arrives if the pending request
        // is still reachable.
        System.gc();
        // The second friend's picture is a silhouette, so its entry gets a graph picture URL built
        // from its id, f2, in photo instead of the given URL.
        String friends = "[{\"id\":\"f1\",\"name\":\"Di\",\"picture\":{\"data\":{\"url\":\"http://p/di.png\"}}},"
                + "{\"id\":\"f2\",\"name\":\"Ed\",\"picture\":{\"data\":{\"url\":\"http://p/s.png\",\"is_silhouette\":true}}}]";
        answerScreen(64206, Activity.RESULT_OK, facebookUser(friends));
        JSONObject reply = reply("OnFriends");
        assertEquals(0, reply.getInt("code"));
        JSONObject data = reply.getJSONObject("data");
        // The friends reply puts the user id under uid rather than id.
        assertEquals("fb1", data.getString("uid"));
        JSONArray list = data.getJSONArray("friends");
        assertEquals(2, list.length());
        assertEquals("http://p/di.png", list.getJSONObject(0).getString("avatar"));
        assertEquals("https://graph.facebook.com/v12.0/f2/picture?type=large", list.getJSONObject(1).getString("photo"));
    }

    @Test
    public void facebookLoginCancelledOrFailed() throws Exception {
        activity.facebookLogin("OnFb", "p");
        // Cancelling answers -1; a result carrying an error extra answers -2.
        answerScreen(64206, Activity.RESULT_CANCELED, null);
        assertEquals(-1, reply("OnFb").getInt("code"));
        activity.getFacebookFriends("OnFriends", "p");
        answerScreen(64206, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(-2, reply("OnFriends").getInt("code"));
    }

    @Test
    public void facebookLogout() throws Exception {
        activity.facebookLogin("OnFb", "p");
        answerScreen(64206, Activity.RESULT_OK, facebookUser(null));
        assertEquals(0, reply("OnFb").getInt("code"));
        // While logged in, the friends come with the token already held: no login screen.
        activity.getFacebookFriends("OnFriends", "p");
        assertEquals("fb1", reply("OnFriends").getJSONObject("data").getString("uid"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Logging out must clear the current access token, which the next login checks.
        activity.facebookLogout("OnFbOut", "p");
        assertEquals(0, reply("OnFbOut").getInt("code"));
        assertNull(AccessToken.getCurrentAccessToken());
        // Logged out: the next login shows the login screen again.
        activity.facebookLogin("OnFb2", "p");
        answerScreen(64206, Activity.RESULT_CANCELED, null);
        assertEquals(-1, reply("OnFb2").getInt("code"));
    }

    @Test
    public void logout() throws Exception {
        activity.guestLogin("OnGuest", "p");
        reply("OnGuest");
        activity.logout("OnOut1", "p");
        // A guest login has no Google client to sign out of.
        assertEquals(68201, reply("OnOut1").getInt("code"));
        // After a Google login the same logout succeeds with 0.
        googleLogin("OnLogin");
        activity.logout("OnOut2", "p");
        assertEquals(0, reply("OnOut2").getInt("code"));
    }

    @Test
    public void userDelete() throws Exception {
        activity.guestLogin("OnGuest", "p");
        String openId = reply("OnGuest").getJSONObject("data").getString("id");
        // Deleting the guest's own open id removes its only server record, and the reply echoes
        // the id as data.
        activity.userDelete("OnDel", "p", openId);
        JSONObject reply = reply("OnDel");
        assertEquals(0, reply.getInt("code"));
        assertEquals(openId, reply.getString("data"));
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void getUidAndUnionUid() throws Exception {
        String openId = googleLogin("OnLogin").getJSONObject("data").getString("id");
        // getUid answers the Google id, getUnionUid the server's open id.
        assertEquals("g1", activity.getUid());
        assertEquals(openId, activity.getUnionUid());
    }

    @Test
    public void serverRefusalIs68002() throws Exception {
        // failingPaths makes the server refuse that path; login then answers 68002 with an empty
        // id and stores no user.
        server.failingPaths.add("/user-center/index");
        activity.guestLogin("OnGuest", "p");
        JSONObject reply = reply("OnGuest");
        assertEquals(68002, reply.getInt("code"));
        assertEquals("", reply.getJSONObject("data").getString("id"));
        assertNull(UserDataStore.openUserData);
        // Delete reports the same 68002 for a refused request, with empty data.
        activity.userDelete("OnDel", "p", "nobody");
        JSONObject deleted = reply("OnDel");
        assertEquals(68002, deleted.getInt("code"));
        assertEquals("", deleted.getString("data"));
    }
}
