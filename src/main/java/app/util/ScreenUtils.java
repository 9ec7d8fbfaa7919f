/*
 * Measures the activity's usable window size in pixels, plus its density, on the first call only.
 * The result is cached in a static field and returned to every later caller, so rotation or
 * resizing after that first call is not reflected.
 */
package app.util;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import metrics.ScreenMetrics;

public final class ScreenUtils {
    public static ScreenMetrics cachedMetrics;

    public static ScreenMetrics getScreenMetrics(Activity activity) {
        if (cachedMetrics == null) {
            int width = 0;
            int height = 0;
            float densityRatio = 1F;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = windowMetrics.getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                // On API 30 and later the window bounds include the system bars, so their insets
                // are subtracted on each side. Insets ignoring visibility keep the result the same
                // whether the bars are shown or hidden.
                width = windowMetrics.getBounds().width() - insets.left - insets.right;
                height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                densityRatio = activity.getResources().getDisplayMetrics().density;
            } else {
                // Before API 30, the display's metrics are used directly, with no inset
                // subtraction.
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;
                densityRatio = dm.density;
            }

            cachedMetrics = new ScreenMetrics(width, height, densityRatio);
        }

        return cachedMetrics;
    }
}
