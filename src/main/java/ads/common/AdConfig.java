/*
 * Pairs the context and ad unit id that one ad slot loads with; both are fixed at construction.
 */
package ads.common;

import android.app.Activity;
import android.content.Context;

/**
 * Context and ad unit id that one AdManager slot loads with.
 */
public final class AdConfig {
    public final Context context;
    public final String adUnitId;

    public AdConfig(Activity activity, String adUnitId) {
        // The activity itself is kept as the context, not its application context.
        this.context = activity;
        this.adUnitId = adUnitId;
    }
}
