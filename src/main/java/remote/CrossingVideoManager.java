/*
 * Fetches the cross-promotion video list for this app from the CROSSING endpoint and either plays
 * it in a CrossingVideoPlayer or hands a trimmed JSON copy to a caller. Both paths start with
 * requestVideoConfig, which signs and sends the request. showVideo routes the reply to
 * handleVideoResponse, which fills the player and shows the ad at its adIndex, while
 * fetchCrossingVideo routes it to buildVideoResponse. Entries whose package_name equals this app's
 * package are dropped on both paths, so an app is never offered its own video.
 */
package remote;

import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.CrossingVideoPlayer;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.lib.HttpUtil;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;


import ads2.AdConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.RequestSigner;

public final class CrossingVideoManager {
    public volatile static CrossingVideoManager instance;

    /**
     * Set by showVideo and read when a reply arrives; a second showVideo before the first reply
     * replaces it, so that reply goes to the newer player.
     */
    public CrossingVideoPlayer currentPlayer;

    /**
     * Created lazily with double-checked locking; volatile lets other threads see the fully built
     * instance after the first null check.
     */
    public static CrossingVideoManager getInstance() {
        if (instance == null) {
            synchronized (CrossingVideoManager.class) {
                if (instance == null) {
                    instance = new CrossingVideoManager();
                }
            }
        }
        return instance;
    }

