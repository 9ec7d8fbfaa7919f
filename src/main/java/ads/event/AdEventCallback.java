/*
 * Single-method listener that receives each ad event together with its error value.
 */
package ads.event;

import com.seldalia.nativesdk.admobext.exts.PPAdError;

/**
 * Receives ad events. error is never null: successful events carry PPAdError.noError().
 */
public interface AdEventCallback {
    void onEvent(AdEvent event, PPAdError error);
}
