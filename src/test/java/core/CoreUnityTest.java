/*
 * Covers the path from MainActivity back to the Unity side. Each call ends in a JSON envelope with
 * code, payload, unionId and data, sent to a named receiver object and method. unityMessages and
 * awaitUnity come from AppTestBase; the recorded messages hold the object, the method and the body
 * separated by tabs. The file also checks that calls made while NativeManager.instance is null do
 * nothing, and how event and user-property calls reach the analytics log tags.
 */
package core;

import static core.CoreTest.logged;
import static core.CoreTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldalia.nativesdk.NativeManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/** Unity messaging, the init guard and analytics. */
public class CoreUnityTest extends AppTestBase {

    @Test
    public void setUnityObjectNameNamesTheReceiver() throws Exception {
        activity.setLangAsync("OnLang", "p1", "en");
        // settle lets the asynchronous reply finish, so the empty check below proves that the
        // reply was dropped rather than still pending.
        settle(0);
        // no receiver object yet: logged only
        assertTrue(unityMessages().isEmpty());
        activity.setUnityObjectName("Game");
        activity.setLangAsync("OnLang", "p2", "en");
        JSONObject reply = new JSONObject(awaitUnity("OnLang"));
        // "Game\tOnLang" is 11 characters, so this compares only the object and the method, not
        // the JSON body.
        assertEquals("Game\tOnLang", unityMessages().get(0).substring(0, 11));
        assertEquals(0, reply.getInt("code"));
        assertEquals("p2", reply.getString("payload"));
        // Even with no user, unionId is "simple_" followed by 32 letters or digits.
        assertTrue(reply.getString("unionId").matches("simple_[A-Za-z0-9]{32}"));
        assertEquals("", reply.get("data"));
    }

    @Test
    public void envelopeKeepsEachDataType() throws Exception {
        activity.setUnityObjectName("Game");
        activity.sendUnityMessage("S", "p", 1, "u", "text");
        activity.sendUnityMessage("O", "p", 2, "u", new JSONObject().put("k", 1));
        activity.sendUnityMessage("A", "p", 3, "u", new JSONArray().put("x"));
        activity.sendUnityMessage("N", "p", 4, "u", null);
        activity.sendUnityMessage("I", "p", 5, "u", 7);
        // The full string fixes the key order as code, payload, unionId and data, with a string
        // data value kept as a JSON string.
        assertEquals("{\"code\":1,\"payload\":\"p\",\"unionId\":\"u\",\"data\":\"text\"}", awaitUnity("S"));
        assertEquals(1, new JSONObject(awaitUnity("O")).getJSONObject("data").getInt("k"));
        assertEquals("x", new JSONObject(awaitUnity("A")).getJSONArray("data").getString(0));
        // A null data value is sent as an empty string.
        assertEquals("", new JSONObject(awaitUnity("N")).getString("data"));
        // an unknown type is reported and still sent
        assertEquals(7, new JSONObject(awaitUnity("I")).getInt("data"));
        assertTrue(logged("POTATO_PLAY_ERROR", "unity callback uncaught type"));
    }

    @Test
    public void splitMethodNamesItsObject() throws Exception {
        activity.setUnityObjectName("Game");
        // Only the first name sends to the object before the separator. A name with an empty
        // object part, such as "<split>OnEmpty", and an empty name send nothing. "Obj<split>" and
        // a name with two separators go whole to the default object "Game". That leaves 3
        // messages.
        activity.sendUnityMessage("Other<split>OnDone", "p", 0, "", "");
        activity.sendUnityMessage("<split>OnEmpty", "p", 0, "", "");
        activity.sendUnityMessage("Obj<split>", "p", 0, "", "");
        activity.sendUnityMessage("a<split>b<split>c", "p", 0, "", "");
        activity.sendUnityMessage("", "p", 0, "", "");
        assertEquals(3, unityMessages().size());
        assertTrue(unityMessages().get(0).startsWith("Other\tOnDone\t"));
        assertTrue(unityMessages().get(1).startsWith("Game\tObj<split>\t"));
        assertTrue(unityMessages().get(2).startsWith("Game\ta<split>b<split>c\t"));
    }

