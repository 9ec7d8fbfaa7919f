/*
 * Drives the activity's Unity-facing ad calls and checks the JSON reply each one sends back, read
 * through awaitUnity by method name. Before each test, resetAds clears static state that would
 * otherwise leak between tests. AdServing.nextLoadError makes the next load fail with the given
 * error. AdServing.dismissBeforeReward makes a rewarded ad close before its reward. Pool tests
 * rely on the main looper's clock to run the delayed reload loops.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.internal.AdServing;
import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.lib.MediationNameUtil;
import com.seldalia.nativesdk.manager.AdMobManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;

/** The ad calls as Unity makes them: V1 (one callback id a request), app-open, V2 pools, revenue. */
public class AdsTest extends AppTestBase {

    @Before
    public void resetAds() {
        // Drops delayed tasks queued by an earlier test, so they cannot fire on this test's clock.
        AdManager.mainHandler.removeCallbacksAndMessages(null);
        // Forces a fresh ad manager for each test.
        AdManager.instance = null;
        NativeManager.instance.initAdMobV2();
        // Static settings outlive a test, so they are set back here.
        AdMobManager.adLoadNumLimit = 10;
        AdServing.nextLoadError = null;
        AdServing.dismissBeforeReward = false;
        // The Unity object that the replies are addressed to.
        activity.setUnityObjectName("Game");
    }

    /**
     * Waits for the reply sent for method, with clockMs passed to awaitUnity. A missing reply
     * fails with the method's name, and the reply is parsed as JSON.
     */
    private static JSONObject reply(String method, long clockMs) throws Exception {
        String message = awaitUnity(method, clockMs);
        assertNotNull("no reply to " + method, message);
        return new JSONObject(message);
    }

