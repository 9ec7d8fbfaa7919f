/*
 * Shared setup and assertions for the service tests, run on top of AppTestBase's app and game
 * server. Before each test it names the Unity object and clears dialogs left from earlier tests,
 * so awaitDialog sees only new ones. Tests drive the activity, then use reply, awaitDialog and
 * nextStarted to wait for the result. Each of these polls the main looper through AppTestBase's
 * awaitUnity or until. lastRequest and assertSigned read what the game server recorded and check a
 * request's md5 token against a secret.
 */
package services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldalia.nativesdk.lib.DialogManager;
import com.seldalia.nativesdk.utils.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import testsupport.AppTestBase;

/** Helpers for the version, redeem, sharing, crossing, notification and page jobs. */
public abstract class ServicesTestBase extends AppTestBase {
    /**
     * The secrets are kept in their encoded form; assertSigned passes them through
     * Util.base64Decode before hashing.
     */
    static final String API_SECRET = "T3Tme6Mhv3aYD2K2LXZZipUfwCZVcQhkoNdOiTUpoFs=";
    static final String USER_SECRET = "T3GIqMjrIZmDEWOjhS3Rl2PGNmPxmH3rgSvmdHU5COx=";

    /**
     * JUnit runs this after AppTestBase.startApp, so activity already exists when the object name
     * is set.
     */
    @Before
    public void nameUnityObject() {
        activity.setUnityObjectName("Game");
        // dialogs of earlier tests come back on this activity's resume
        DialogManager.getInstance().dialogs.clear();
        // getLatestDialog can still return a dismissed dialog, but that dialog fails awaitDialog's
        // isShowing check, so only a dialog shown during the test matches.
        for (Dialog left : ShadowDialog.getShownDialogs()) {
            left.dismiss();
        }
    }

    /**
     * Fails the test when awaitUnity gives null after its 10 s limit. unityMessages keeps every
     * message since setup, so a second call for the same method gets the first reply again. A
     * message part that is not a JSON object makes the JSONObject constructor throw.
     */
    static JSONObject reply(String method, long clockMs) throws Exception {
        String message = awaitUnity(method, clockMs);
        assertNotNull("no reply to " + method, message);
        return new JSONObject(message);
    }

    /**
     * With no looper clock allowed, only replies whose tasks are already due get through; delayed
     * ones need the clockMs overload.
     */
    static JSONObject reply(String method) throws Exception {
        return reply(method, 0);
    }

    /**
     * previous lets a test wait for a second dialog of the same class; with null, any showing
     * dialog of the type matches. If the latest dialog is null, isInstance is false and polling
     * goes on until until fails.
     */
    static <T extends Dialog> T awaitDialog(Class<T> type, Dialog previous) throws InterruptedException {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue, so successive calls
     * yield the started activities in order. The one-element array carries the value out of the
     * lambda.
     */
    Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Lets the Play Store app answer market:// links. */
    void installStore() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        // Registering the activity alone is not enough: an implicit VIEW intent resolves only
        // through a filter, and startActivity adds CATEGORY_DEFAULT, so the filter must carry that
        // category and the market scheme.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Depth-first, root before its children, children in index order; a non-ViewGroup stops the
     * recursion through the loop condition.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static String message(Dialog dialog) {
        // If the dialog has no android.R.id.message view, findViewById gives null and getText
        // throws NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    JSONObject lastRequest(String path) throws Exception {
        JSONObject last = null;
        // Walks a copy of server.requests; the ternary keeps the latest request whose path
        // matches, and the method returns that request's "params" object.
        for (JSONObject request : new ArrayList<>(server.requests)) {
            last = request.getString("path").equals(path) ? request : last;
        }
        assertNotNull("no request to " + path, last);
        return last.getJSONObject("params");
    }

    /** The token is the md5 of the other parameters, sorted as k=v&..., followed by the secret. */
    static void assertSigned(JSONObject params, String secret) throws Exception {
        // Example: {b:"2", a:"1", token:"t"} sorts to "a=1&b=2&" (trailing & kept), then the
        // decoded secret is appended and its md5 must equal "t". Values are read with getString,
        // so numbers are compared in string form; a missing token leaves null and the assertion
        // fails.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String key : (Iterable<String>) params::keys) {
            sorted.put(key, params.getString(key));
        }
        String token = sorted.remove("token");
        StringBuilder text = new StringBuilder();
        sorted.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        assertEquals(Util.md5(text + Util.base64Decode(secret)), token);
    }
}
