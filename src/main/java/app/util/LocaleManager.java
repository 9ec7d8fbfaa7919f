/*
 * Maps a short language code to a Locale and applies it to an Activity's resources. setLocale
 * normalises the code and stores it in preferences. applyStoredLocale reads it back, falls back to
 * a fixed code from resources, and hands the result to updateLocale on the UI thread. updateLocale
 * sets the JVM default locale and the resource configuration. resolveLocale prefers the language
 * combined with DeviceInfo.country when the JVM lists that exact tag, and otherwise returns a
 * country-less or fixed fallback.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.lib.AppPrefs;
import com.seldalia.nativesdk.lib.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Locale;

public final class LocaleManager {

    /**
     * Holds the lowercased language tags of every JVM-available locale. It is built on the first
     * lookup by any branch and reused afterwards.
     */
    public static ArrayList availableLanguageTags;

    /**
     * Only six lowercase codes are recognised, and any other code returns null. Example: code "de"
     * with country "AT" builds de-AT and looks up "de-at" in the available list. If that tag is
     * absent, Locale.GERMAN is returned.
     */
    public static Locale resolveLocale(String code) {
        Locale locale = null;
        switch (code) {
            case "zh_hans":
                locale = Locale.forLanguageTag("zh-hans-" + DeviceInfo.country);
                // Both sides of the comparison are lowercase, so canonical script and region
                // casing such as "zh-Hans-CN" still matches "zh-hans-cn".
                String hansTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(hansTag)) {
                    return locale;
                }
                return Locale.SIMPLIFIED_CHINESE;
            case "zh_hant":
                locale = Locale.forLanguageTag("zh-hant-" + DeviceInfo.country);
                String hantTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(hantTag)) {
                    return locale;
                }
                return Locale.TRADITIONAL_CHINESE;
            case "en":
                locale = new Locale("en", DeviceInfo.country);
                String enTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(enTag)) {
                    return locale;
                }
                return Locale.US;
            case "de":
                locale = new Locale("de", DeviceInfo.country);
                String deTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(deTag)) {
                    return locale;
                }
                return Locale.GERMAN;
            case "ja":
                locale = new Locale("ja", DeviceInfo.country);
                String jaTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(jaTag)) {
                    return locale;
                }
                return Locale.JAPANESE;
            case "pt":
                locale = new Locale("pt", DeviceInfo.country);
                String ptTag = locale.toLanguageTag().toLowerCase();
                if (availableLanguageTags == null) {
                    availableLanguageTags = new ArrayList();
                    for (Locale l : Locale.getAvailableLocales()) {
                        availableLanguageTags.add(l.toLanguageTag().toLowerCase());
                    }
                }
                if (availableLanguageTags.contains(ptTag)) {
                    return locale;
                }
                // Portuguese has no Locale constant, so the fallback is built from the bare
                // language.
                return new Locale("pt");
        }
        // This is reached only for an unrecognised code, with locale still null.
        return locale;
    }

    public static void applyStoredLocale(Activity activity) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);
        Locale locale = null;
        // A null value means nothing is stored. An empty string is what setLocale writes for an
        // unsupported code and means the system default. It is removed after one use, so the next
        // call falls through to the fixed code.
        String langCode = prefs.getString("pp_lang_code", null);
        if (langCode != null) {
            Util.log("store get lang: " + langCode);
            if (langCode.equals("")) {
                locale = Locale.getDefault();
                AppPrefs.getPrefs(activity).edit().remove("pp_lang_code").apply();
            } else {
                // An unrecognised stored code resolves to null, which also falls through to the
                // fixed code.
                locale = resolveLocale(langCode);
            }
        }
        if (locale == null) {
            // This resource string pins a language when no stored choice resolves. If it is empty,
            // the current locale is left untouched.
            String defaultLangCode = activity.getString(R.string.pp_fixed_lang_code);
            if (!TextUtils.isEmpty(defaultLangCode)) {
                locale = resolveLocale(defaultLangCode);
            }
        }
        if (locale != null) {
            final Locale targetLocale = locale;
            // updateLocale always runs on the UI thread. When this is called from another thread,
            // the change happens after this method has returned.
            activity.runOnUiThread(() -> updateLocale(activity, targetLocale));
        }
    }

    public static void setLocale(Activity activity, String code) {
        // The code is lowercased so "EN" matches. Any unsupported code is stored as "", which
        // applyStoredLocale reads as the system default.
        code = code.toLowerCase();
        switch (code) {
            case "en":
            case "ja":
            case "pt":
            case "de":
            case "zh_hant":
            case "zh_hans":
                break;
            default:
                code = "";
                break;
        }
        AppPrefs.getPrefs(activity).edit().putString("pp_lang_code", code).apply();
        applyStoredLocale(activity);

        DeviceInfo.initLocale(activity);
    }

    public static void updateLocale(Activity activity, Locale locale) {
        try {
            // Creating a WebView can reset the process locale. Doing it once here, before the
            // locale is set, keeps that reset from overwriting the new choice later.
            WebView webView = new WebView(activity);
            webView.destroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Makes Locale.getDefault and default-locale formatting follow the chosen language.
        Locale.setDefault(locale);

        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocale(locale);
            conf.setLocales(new LocaleList(locale));
            // The context returned here is discarded, so the change reaches the Activity only
            // through updateConfiguration below.
            activity.createConfigurationContext(conf);
        } else {
            conf.setLocale(locale);
        }

        // Updates the Activity's Resources in place, so later string lookups use the new locale
        // while views already inflated keep their old text.
        res.updateConfiguration(conf, dm);
    }
}
