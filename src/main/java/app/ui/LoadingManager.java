/*
 * Manages one tagged overlay view per activity window: show adds it or makes an existing one
 * visible again, and hide removes it from its parent. Both find the overlay through its tag on the
 * decor view, so no view reference is held between calls.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A plain loading overlay: a spinner over the activity's content that swallows touches while a
 * request runs. show and hide may be called from any thread; both are posted to the UI thread in
 * call order, and hide without show does nothing.
 */
public final class LoadingManager {

    /**
     * Bound to the main looper, so every posted lambda touches views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String OVERLAY_TAG = "pp_loading_overlay";

    private static volatile LoadingManager instance;

    public static LoadingManager getInstance() {
        if (instance == null) {
            synchronized (LoadingManager.class) {
                if (instance == null) {
                    instance = new LoadingManager();
                }
            }
        }
        return instance;
    }

    public void show(Activity activity) {
        if (activity == null) {
            return;
        }
        mainHandler.post(() -> {
            // An existing overlay is reused, so repeated show calls never stack a second one.
            View overlay = activity.getWindow().getDecorView().findViewWithTag(OVERLAY_TAG);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
                return;
            }
            FrameLayout layout = new FrameLayout(activity);
            layout.setTag(OVERLAY_TAG);
            // Clickable, so it consumes touches instead of passing them to the views underneath.
            layout.setClickable(true);
            layout.setBackgroundColor(0x66000000);
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            layout.addView(new ProgressBar(activity), barParams);
            // addContentView puts the overlay above the existing content, filling the whole
            // content area.
            activity.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    public void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        mainHandler.post(() -> {
            View overlay = activity.getWindow().getDecorView().findViewWithTag(OVERLAY_TAG);
            // The overlay is removed rather than hidden, so the next show builds a fresh one.
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        });
    }
}
