/*
 * Drives a floating cross-promotion player. showAd stores the ad in currentAd and posts showDialog
 * to the UI thread, which builds or reuses the dialog, binds the ad's texts and video, places the
 * window and starts playback. When a video completes, playNextAd picks the next entry of ads and
 * calls showAd again, so the same dialog plays the rotation in place. hideAd pauses the video and
 * hides the dialog, resumeAd shows and restarts both, and dismissAd tears them down and stores the
 * close time. Drag positions and the close time live in AppPrefs, while density and the current ad
 * are static fields.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ui.DragDialog;
import metrics.ScreenMetrics;

import ads.SeldaLiaManager;

import ads2.AdConfig;

import app.util.ScreenUtils;

/**
 * Shows a cross-promotion video in a draggable, non-modal dialog and cycles through ads as each
 * video completes. Instances must be SeldaLiaManager.CrossingVideo, because openAdTarget and the
 * log methods cast this to it.
 */
public class CrossingVideoPlayer {

    /**
     * currentAd and shownCount are static, so they are shared by every instance. shownCount resets
     * only in dismissAd.
     */
    public static AdConfig currentAd;
    /**
     * Rotation order for playNextAd; adIndex points into it.
     */
    public AdConfig[] ads;
    public static int shownCount;
    /**
     * Static, so each new player's readScreenMetrics overwrites the value every instance uses; it
     * is 1 until a player is built.
     */
    public static float density = 1;
    /**
     * Becomes true as soon as showAd is called, before the dialog is actually shown, and false
     * again in dismissAd.
     */
    public boolean adShown = false;
    /**
     * Index of the current ad in ads; playNextAd advances it and wraps it to 0.
     */
    public int adIndex = 0;

    public final Activity activity;

    public int screenWidth;
    public int screenHeight;
    /**
     * Poster of the current ad, loaded on a worker thread; it is null when the ad has none or
     * loading failed.
     */
    public Drawable posterDrawable;
    /**
     * Fixed at construction; turns on padPercent scaling and the larger tablet text sizes.
     */
    public final boolean isPad;
    /**
     * Assigned in bindVideo and cleared by releaseVideo; the methods that use it outside
     * showDialog check it for null first.
     */
    public VideoView videoView;
    /**
     * Built once by initDialog and set to null by dismissAd; whether it already exists decides if
     * showDialog adds a close button.
     */
    public DragDialog dialog;

    public CrossingVideoPlayer(Activity activity) {
        this.activity = activity;
        isPad = Util.isPad(activity);
        // Reads screen size and density now, so initDialog and showDialog have them before the
        // first show.
        readScreenMetrics();
    }

    /**
     * Can be called again to refresh the values, but an already built dialog keeps the screen size
     * copied into it.
     */
    public final void readScreenMetrics() {
        ScreenMetrics screenMetrics = ScreenUtils.getScreenMetrics(activity);
        screenWidth = screenMetrics.width;
        screenHeight = screenMetrics.height;
        float dp = screenMetrics.density;
        // A non-positive density falls back to 1, so dp-to-pixel conversions never collapse to 0.
        density = dp > 0 ? dp : 1;
        Util.log("screen w: " + screenWidth + " screen h: " + screenHeight + " density: " + density);
    }

    /**
     * Runs on a worker thread for the network read. The poster is applied on the UI thread and
     * kept for hideAd.
     */
    private void loadPosterImage(String url) {
        try {
            URL infoUrl = new URL(url);
            InputStream content = (InputStream) infoUrl.getContent();
            posterDrawable = Drawable.createFromStream(content, "src");
            content.close();
            // Views may only be changed on the UI thread, so the poster is applied there.
            activity.runOnUiThread(() -> applyPoster());
        } catch (IOException e) {
            // On failure the poster stays null, and the logo background stays until the first
            // frame.
            e.printStackTrace();
        }
    }

    private void applyPoster() {
        // videoView may already have been cleared by releaseVideo if the dialog was dismissed
        // during the download.
        if (videoView != null) {
            videoView.setBackground(posterDrawable);
        }
    }