    @Test
    public void emptyAdIdFailsWithMinus20() throws Exception {
        activity.setUnityObjectName("Game");
        // Each ad call answers with -20 when the ad id is empty or null, with the given payload
        // and an empty unionId.
        activity.showBannerAd("OnShow", "p", "", "top");
        activity.hideBannerAd("OnHide", "p", null);
        activity.closeBannerAd("OnClose", "p", "");
        activity.showInterstitialAd("OnIt", "p", "");
        activity.showRewardedAd("OnRw", "p", "");
        for (String method : new String[] {"OnShow", "OnHide", "OnClose", "OnIt", "OnRw"}) {
            assertEquals("{\"code\":-20,\"payload\":\"p\",\"unionId\":\"\",\"data\":\"\"}", awaitUnity(method));
        }
    }

    @Test
    public void callsBeforeInitAnswerNothing() throws Exception {
        // With the static instance cleared, every call acts as if init never ran. ShadowLog is
        // cleared so that log lines from the real init don't count.
        NativeManager.instance = null;
        ShadowLog.clear();
        activity.setUnityObjectName("Game");
        activity.setLangAsync("OnLang", "p", "de");
        activity.guestLogin("OnLogin", "p");
        activity.remoteConfig("OnConfig", "p");
        activity.toast("hello");
        activity.logEvent("lv");
        activity.setLang("de");
        // The full second lets any delayed or posted work run, so the empty results below are
        // final.
        settle(1000);
        assertTrue(unityMessages().isEmpty());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(logs("FirebaseAnalytics").isEmpty());
        // The getters fall back to null, 0 or "" instead of throwing.
        assertNull(activity.getUid());
        assertNull(activity.getVersion());
        assertNull(activity.getLocale());
        assertEquals(0, activity.getScreenWidth());
        assertEquals(0f, activity.getScreenDensity(), 0f);
        assertEquals("", activity.getShareData());
    }

    @Test
    public void logEventFormsReachAnalytics() throws Exception {
        ShadowLog.clear();
        // The one-argument form logs no bundle; a JSON string becomes the bundle; a value argument
        // is added under "value", and an empty field value is logged as "empty". An empty name is
        // rejected and logged as an error.
        activity.logEvent("lv");
        activity.logEvent("lv2", "{\"a\":\"1\"}");
        activity.logEvent("lv3", "7", "{\"a\":\"\"}");
        activity.logEvent("");
        assertEquals("[logEvent: lv null, logEvent: lv2 Bundle[{a=1}], logEvent: lv3 Bundle[{a=empty, value=7}]]",
                logs("FirebaseAnalytics").toString().replace("value=7, a=empty", "a=empty, value=7"));
        assertTrue(logged("AppEventsLogger", "logEvent: lv valueToSum=0.0"));
        assertTrue(logged("Singular", "event: lv2 {\"a\":\"1\"}"));
        assertTrue(logged("POTATO_PLAY_ERROR", "eventName is empty!"));

        // the crossing_handler_event also starts the crossing video
        assertFalse(server.requests.toString().contains("/crossing"));
        activity.logEvent("crossing_video");
        // Polls until the request shows up, because the crossing request is made asynchronously
        // after the event.
        until(() -> server.requests.toString().contains("/crossing"));
    }

    @Test
    public void userPropertyAndThinkingCalls() {
        ShadowLog.clear();
        activity.setUserProperty("vip", "3");
        // The string "null" clears the property instead of setting it, and an empty name is
        // ignored, so only two lines are logged.
        activity.setUserProperty("vip", "null");
        activity.setUserProperty("", "3");
        assertEquals("[setUserProperty: vip=3, clearUserProperty: vip]", logs("FirebaseAnalytics").toString());

        activity.teEvent("c", "a", "l", "v");
        activity.teUser("k", "v");
        activity.teGlobal("g");
        // The three te* calls add no analytics lines; each only logs that its SDK is not
        // initialised, which the loop counts.
        assertEquals(2, logs("FirebaseAnalytics").size());
        int notInit = 0;
        for (String line : logs("POTATO_PLAY_LOG")) {
            notInit += line.endsWith("ThinkingAnalyticsSDK not init.") ? 1 : 0;
        }
        assertEquals(3, notInit);
    }
}
