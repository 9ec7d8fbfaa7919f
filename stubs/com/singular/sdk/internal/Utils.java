// Stand-in for the Singular SDK's helpers: the advertising id lookups find no Google Play services
// here, so they find no id.
package com.singular.sdk.internal;

import android.content.Context;

public final class Utils {
    private Utils() {
    }

    public static String getPlayStoreAdId(Context context) {
        return null;
    }

    public static String getPlayStoreAdIdByBackupMethod(Context context) {
        return null;
    }

    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