    /**
     * Points videoView at the dialog's view, sizes it from the ad in dp, starts the poster
     * download and installs the listeners; playback itself is started by showDialog.
     */
    public final void bindVideo(AdConfig ad) {
        if (dialog == null) {
            Util.log("Crossing Video VideoView not init");
            return;
        }
        // videoView is assigned before the URL check, so it is set whenever the dialog exists,
        // even with no video.
        videoView = dialog.findViewById(R.id.crossing_video_view);
        String videoUrl = ad.videoUrl;
        if (videoUrl == null) {
            videoUrl = "";
        }
        // An empty URL returns here, leaving the previous video source, size and listeners in
        // place.
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        try {
            // If the URI cannot be set, the method returns before sizing and listeners are applied
            // for this ad.
            videoView.setVideoURI(Uri.parse(videoUrl));
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        float dp = density;
        // A zero size defaults to 200 dp and is written back into the ad. Example: 200 dp at
        // density 2.5 gives 500 px.
        if (ad.width == 0) {
            ad.width = 200;
        }
        int width = dp > 0 ? (int) (ad.width * dp) : ad.width;

        if (ad.height == 0) {
            ad.height = 200;
        }
        int height = dp > 0 ? (int) (ad.height * dp) : ad.height;
        // On tablets the pixel size is scaled once more: 500 px with padPercent 1.5 becomes 750
        // px.
        if (isPad) {
            double padScale = AdConfig.padPercent;
            height = (int) (height * padScale);
            width = (int) (width * padScale);
        }
        videoView.getLayoutParams().width = width;
        videoView.getLayoutParams().height = height;
        // The logo stays as background until the first frame renders (see onVideoInfo).
        videoView.setBackgroundResource(R.drawable.pp_logo_video);
        // This ad's poster replaces the last ad's; an ad with none has none on pause.
        posterDrawable = null;
        String posterUrl = ad.posterUrl;
        if (posterUrl == null) {
            posterUrl = "";
        }
        if (!TextUtils.isEmpty(posterUrl)) {
            String url = posterUrl;
            // The network read must not run on the main thread, so it gets its own thread.
            new Thread(() -> loadPosterImage(url)).start();
        }
        // listen for info such as video starting
        videoView.setOnPreparedListener(p -> bindInfoListener(p));

        // Completion advances the rotation, so each finished video is followed by the next ad in
        // the same view.
        videoView.setOnCompletionListener((p) -> playNextAd(p));
    }

    /**
     * Called for every info event of the current player; only the rendering-start event changes
     * anything.
     */
    private boolean onVideoInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Clears the logo or poster background at the first rendered frame so it no longer covers
        // the video. Returning true marks the info as handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (videoView != null) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return true;
    }

    /**
     * Runs each time a video is prepared, so every ad in the rotation gets the info listener on
     * its new player.
     */
    private void bindInfoListener(MediaPlayer p) {
        p.setOnInfoListener((mediaPlayer, what, extra) -> onVideoInfo(mediaPlayer, what, extra));

    }

    /**
     * Advances to the next ad and wraps to 0 after the last; a single ad replays. ads must be set
     * before any video completes.
     */
    private void playNextAd(MediaPlayer p) {
        // Example: with 3 ads, index 2 wraps to 0; with 1 ad, the index stays 0 and the same ad is
        // shown again.
        int count = ads.length;
        if (count > 0) {
            if (adIndex < count - 1) {
                adIndex += 1;
            } else {
                adIndex = 0;
            }
            if (ads != null && adIndex < ads.length) {
                // showAd runs the full show path again, but the dialog already exists, so only the
                // texts and video are rebound and no second close button is added.
                showAd(ads[adIndex]);
            }
        }
    }

