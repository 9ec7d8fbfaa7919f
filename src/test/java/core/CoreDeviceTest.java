/*
 * Checks MainActivity's device and app queries, its device actions and its language switching on
 * the activity that AppTestBase sets up. Each test calls the activity directly and reads the
 * effects back through Robolectric shadows: toasts, the clipboard, started intents, window flags,
 * vibrator timings and dialogs. Work the activity posts is flushed with settle, and replies to the
 * Unity side are read with awaitUnity. Both helpers come from the base class. The JVM-wide default
 * Locale is saved before each test and restored after it, because two tests change it.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.WindowManager;

import com.seldalia.nativesdk.lib.UserDataStore;
import com.seldalia.unitysdk.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Locale;

import remote.ApiConstants;
import testsupport.AppTestBase;

/** Device and app info, device actions and the language. */
public class CoreDeviceTest extends AppTestBase {
    private Locale startLocale;

    /**
     * Runs before every test, so each test starts with no user record and with its starting locale
     * captured.
     */
    @Before
    public void noUser() {
        // With both static user records cleared, getUid and getUnionUid have no user to read,
        // which is why deviceAndAppInfo expects empty strings.
        UserDataStore.openUserData = null;
        UserDataStore.originUserData = null;
        // Locale.setDefault changes the whole JVM, so without this snapshot a change made by one
        // test would carry into later tests in the same run.
        startLocale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    @Test
    public void endpointNamesIgnoreCaseInAnyLocale() {
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals(ApiConstants.apiHost + "/version", ApiConstants.getEndpointUrl("version"));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getScreenWidth());
        assertTrue(activity.getScreenHeight() > 0);
        assertEquals(activity.getResources().getDisplayMetrics().density, activity.getScreenDensity(), 0f);
        assertEquals(24, activity.getStatusBarHeight());
        // the data partition (absent on this machine, so both may be 0)
        assertEquals(Environment.getDataDirectory().getUsableSpace(), activity.getFreeSpace());
        assertEquals(Environment.getDataDirectory().getTotalSpace(), activity.getTotalSpace());
        assertEquals(Build.VERSION.RELEASE, activity.getSystemVersion());
        // Both ids are empty rather than null because noUser left no user data; the null result
        // belongs to the uninitialised case in CoreUnityTest.
        assertEquals("", activity.getUid());
        assertEquals("", activity.getUnionUid());
        // These three values follow Robolectric's default en_US configuration; the country code
        // comes back lower-case, while getLocale keeps the upper-case region.
        assertEquals("en", activity.getLanguageCode());
        assertEquals("en_US", activity.getLocale());
        assertEquals("us", activity.getCountryCode());
        // The two device-id getters must agree, and the id must be non-empty even with no user.
        assertEquals(activity.getUuid(), activity.getDeviceId_2());
        assertTrue(activity.getUuid().length() > 0);
        // Both version strings come from the test build's package info.
        assertEquals("1", activity.getVersionCode());
        assertEquals("1.0", activity.getVersion());

        // the first signer's SHA-1, upper case, in colon-separated pairs
        byte[] cert = {1, 2, 3, 4};
        // SigningInfo is built through Shadow.newInstanceOf and then given exactly one signature,
        // so "the first signer" is unambiguous.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(cert)});
        // The package manager's stored PackageInfo is edited in place, so later lookups for this
        // package see the new signingInfo.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = signing;
        // A new activity is built after the patch, so the signature is already in place before
        // that activity's own setup runs.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder expected = new StringBuilder();
        // For a 20-byte SHA-1 digest this builds 20 two-digit hex pairs joined by 19 colons, 59
        // characters in all; the separator is added only once the builder is non-empty, so there
        // is no leading colon.
        for (byte b : MessageDigest.getInstance("SHA1").digest(cert)) {
            expected.append(expected.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), second.getSha1Sign());
    }