    public static void requestVideoConfig(CommonJsonCompleteListener listener) {
        String pkg = DeviceInfo.packageName;
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("package_name", pkg);
            put("platform", "1");
            put("lang", DeviceInfo.languageCode);
        }};
        // Signing runs after every parameter is put, so nothing is added to params after it.
        RequestSigner.sign(params, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");
        // The transport result is mapped to 0 on success and 68001 otherwise, and the reply JSON
        // is passed on unchanged.
        HttpUtil.get(ApiConstants.getEndpointUrl("CROSSING"), params, null, (ok, result) -> listener.onComplete(ok ? 0 : 68001, result));
    }

    private void handleVideoResponse(int code, JSONObject root) {
        if (root == null) {
            Util.log("Crossing video is null");
            return;
        }

        String pkg = DeviceInfo.packageName;
        ArrayList<AdConfig> adConfigs = new ArrayList<>();
        try {
            // Only errorCode 0 counts as success; a missing errorCode reads as -1 and the reply is
            // just logged.
            if (root.optInt("errorCode", -1) == 0) {
                final JSONObject json = root.optJSONObject("data");
                if (json != null && json.length() != 0) {
                    final int width = json.optInt("width");
                    final int height = json.optInt("height");
                    final int x = json.optInt("pos_x");
                    final int y = json.optInt("pos_y");
                    // pad_percent and show_interval go into static AdConfig fields shared by all
                    // players. A pad_percent of 0 is replaced by 1.0, and an absent key keeps the
                    // previous value.
                    if (json.has("pad_percent")) {
                        AdConfig.padPercent = json.getDouble("pad_percent");
                        if (AdConfig.padPercent == 0.0d) {
                            AdConfig.padPercent = 1.0d;
                        }
                    }
                    if (json.has("show_interval")) {
                        AdConfig.showInterval = json.getInt("show_interval");
                    }
                    JSONArray list = json.optJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            // getString throws on a missing field. The catch below logs it and
                            // keeps the configs built before that item, so one bad item cuts the
                            // list short.
                            JSONObject item = list.getJSONObject(i);
                            String pkgName = item.getString("package_name");
                            if (!TextUtils.isEmpty(pkgName) && pkgName.equals(pkg)) {
                                continue;
                            }
                            adConfigs.add(new AdConfig(item.getString("video_url")
                                    , item.getString("video_pic")
                                    , item.getString("title")
                                    , item.getString("message")
                                    , item.getString("jump_url")
                                    , pkgName, width
                                    , height, x, y));
                        }
                    }
                }
            } else {
                Util.log(root.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // currentPlayer must already have been set by showVideo, since its activity is needed for
        // the preferences.
        CrossingVideoPlayer player = this.currentPlayer;
        int showInterval = AdConfig.showInterval;
        long closeTime = AppPrefs.getPrefs(player.activity).getLong("crossing_close_time", 0L);
        // Example: closeTime 1000, showInterval 300 and timestamp 1200 give 200 < 300, so nothing
        // is shown. With no recorded close (0) or an interval of 0 the check is skipped, and the
        // timestamp is read only when those two tests pass.
        long timestamp;
        // still inside the interval after the last close
        boolean inInterval = closeTime > 0L
                && showInterval > 0
                && (timestamp = Util.timestamp()) > closeTime && timestamp - closeTime < showInterval;

        if (inInterval) {
            Util.log("Crossing video in interval");
            return;
        }

        // New configs replace player.ads only when no ad is showing. The ad at the player's
        // current adIndex is then shown, and an index past the end shows nothing. When an ad is
        // already shown, control falls through to the empty log.
        if (adConfigs.size() > 0) {
            if (!player.adShown) {
                AdConfig[] adConfigArray = adConfigs.toArray(new AdConfig[0]);
                if (adConfigArray != null) {
                    player.ads = adConfigArray;
                }
                AdConfig[] ads = player.ads;
                if (ads != null) {
                    int index = player.adIndex;
                    if (index < ads.length) {
                        player.showAd(ads[index]);
                        return;
                    }
                }
                return;
            }
        }

        Util.log("Crossing video is empty.");
    }

    /**
     * Rebuilds the reply as width, height, pos_x, pos_y, pad_percent, show_interval and list, with
     * each list item keeping only the five video fields. An absent pad_percent becomes 1.0 here,
     * while a present 0 is passed as is.
     */
    public static void buildVideoResponse(CommonJsonCompleteListener listener, int code, JSONObject root) {
        JSONObject data;
        if (root != null) {
            String pkg = DeviceInfo.packageName;
            data = new JSONObject();
            try {
                if (root.optInt("errorCode", -1) != 0) {
                    Util.log(root.toString());
                    data = null;
                } else {
                    final JSONObject json = root.optJSONObject("data");
                    if (json == null || json.length() == 0) {
                        data = null;
                    } else {
                        data.put("width", json.optInt("width"));
                        data.put("height", json.optInt("height"));
                        data.put("pos_x", json.optInt("pos_x"));
                        data.put("pos_y", json.optInt("pos_y"));
                        data.put("pad_percent", json.optDouble("pad_percent", 1.0));
                        data.put("show_interval", json.optInt("show_interval"));
                        JSONArray adsJson = json.optJSONArray("list");
                        JSONArray videoArray = new JSONArray();
                        if (adsJson != null) {
                            for (int i = 0; i < adsJson.length(); i++) {
                                JSONObject item = adsJson.getJSONObject(i);
                                String pkgName = item.getString("package_name");
                                if (TextUtils.isEmpty(pkgName) || !pkgName.equals(pkg)) {
                                    final JSONObject object = new JSONObject();
                                    object.put("video_url", item.optString("video_url"));
                                    object.put("video_pic", item.optString("video_pic"));
                                    object.put("title", item.optString("title"));
                                    object.put("message", item.optString("message"));
                                    object.put("jump_url", item.optString("jump_url"));
                                    videoArray.put(object);
                                }
                            }
                        }
                        // A list that is empty after filtering is treated the same as no data.
                        if (videoArray.length() == 0) {
                            data = null;
                        } else {
                            data.put("list", videoArray);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            data = null;
        }
        // Null data (no reply, errorCode not 0, empty data or an empty list) reports 68003;
        // otherwise the transport code is passed. A throw partway leaves data partly filled, and
        // that partial data is still sent with the transport code.
        listener.onComplete((data == null ? 68003 : code), data);
    }

    public static void fetchCrossingVideo(CommonJsonCompleteListener listener) {
        requestVideoConfig((code, data) -> buildVideoResponse(listener, code, data));
    }

    /**
     * currentPlayer is stored before the adShown check, so even a skipped call makes this player
     * the target of replies that arrive later.
     */
    public final void showVideo(CrossingVideoPlayer player) {
        currentPlayer = player;
        if (player.adShown) {
            Util.log("Crossing video is showing");
            return;
        }
        requestVideoConfig((code, data) -> handleVideoResponse(code, data));
    }
}