    /**
     * Dismiss listener: stops playback and drops the view, so later hideAd, resumeAd and
     * applyPoster calls see null.
     */
    private void releaseVideo(DialogInterface dialog) {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    public final void addCloseButton() {
        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        ImageView closeView = new ImageView(activity);
        closeView.setImageResource(R.drawable.pp_close_circle);

        // Size and margin come from string resources, must parse as integers, and are used as raw
        // pixels.
        int width = Integer.parseInt(activity.getString(R.string.crossing_close_width));
        int height = Integer.parseInt(activity.getString(R.string.crossing_close_height));
        // Pinned to the top end corner of the dialog content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.END | Gravity.TOP);
        int margin = Integer.parseInt(activity.getString(R.string.crossing_close_margin));
        lp.topMargin = lp.rightMargin = margin;
        // addContentView puts another view over the layout set in initDialog, so each call adds
        // another button; showDialog calls it only for a new dialog.
        dialog.addContentView(closeView, lp);

        closeView.setOnClickListener(v -> onCloseClicked(v));

    }

    /**
     * The dialog is built once and reused; only title, message and play button are rebound. It
     * can't be cancelled by back or outside touch, so only dismissAd closes it.
     */
    public final void initDialog(AdConfig ad) {
        if (dialog == null) {
            dialog = new DragDialog(activity, R.style.DragDialog) {
            };
            // The screen size is copied in once, when the dialog is built.
            dialog.screenWidth = screenWidth;
            dialog.screenHeight = screenHeight;
            // Every finished drag is saved to preferences, so the position outlasts this dialog.
            dialog.onDragEndListener = (left, top) -> saveDragPosition(this, left, top);
            // Must come before setContentView, because window features can't be requested once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pp_crossing_video);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        TextView titleView = dialog.findViewById(R.id.crossing_title);
        String title = ad.title;
        if (title == null) {
            title = "";
        }
        titleView.setText(title);
        // Tablet text sizes come from dimension resources already in pixels, hence
        // COMPLEX_UNIT_PX.
        if (isPad) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_8_sp));
        }
        TextView messageView = dialog.findViewById(R.id.crossing_message);
        String message = ad.message;
        if (message == null) {
            message = "";
        }
        messageView.setText(message);
        if (isPad) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_10_sp));
        }
        Button playBtn = dialog.findViewById(R.id.crossing_play);
        if (isPad) {
            playBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_12_sp));
            int marginStart = (int) activity.getResources().getDimension(R.dimen.pp_n_60_dp);
            ((LinearLayout.LayoutParams) playBtn.getLayoutParams()).setMarginStart(marginStart);
        }
        // Listeners are set again on every bind, each replacing the last; openAdTarget reads the
        // static currentAd.
        playBtn.setOnClickListener(v -> onPlayClicked(v));
    }

    public final void dismissAd() {
        if (dialog != null) {
            // Set before dismiss so the video stops and is released when the dialog goes.
            dialog.setOnDismissListener(p -> releaseVideo(p));
            dialog.dismiss();
            // Clearing the field makes the next showDialog build a fresh dialog with a new close
            // button.
            dialog = null;
            // Resetting the counter lets the next display log a show event again.
            shownCount = 0;
            SharedPreferences preferences = AppPrefs.getPrefs(activity);
            preferences.edit().putLong("crossing_close_time", Util.timestamp()).apply();
        }
        // adShown is cleared even when there was no dialog to dismiss.
        adShown = false;
    }

    private void showDialog() {
        // currentAd is read once; a later showAd changes the static field, but this call keeps
        // using ad.
        AdConfig ad = currentAd;
        // initDialog must run first: bindVideo and addCloseButton just log and return while dialog
        // is null. The close button goes on only when initDialog builds a new dialog.
        boolean newDialog = dialog == null;
        initDialog(ad);
        bindVideo(ad);
        if (newDialog) {
            addCloseButton();
        }

        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Make your Dialog NotTouchModal so that you can interact with background also until Dialog is present on the Screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // No dim and not touch-modal, so touches outside the dialog reach the screen beneath.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // With TOP | START gravity, params.x and params.y are pixel offsets from the top-left
        // corner.
        window.setGravity(Gravity.TOP | Gravity.START);
        // Make your Dialog Transparent.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams params = window.getAttributes();
        // The default position converts dp to px: x = 40 at density 2.5 gives 100 px, before any
        // tablet scaling.
        int defaultX = density > 0 ? (int) (ad.x * density) : ad.x;
        int defaultY = density > 0 ? (int) (ad.y * density) : ad.y;

        if (isPad) {
            double padScale = AdConfig.padPercent;
            defaultY = (int) (defaultY * padScale);
            defaultX = (int) (defaultX * padScale);
        }
        // A saved drag position overrides the ad's default x/y.
        params.x = AppPrefs.getPrefs(activity)
                .getInt("crossing_move_x", defaultX);
        params.y = AppPrefs.getPrefs(activity)
                .getInt("crossing_move_y", defaultY);
        window.setAttributes(params);
        // Width of the view bindVideo just sized, in pixels.
        int videoWidth = videoView.getLayoutParams().width;
        // Picks the slide-in side: with a 1080 px screen and a 500 px video this gives 290, so x =
        // 100 uses the left animation.
        int centeredX = (screenWidth - videoWidth) / 2;
        if (params.x < centeredX) {
            window.setWindowAnimations(R.style.DialogAnimationLeft);
        } else {
            window.setWindowAnimations(R.style.DialogAnimationRight);
        }

        // show is tried only when Util.isLive(activity) holds, and an exception it throws is
        // logged instead of propagating.
        if (!dialog.isShowing()&& Util.isLive(activity)) {
            try {
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // A dialog that could not be shown plays nothing and logs no show.
        if (!dialog.isShowing()) {
            return;
        }

        // start runs on every show, including rebinding the next ad while the dialog is already
        // up.
        videoView.start();
        // The show event is logged once per display session; later ads in the rotation don't count
        // until dismissAd resets it.
        shownCount += 1;
        if (shownCount == 1) {
            logPopupShow();
        }
    }

    public final void showAd(AdConfig adConfig) {
        currentAd = adConfig;
        // Callable from any thread; the dialog work runs on the UI thread, while adShown is set at
        // once.
        activity.runOnUiThread(() -> showDialog());
        // adShown can be true before showDialog has run, and stays true if the dialog then fails
        // to show.
        adShown = true;
    }

    private void onCloseClicked(View view) {
        dismissAd();
    }

    public final void openAdTarget() {
        if (currentAd == null) {
            return;
        }
        String packageName = currentAd.packageName;
        if (packageName == null) {
            packageName = "";
        }
        String targetUrl = currentAd.targetUrl;
        if (targetUrl == null) {
            targetUrl = "";
        }
        SeldaLiaManager manager = ((SeldaLiaManager.CrossingVideo) this).getManager();
        // targetUrl wins over packageName. The mark string is replaced with
        // DeviceInfo.packageName, so initDeviceInfo must have run. The click is logged even when
        // neither is set.
        if (!TextUtils.isEmpty(targetUrl)) {
            String mark = manager.activity.getString(R.string.crossing_package_name_mark);
            if (targetUrl.contains(mark)) {
                targetUrl = targetUrl.replace(mark, DeviceInfo.packageName);
            }
            // Checked again because replacing the mark with an empty package name can leave
            // nothing.
            if (!TextUtils.isEmpty(targetUrl)) {
                try {
                    // Opened through the manager's activity rather than this player's, with a VIEW
                    // intent for whatever app handles the URI.
                    manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link.
                    e.printStackTrace();
                }
            }
        } else if (!TextUtils.isEmpty(packageName)) {
            manager.openStorePage(packageName);
        }
        logPopupClick();
    }

    private void logPopupShow() {
        ((SeldaLiaManager.CrossingVideo) this).getManager().logPopupEvent("xpromo", "show");
    }

    private void logPopupClick() {
        ((SeldaLiaManager.CrossingVideo) this).getManager().logPopupEvent("xpromo", "click");
    }

    private void onPlayClicked(View view) {
        openAdTarget();
    }

    private void startPlayback() {
        // Calling show brings back a dialog that hideAd hid.
        if (dialog != null && Util.isLive(activity)) {
            dialog.show();
        }
        // Resumes the paused video from where it stopped.
        if (videoView != null) {
            videoView.start();
        }
    }

    public final void resumeAd() {
        // Nothing to resume only when both dialog and videoView are null.
        if (dialog == null) {
            if (videoView == null) {
                return;
            }
        }
        // Posted with zero delay so it runs on the main thread after the current work.
        Util.getMainHandler().postDelayed(() -> startPlayback(), 0);
    }

    /**
     * Keeps the dialog and video so resumeAd can bring them back; hide only makes the window
     * invisible.
     */
    public final void hideAd() {
        if (videoView != null) {
            videoView.pause();
            // Puts the poster back so the paused view is not blank.
            if (posterDrawable != null) {
                videoView.setBackground(posterDrawable);
            }
        }
        if (dialog != null) {
            dialog.hide();
        }
    }

    /**
     * Stored values are read back in showDialog as the window's x/y.
     */
    public static void saveDragPosition(CrossingVideoPlayer player, int x, int y) {
        // Positions are in pixels and stay in preferences across dialogs and app restarts until
        // overwritten.
        SharedPreferences preferences = AppPrefs.getPrefs(player.activity);
        preferences.edit()
                .putInt("crossing_move_x", x)
                .putInt("crossing_move_y", y)
                .apply();
    }
}
