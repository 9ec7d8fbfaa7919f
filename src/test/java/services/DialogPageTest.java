/*
 * Exercises MainActivity's dialog and web-page entry points: policy, feedback, giveMarking,
 * support and the WebViewActivity pages. The tests read dialog texts, click their buttons, and
 * check the clipboard, the started intents and the page that opens. open checks that an intent
 * targets WebViewActivity and builds a running page from it, and header reads that page's title.
 * DebugWebView keeps the WebView debugging flag so the page's choice can be asserted.
 */
package services;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.manager.WebViewActivity;
import com.seldalia.nativesdk.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import dialog.SimpleDialog;

/** policy, feedback, giveMarking, support and the web pages. */
public class DialogPageTest extends ServicesTestBase {

    private String clipboard() {
        // Reads the first item of the primary clip, so something must have been copied first.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static WebViewActivity open(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the page through create, start and resume so its views exist.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String header(WebViewActivity page) {
        return ((TextView) page.findViewById(R.id.support_title)).getText().toString();
    }

    @Test
    public void policyAcceptsOrQuits() throws Exception {
        activity.policy();
        SimpleDialog dialog = awaitDialog(SimpleDialog.class, null);
        assertTrue(message(dialog).startsWith("Please read our terms https://www.example.com/terms and"));
        // Accepting the terms only closes the dialog.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        activity.policy();
        // Refusing the terms finishes the game's activity.
        awaitDialog(SimpleDialog.class, dialog).getButton(BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackShowsTheAddressToCopy() throws Exception {
        activity.feedback();
        SimpleDialog dialog = awaitDialog(SimpleDialog.class, null);
        assertEquals("Tell us what to improve: support@example.com", message(dialog));
        // The negative button copies the address shown into the clipboard.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("support@example.com", clipboard());

        // not a mail address: no contact button
        activity.feedback("the forum");
        SimpleDialog other = awaitDialog(SimpleDialog.class, dialog);
        assertEquals("Tell us what to improve: the forum", message(other));
        // Not VISIBLE allows the button to be either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, other.getButton(BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void giveMarkingRatesOrTurnsToFeedback() throws Exception {
        installStore();
        activity.giveMarking();
        SimpleDialog dialog = awaitDialog(SimpleDialog.class, null);
        assertEquals("Please rate us in the store.", message(dialog));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Rating opens the store page of this app's own package.
        assertEquals("market://details?id=com.seldalia.unitysdk", nextStarted().getDataString());

        activity.giveMarking("fans@example.com");
        SimpleDialog rate = awaitDialog(SimpleDialog.class, dialog);
        // Declining the rating opens feedback with the address passed to giveMarking.
        rate.getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("Tell us what to improve: fans@example.com", message(awaitDialog(SimpleDialog.class, rate)));
    }

    @Test
    public void supportCopiesTheAddressOrOpensTheSupportPage() throws Exception {
        activity.support("help@example.com");
        SimpleDialog dialog = awaitDialog(SimpleDialog.class, null);
        assertEquals("Need help? Write to help@example.com", message(dialog));
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("help@example.com", clipboard());

        activity.support();
        SimpleDialog other = awaitDialog(SimpleDialog.class, dialog);
        assertEquals("Need help? Write to support@example.com", message(other));
        // With no address given, the default one is shown, and the positive button opens the page
        // titled Support.
        other.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("Support", header(open(nextStarted())));
    }

    /** Keeps what the page asked of the debugger; Robolectric's WebView drops it. */
    @Implements(WebView.class)
    public static class DebugWebView extends ShadowWebView {
        /**
         * A Boolean, so null tells the test the setter was never called, apart from false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebugWebView.class)
    public void supportPageOpensTheSupportSite() throws Exception {
        activity.supportPage();
        WebViewActivity page = open(nextStarted());
        WebView web = views(page.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://www.example.com/support", shadowOf(web).getLastLoadedUrl());
        // The support page hides its logo.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.support_logo).getVisibility());
        // a build that is not debuggable keeps debuggers off the page
        assertEquals(Boolean.FALSE, DebugWebView.debugging);
    }

    @Test
    public void supportPageNewSendsTheGameAndPlayer() throws Exception {
        activity.supportPageNew("My Game", "abc:12");
        Intent intent = nextStarted();
        String url = intent.getStringExtra("url");
        // The game name is form-encoded, so its space becomes +, and metadata is base64 of a JSON
        // player object.
        assertTrue(url, url.startsWith("https://www.example.com/support/new?game=My+Game&metadata="));
        // The regex keeps only metadata's value up to the next & before decoding it.
        JSONObject player = new JSONObject(Util.base64Decode(url.replaceAll(".*metadata=([^&]*).*", "$1")));
        assertEquals("12", player.getString("level"));
        assertEquals("Support", header(open(intent)));

        // For "abc:12" the part after the colon is the level; for "abc:" the user id is abc and
        // the level is empty.
        activity.supportPageNew("My Game", "abc:");
        url = nextStarted().getStringExtra("url");
        player = new JSONObject(Util.base64Decode(url.replaceAll(".*metadata=([^&]*).*", "$1")));
        assertEquals("abc", player.getString("userId"));
        assertEquals("", player.getString("level"));
    }

    @Test
    public void openWebAnswersWithThePageLife() throws Exception {
        activity.openWeb("w", "p", "https://www.example.com/news", "News");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // openWeb starts the page for a result with request code 10025.
        assertEquals(10025, started.requestCode);
        WebViewActivity page = open(started.intent);
        assertEquals("News", header(page));

        page.findViewById(R.id.support_back).performClick();
        // Feeds the page's own result code and intent back to the activity, as Android does once
        // back finishes the page.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        JSONObject r = reply("w");
        assertEquals(0, r.getInt("code"));
        // data is all digits, so only its form is checked, not its amount.
        assertTrue(r.getString("data").matches("\\d+"));
    }
}
