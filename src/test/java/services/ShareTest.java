/*
 * Checks how the activity shares codes and links, reports installed share targets, hands share
 * codes back to Unity, and how FCMService keeps its token and logs messages. After each share
 * call, nextStarted catches the launched intent, usually a chooser that sent unwraps. Short links
 * come from the game server, and the /user-center/url request must be signed with USER_SECRET. The
 * share-data tests wait for the asynchronous getShareDataAsync reply and move the looper clock
 * past its 60 s fallback.
 */
package services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.nativesdk.service.FCMService;
import com.seldalia.nativesdk.utils.Util;
import com.seldalia.unitysdk.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ads.SeldaLiaManager;
import ads.SingularAnalytics;

/** share, shareApp, shareAppCheck, the share code of getShareData(Async), and FCMService. */
public class ShareTest extends ServicesTestBase {
    /**
     * Each test gets a fresh server from AppTestBase, so its first short link is always "s/1".
     */
    static final String LINK = "https://seldalia.sng.link/share";

    /**
     * Asserts the activity launched a chooser and returns the intent wrapped in its EXTRA_INTENT.
     */
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheShortLinkInAChooser() throws Exception {
        activity.share("Invite", "Play with me", "inviter42");
        Intent chooser = nextStarted();
        assertEquals("Invite", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("Play with me\n" + LINK + "/s/1", sent(chooser).getStringExtra(Intent.EXTRA_TEXT));
        // A plain code is not sent as is: the server receives "pp_" followed by its base64 form,
        // which is what s/1 points to.
        assertEquals("pp_" + Util.base64Encode("inviter42"), server.shortLinks.get("s/1"));
        assertSigned(lastRequest("/user-center/url"), USER_SECRET);
    }

    /** A link is kept as it is; a failing server leaves the unshortened Singular link. */
    @Test
    public void shareLinkFallbacks() throws Exception {
        activity.share("Invite", "Hi", "https://game.example/x");
        // A value that is already a link goes into the text unchanged, after a newline.
        assertEquals("Hi\nhttps://game.example/x", sent(nextStarted()).getStringExtra(Intent.EXTRA_TEXT));

        // With the shortening request failing, the text carries the long link, whose _dl and _p
        // parameters hold the same "pp_" code.
        server.failingPaths.add("/user-center/url");
        activity.share("Invite", "Hi", "inviter42");
        assertEquals("Hi\n" + LINK + "/?_dl=pp&_p=pp_" + Util.base64Encode("inviter42"),
                sent(nextStarted()).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAppSharesTextImageAndQrCode() throws Exception {
        // The arguments are text, image path, code or link, and target app. For "whatsapp", the
        // chooser's inner intent is bound to the com.whatsapp package.
        activity.shareApp("Hi", "", "inviter42", "whatsapp");
        Intent text = sent(nextStarted());
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("Hi\n" + LINK + "/s/1", text.getStringExtra(Intent.EXTRA_TEXT));

        // Facebook is not installed: the web sharer
        activity.shareApp("Hi", "", "https://game.example/x", "facebook");
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fgame.example%2Fx",
                nextStarted().getDataString());

        // Instagram: the text and a QR code of the link drawn into an image
        activity.shareApp("Hi", "", "https://game.example/x", "instagram");
        Intent qr = sent(nextStarted());
        assertEquals("com.instagram.android", qr.getPackage());
        assertEquals("image/*", qr.getType());
        assertNotNull(qr.getParcelableExtra(Intent.EXTRA_STREAM));

        // The image is written into the cache dir; the shared stream must be the content URI under
        // the "fp" authority and "share" path, not the file path. With no link and no app, the
        // text stays "Hi" alone.
        File png = new File(activity.getCacheDir(), "pic.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        activity.shareApp("Hi", png.getPath(), "", "");
        Intent image = sent(nextStarted());
        assertEquals("Hi", image.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.seldalia.unitysdk.fp/share/pic.png", stream.toString());
    }

    @Test
    public void shareAppCheckListsTheInstalledApps() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        // Only com.whatsapp is installed. The answer keeps input order: "facebook" and
        // "com.absent" drop out, the empty entry is skipped, and the app's own package is kept as
        // given.
        assertEquals("whatsapp,com.seldalia.unitysdk",
                activity.shareAppCheck("facebook,whatsapp,,com.seldalia.unitysdk,com.absent"));
    }

    @Test
    public void shareCodeFromASingularLinkAnswersTheWaitingCall() throws Exception {
        SeldaLiaManager.pushToken = null;
        // The call must wait. After settling, no message for method s1 exists yet, which the
        // tab-bounded search checks.
        activity.getShareDataAsync("s1", "p");
        settle(0);
        assertFalse(unityMessages().toString().contains("\ts1\t"));

        // the app is opened again by a share link
        SingularAnalytics.launchIntent = null;
        Uri link = Uri.parse(LINK + "?_dl=pp&_p=pp_" + Util.base64Encode("inviter42"));
        // A second MainActivity opened by the share link answers the first activity's waiting s1
        // call with the code decoded from _p, without the "pp_" prefix.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link))
                .setup().get();
        assertEquals("inviter42", reply("s1").getString("data"));
        // the 60 s fallback keeps the code that arrived
        settle(61000);
        // The opened activity's getShareData returns the same code once the fallback time has
        // passed.
        assertEquals("inviter42", opened.getShareData());
    }

    @Test
    public void getShareDataAsyncGivesEmptyAfterTheWait() throws Exception {
        SeldaLiaManager.pushToken = null;
        activity.getShareDataAsync("s2", "p");
        // 61000 ms of looper clock passes the 60 s wait, so the reply and getShareData both give
        // the empty string.
        assertEquals("", reply("s2", 61000).getString("data"));
        assertEquals("", activity.getShareData());
    }

    @Test
    public void fcmServiceReceivesATokenAndAMessage() throws Exception {
        // FCMService.token is static and already holds the Firebase token fetched at setup;
        // onNewToken replaces it.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), FCMService.token);
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onNewToken("token-2");
        assertEquals("token-2", FCMService.token);

        Bundle extras = new Bundle();
        extras.putString("gift", "7");
        extras.putString("gcm.notification.title", "Hi");
        extras.putString("gcm.notification.body", "Come back");
        // Keys under "gcm.notification." become the notification title and body; only the rest
        // ({gift=7}) is logged as data.
        service.onMessageReceived(new RemoteMessage(extras));
        String log = ShadowLog.getLogsForTag("POTATO_PLAY_LOG").toString();
        assertTrue(log.contains("FCM data: {gift=7}"));
        assertTrue(log.contains("FCM notification Hi: Come back"));
    }
}