    /**
     * Returns the first AdView among the content view's direct children, or null when no banner is
     * attached.
     */
    private AdView shownBanner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) return (AdView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void v1BannerLoadsShowsHidesAndCloses() throws Exception {
        activity.getBannerAd("bnLoad", "p1", "unit-bn");
        JSONObject load = reply("bnLoad", 0);
        assertEquals(0, load.getInt("code"));
        assertEquals("p1", load.getString("payload"));
        // The unionId names the loaded ad in later show, hide and close calls.
        String id = load.getString("unionId");
        assertTrue(id.startsWith("ad_"));

        activity.showBannerAd("bnShow", "p", id, "bottom");
        JSONObject show = reply("bnShow", 0);
        assertEquals(0, show.getInt("code"));
        assertEquals(id, show.getString("unionId"));
        AdView banner = shownBanner();
        assertNotNull(banner);

        activity.hideBannerAd("bnHide", "p", id);
        assertEquals(0, reply("bnHide", 0).getInt("code"));
        // Hiding detaches the banner view from its parent.
        assertNull(banner.getParent());
        activity.hideBannerAd("bnHide2", "p", id);
        // Hiding a banner that is already hidden answers -7.
        assertEquals(-7, reply("bnHide2", 4000).getInt("code"));

        activity.closeBannerAd("bnClose", "p", id);
        assertEquals(0, reply("bnClose", 0).getInt("code"));
        // The close call is logged with the method, payload and id separated by spaces.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("closeBannerAd bnClose p " + id)));
        activity.showBannerAd("bnShow2", "p", id, "");
        // After a close, the same id can no longer be shown and answers -5.
        assertEquals(-5, reply("bnShow2", 4000).getInt("code"));
        activity.closeBannerAd("bnClose2", "p", "");
        // An empty id answers -20.
        assertEquals(-20, reply("bnClose2", 0).getInt("code"));

        // The four-argument form loads the given size.
        activity.getBannerAd("bnLoadSized", "p", "unit-bn", "300x60");
        String sized = reply("bnLoadSized", 0).getString("unionId");
        activity.showBannerAd("bnShowSized", "p", sized, "");
        assertEquals(0, reply("bnShowSized", 0).getInt("code"));
        float density = activity.getResources().getDisplayMetrics().density;
        // The size string gives 60 dp of height, converted to pixels. At density 2.0 that is 120.
        assertEquals(Math.round(60 * density), shownBanner().getMinimumHeight());
    }

    @Test
    public void v1InterstitialAndRewardedLoadAndShow() throws Exception {
        activity.getInterstitialAd("itLoad", "p", "unit-it");
        JSONObject load = reply("itLoad", 0);
        assertEquals(0, load.getInt("code"));
        String id = load.getString("unionId");
        activity.showInterstitialAd("itShow", "p", id);
        JSONObject show = reply("itShow", 0);
        assertEquals(0, show.getInt("code"));
        assertEquals(id, show.getString("unionId"));
        // Each loaded ad shows once.
        activity.showInterstitialAd("itShow2", "p", id);
        // A second show of the same id answers -5.
        assertEquals(-5, reply("itShow2", 4000).getInt("code"));

        activity.getRewardedAd("rwLoad", "p", "unit-rw");
        String rw = reply("rwLoad", 0).getString("unionId");
        activity.showRewardedAd("rwShow", "p", rw);
        assertEquals(0, reply("rwShow", 0).getInt("code"));

        // Closed before the reward: -1.
        AdServing.dismissBeforeReward = true;
        activity.getRewardedAd("rwLoad2", "p", "unit-rw");
        String rw2 = reply("rwLoad2", 0).getString("unionId");
        activity.showRewardedAd("rwShow2", "p", rw2);
        // A rewarded ad closed before its reward answers -1.
        assertEquals(-1, reply("rwShow2", 4000).getInt("code"));
    }

    @Test
    public void v1ErrorsArriveWithTheirCodes() throws Exception {
        // A load error with code 0 reaches Unity as -10, while code 3 below passes through as 3.
        AdServing.nextLoadError = new LoadAdError(0, "Internal error.", AdServing.DOMAIN);
        activity.getRewardedAd("rwFail", "p", "unit-rw");
        JSONObject fail = reply("rwFail", 4000);
        assertEquals(-10, fail.getInt("code"));
        // A failed load still gets an ad_ id in its reply.
        assertTrue(fail.getString("unionId").startsWith("ad_"));

        AdServing.nextLoadError = new LoadAdError(3, "No fill.", AdServing.DOMAIN);
        activity.getInterstitialAd("itFail", "p", "unit-it");
        assertEquals(3, reply("itFail", 4000).getInt("code"));

        activity.getInterstitialAd("itEmpty", "p", "");
        // An empty unit id answers -4.
        assertEquals(-4, reply("itEmpty", 4000).getInt("code"));

        // setAdNumMax caps the loaded but not shown V1 ads.
        activity.setAdNumMax("1");
        activity.getInterstitialAd("itOne", "p", "unit-it");
        assertEquals(0, reply("itOne", 0).getInt("code"));
        activity.getInterstitialAd("itTwo", "p", "unit-it");
        assertEquals(-9, reply("itTwo", 4000).getInt("code"));
    }

    @Test
    public void openAdShowsAndLoadsAgain() throws Exception {
        // An open ad is shown and answered with 0. settle then lets the reload that follows the
        // show run.
        activity.showOpenAd("open1", "p");
        assertEquals(0, reply("open1", 0).getInt("code"));
        settle(0);
        // This error hits the reload after open2, not the ad open2 shows, which was loaded after
        // open1.
        AdServing.nextLoadError = new LoadAdError(3, "No fill.", AdServing.DOMAIN);
        activity.showOpenAd("open2", "p");
        assertEquals(0, reply("open2", 0).getInt("code"));
        settle(0);
        // The reload after the second show failed: nothing to show.
        activity.showOpenAd("open3", "p");
        // With that reload failed there is no open ad, and the reply code is 68401.
        assertEquals(68401, reply("open3", 0).getInt("code"));
    }

    @Test
    public void interstitialPoolShowsAnInterstitial() throws Exception {
        // Asked before init, the count reply waits until the pool has loaded. The count arrives as
        // a string under data.
        activity.getItAdAsync("itNum", "p");
        // The int getter gives 0 before init, while getItAd gives the count as the string "1".
        assertEquals(0, activity.getItAdInt());
        activity.initItAd("unit-it");
        assertEquals("1", reply("itNum", 0).getJSONObject("data").getString("num"));
        assertEquals("1", activity.getItAd());

        // The rewarded pool is empty: only an interstitial can answer 0 here.
        activity.showItAdAsync("itShow", "p");
        JSONObject show = reply("itShow", 0);
        assertEquals(0, show.getInt("code"));
        assertEquals("OK", show.getJSONObject("data").getString("message"));
        // A show takes the ad out of the pool.
        assertEquals(0, activity.getItAdInt());

        activity.showItAdAsync("itEmpty", "p");
        JSONObject empty = reply("itEmpty", 0);
        // An empty pool answers -8 with the still-loading message.
        assertEquals(-8, empty.getInt("code"));
        assertEquals("The ad is still loading.", empty.getJSONObject("data").getString("message"));
    }

    @Test
    public void rewardedPoolRewardsOrAnswersMinusOne() throws Exception {
        activity.getRwAdAsync("rwNum", "p");
        activity.initRwAd("unit-rw");
        assertEquals("1", reply("rwNum", 0).getJSONObject("data").getString("num"));
        assertEquals(1, activity.getRwAdInt());
        activity.showRwAdAsync("rwShow", "p");
        assertEquals(0, reply("rwShow", 0).getInt("code"));

        // The flag applies to the ad served at the next reload.
        AdServing.dismissBeforeReward = true;
        // The load loop runs again 15..30 s later, at random (two runs may fit in 31 s): step to that reload only.
        for (int s = 0; s < 30 && activity.getRwAdInt() == 0; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("1", activity.getRwAd());
        activity.showRwAdAsync("rwNoReward", "p");
        JSONObject noReward = reply("rwNoReward", 0);
        // A rewarded ad closed early answers -1 with its own message.
        assertEquals(-1, noReward.getInt("code"));
        assertEquals("The ad was not watched to the end.", noReward.getJSONObject("data").getString("message"));
    }

    @Test
    public void bannerPoolShowsHidesAndCloses() throws Exception {
        activity.getBnAdAsync("bnNum", "p");
        activity.initBnAd("unit-bn");
        assertEquals("1", reply("bnNum", 0).getJSONObject("data").getString("num"));

        activity.showBnAdAsync("bnShow", "p", "banner:top");
        assertEquals(0, reply("bnShow", 0).getInt("code"));
        AdView banner = shownBanner();
        assertNotNull(banner);
        // The position "banner:top" puts the banner at the top, centred horizontally.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        activity.hideBnAdAsync("bnHide", "p");
        assertEquals(0, reply("bnHide", 0).getInt("code"));
        assertNull(banner.getParent());
        activity.hideBnAdAsync("bnHide2", "p");
        // Unlike the V1 test, this hide error is expected with clock budget 0.
        assertEquals(-7, reply("bnHide2", 0).getInt("code"));

        activity.closeBnAdAsync("bnClose", "p");
        assertEquals(0, reply("bnClose", 0).getInt("code"));
        // Closing the banner empties the banner pool.
        assertEquals(0, activity.getBnAdInt());

        // The load loop stops at the banner limit (2).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("2", activity.getBnAd());
    }

    @Test
    public void poolFailedLoadIsTheShowError() throws Exception {
        // The pool's first load fails with code 0, and settle lets that failure land. The next
        // show reports it as -10 with the server-failed message.
        AdServing.nextLoadError = new LoadAdError(0, "Internal error.", AdServing.DOMAIN);
        activity.initItAd("unit-it");
        settle(0);
        activity.showItAdAsync("itFailed", "p");
        JSONObject failed = reply("itFailed", 0);
        assertEquals(-10, failed.getInt("code"));
        assertEquals("The ad server failed.", failed.getJSONObject("data").getString("message"));
    }

    @Test
    public void adRevenueGoesToSingularUnlessOff() throws Exception {
        activity.getInterstitialAd("itLoad", "p", "unit-it");
        activity.showInterstitialAd("itShow", "p", reply("itLoad", 0).getString("unionId"));
        reply("itShow", 0);
        assertEquals(1, revenueLines().size());
        // The revenue line carries the ad unit id.
        assertTrue(revenueLines().get(0).contains("ad_unit_id=unit-it"));

        SingularAnalytics.adRevenueOff = true;
        activity.getInterstitialAd("itLoad2", "p", "unit-it");
        activity.showInterstitialAd("itShow2", "p", reply("itLoad2", 0).getString("unionId"));
        reply("itShow2", 0);
        // With SingularAnalytics.adRevenueOff set, the second show adds no line, so the count
        // stays 1.
        assertEquals(1, revenueLines().size());
    }

    private static List<String> revenueLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Singular")) {
            if (item.msg.startsWith("adRevenue")) lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void loadTestSuiteOpensTheAdInspector() throws Exception {
        // settle lets the posted call run. The first MobileAds log line must be openAdInspector.
        activity.loadTestSuite("1");
        settle(0);
        assertEquals("openAdInspector", ShadowLog.getLogsForTag("MobileAds").get(0).msg);
    }

    @Test
    public void mediationNames() {
        // A known adapter class maps to its network name, an unlisted one is built from its
        // package segment and class name, and null gives unknown.
        assertEquals("admob", MediationNameUtil.normalizeMediationName("com.google.ads.mediation.admob.AdMobAdapter", "it"));
        assertEquals("toutiao", MediationNameUtil.normalizeMediationName("TTRewardedVideoAdapter", "rw"));
        assertEquals("foo_foo", MediationNameUtil.normalizeMediationName("com.google.ads.mediation.foo.FooAdapter", "BN"));
        assertEquals("unknown", MediationNameUtil.normalizeMediationName(null, "BN"));
    }
}
