/*
 * Maps an ad network adapter name to a short label: known networks by substring match, others by
 * stripping common package words.
 */
package com.seldalia.nativesdk.lib;

import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

public final class MediationNameUtil {

    public static String normalizeMediationName(String mediationName, String adFormat) {

        if (TextUtils.isEmpty(mediationName)) {
            Util.log("mediation name is empty: ".concat(adFormat));
            return "unknown";
        }

        mediationName = mediationName.toLowerCase();
        String[] supportedMediations = new String[]{
                "ttrewarded::toutiao",
                "buadapter::buad",
                "facebook",
                "vungle",
                "applovin",
                "chartboost",
                "unity",
                "ironsource",
                "admob"
        };

        boolean isSupported = false;

        // Entries are tried in order and the first whose key is a substring of the lowercased name
        // wins; a key::value entry yields value (a name containing buadapter gives buad), a plain
        // entry yields itself.
        for (String supportedMediation : supportedMediations) {

            String value = supportedMediation;

            if (supportedMediation.contains("::")) {
                String[] parts = supportedMediation.split("::");

                if (parts.length == 2) {
                    supportedMediation = parts[0];
                    value = parts[1];
                }
            }

            if (mediationName.contains(supportedMediation)) {
                mediationName = value;
                isSupported = true;
                break;
            }
        }

        // Unmatched names are trimmed instead, e.g. com.foo.BarMediationAdapter lowercases, loses
        // adapter, turns dots into underscores, then loses mediation and com, giving _foo_bar.
        if (!isSupported) {
            mediationName = mediationName
                    .replace("com.google.ads.mediation.", "")
                    .replace("adapter", "")
                    .replace(".", "_")
                    .replace("mediation", "")
                    .replace("com", "");
        }

        return mediationName;
    }
}