    @Test
    public void toastVibrateScreenAndBackend() throws Exception {
        activity.toast("hello");
        settle(0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // An empty message shows no toast: the count stays at 1 from "hello".
        activity.toast("");
        settle(0);
        assertEquals(1, ShadowToast.shownToastCount());

        VibratorManager vibrators = activity.getSystemService(VibratorManager.class);
        // The duration arrives as a string of milliseconds; an empty string falls back to 150 ms.
        activity.vibrate("300");
        assertEquals(300, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());
        activity.vibrate("");
        assertEquals(150, shadowOf(vibrators.getDefaultVibrator()).getMilliseconds());

        // A null argument still turns the keep-screen-on window flag on.
        activity.keepScreenOn(null);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // backend sends the task to the background without finishing the activity.
        activity.backend();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void exitFinishesThenQuits() {
        try {
            activity.exit();
            assertTrue(activity.isFinishing());
            // System.exit waits 800 ms on the main looper; it is dropped here to keep the JVM
            assertEquals(800, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    - android.os.SystemClock.uptimeMillis());
        } finally {
            // The queue is reset in finally, so the scheduled exit is dropped even when an
            // assertion above fails; a later looper idle would otherwise run it.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
        }
    }

    @Test
    public void clipboardUrlMailAndStore() throws Exception {
        // A copy shows a toast that echoes the text and adds a second line; an empty string copies
        // nothing and shows its own message instead.
        activity.clipboardText("CODE1");
        settle(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("CODE1\nCopied.", ShadowToast.getTextOfLatestToast());
        activity.clipboardText("");
        settle(0);
        assertEquals("Nothing to copy.", ShadowToast.getTextOfLatestToast());

        activity.openUrl("https://example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        // An empty URL starts no activity at all.
        activity.openUrl("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The address is checked first. With an address but no app that can handle the mailto
        // intent, a different toast is shown. Once a handler is registered, the intent is started
        // with a subject built from the package name.
        activity.sendMailTo("", "Hi");
        settle(0);
        assertEquals("No mail address.", ShadowToast.getTextOfLatestToast());
        activity.sendMailTo("a@b.c", "");
        settle(0);
        assertEquals("No mail app found.", ShadowToast.getTextOfLatestToast());
        resolvable(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.c")));
        activity.sendMailTo("a@b.c", "");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("com.seldalia.unitysdk Feedback!", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.openMarket("com.other.game");
        settle(0);
        assertEquals("No store app found.", ShadowToast.getTextOfLatestToast());
        // The store link for another package counts as resolvable only after an entry is
        // registered for that exact https intent; until then the "No store app found." toast is
        // shown.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.other.game")));
        activity.openMarket("com.other.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // appRating opens the market-scheme link for this app's own package, so that exact intent
        // is registered first.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldalia.unitysdk")));
        activity.appRating();
        assertEquals("market://details?id=com.seldalia.unitysdk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a handler entry for an intent that matches the one the activity builds, so the
     * activity's handler lookup finds a match and goes on to start the intent instead of toasting
     * a failure.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.handler";
        info.activityInfo.name = "com.handler.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void setLangAsksThenSetsTheLocale() throws Exception {
        // setLang only asks: it shows a confirmation dialog. The negative button closes it with
        // the language unchanged. The positive button applies the language and posts a toast,
        // which is why another settle follows that click.
        activity.setLang("ja");
        settle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("en", activity.getLanguageCode());

        activity.setLang("ja");
        settle(0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(dialog.isShowing());
        assertEquals("ja", activity.getLanguageCode());
        assertEquals("Language changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setLangAsyncSetsTheLocaleAndAnswers() throws Exception {
        // Without a receiver object name the reply would be dropped, and awaitUnity would have
        // nothing to read.
        activity.setUnityObjectName("Game");
        // The upper-case "DE" is accepted and ends up as "de" both in getLanguageCode and in the
        // JVM default Locale.
        activity.setLangAsync("OnLang", "p", "DE");
        assertEquals(0, new JSONObject(awaitUnity("OnLang")).getInt("code"));
        assertEquals("de", activity.getLanguageCode());
        assertEquals("de", Locale.getDefault().getLanguage());
        // a code it does not know keeps the current locale
        activity.setLangAsync("OnLang2", "p", "xx");
        awaitUnity("OnLang2");
        assertEquals("de", activity.getLanguageCode());
    }
}
