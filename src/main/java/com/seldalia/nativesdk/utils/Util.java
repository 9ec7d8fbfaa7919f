/*
 * Static helpers shared across the SDK: a main-thread handler, toasts, locale and language codes,
 * logging tagged with the caller's location, hashing, Base64 and string helpers, and app metadata.
 * Logging is gated by the mutable static ENABLE_LOG, while error always writes; both prefix the
 * message with the calling class, method and line found by codeLine. Toasts go through
 * showCompatToast, which on Android 7.1 (N_MR1) swaps the toast view's context for a
 * SafeToastContext so failures are reported to error through its listener.
 */
package com.seldalia.nativesdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.View;
import android.widget.Toast;

import app.toast.ToastListener;

import support.collection.CompactMap;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import toast.SafeToast;
import toast.SafeToastContext;

public class Util {

    /**
     * Checked only by log; error ignores it.
     */
    public static boolean ENABLE_LOG = false;

    public static boolean DISABLE_UPGRADE_CHECK = false;

    public static boolean IS_AD_MOB_INIT = false;

    /**
     * Stripped from caller locations in log and error to shorten the prefix; for example
     * com.seldalia.nativesdk.manager.WebViewActivity.onCreate:120 becomes
     * manager.WebViewActivity.onCreate:120.
     */
    public static final String PACKAGE_PREFIX = "com.seldalia.nativesdk.";

    /**
     * Posts made through this handler are not tied to any activity, and nothing in this class
     * clears them.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Show a simple Toast for a short time
     *
     * @param context context
     * @param message messages to display
     */
    public static void toast(Context context, String message) {
        // Contexts that are not an Activity are silently ignored, because runOnUiThread needs an
        // Activity; an application context never shows a toast.
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        // Switches to the UI thread, so toast can be called from any thread.
        activity.runOnUiThread(() -> Util.showCompatToast(context, message));
    }

    public static void toast(Context context, int message) {
        // Shows the number as text, so 42 shows "42"; it is not looked up as a string resource.
        Util.toast(context, String.valueOf(message));
    }

    /**
     * Builds a compatible Toast and displays it
     *
     * @param context context
     * @param message messages to display
     */
    public static void showCompatToast(Context context, String message) {
        // Every version except 7.1 (API 25) gets a plain toast; only 7.1 takes the wrapped-context
        // path below.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // Create a Toast and configure it
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        View toastView = toast.getView();

        // Replace the context of the toast view with a wrapper
        SafeToastContext toastWrapper = new SafeToastContext(context, toast);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                // Reflection replaces View.mContext with the wrapper. If the field cannot be set,
                // the stack trace is printed and the toast still shows with its original context.
                Field field = View.class.getDeclaredField("mContext");
                field.setAccessible(true);
                field.set(toastView, toastWrapper);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        SafeToast compatToast = new SafeToast(context, toast);

        ToastListener listener = failedToast -> Util.error("failed toast: " + message);
        // The listener is attached only when the reflective swap succeeded, that is, when the
        // view's context is now the wrapper.
        Context toastContext = compatToast.toast.getView().getContext();
        if (toastContext instanceof SafeToastContext) {
            ((SafeToastContext) toastContext).listener = listener;
        }

        compatToast.toast.show();
    }

    /**
     * Gets the application name
     *
     * @param context context
     * @return app name
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label was given as literal text, so nonLocalizedLabel is used
        // instead of a resource lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Determine if running in debug mode
     *
     * @param context context
     * @return is debug
     */
    public static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the installed app; any exception counts as not
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inserts a separator before every block of the given length
     *
     * @param key string to split
     * @param splitLen block length
     * @param splitChar separator to insert
     * @return string with separators
     */
    public static String splitInsert(String key, int splitLen, String splitChar) {
        // Keys shorter than splitLen come back unchanged. Example: splitInsert("abcdef", 2, "-")
        // first becomes "-ab-cd-ef", and dropping the leading separator gives "ab-cd-ef"; "abcde"
        // gives "ab-cd" followed by "e". splitChar is placed in a regex replacement string, so "$"
        // or "\" in it takes on replacement meaning.
        if (key.length() < splitLen) {
            return key;
        }
        key = key.replaceAll("(.{" + splitLen + "})", splitChar + "$1");
        // The length check prevents a substring past the end when the result is no longer than the
        // separator.
        return key.length() > splitChar.length() ? key.substring(splitChar.length()) : key;
    }

    public static String randString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        // Each character is drawn uniformly from these 62 letters and digits.
        String ref = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < length; i++) {
            builder.append(ref.charAt(random.nextInt(ref.length())));
        }
        return builder.toString();
    }

    public static String randomName(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }
        // Always appends 32 random characters; a null or empty prefix yields just those 32.
        return prefix + randString(32);
    }

    public static String repeat(String string, int count) {
        // Zero or a negative count returns an empty string.
        if (count <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(string);
        }
        return builder.toString();
    }

    /**
     * Determine whether the device is tablet
     *
     * @param activity activity
     * @return tablet
     */
    public static boolean isPad(Activity activity) {
        // The large and xlarge screen-size classes count as tablets.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Current time in seconds
     *
     * @return timestamp
     */
    public static long timestamp() {
        // Seconds since the epoch, truncated: 1234567 ms gives 1234.
        return longTimestamp() / 1000;
    }

    /**
     * Get original timestamp
     *
     * @return original timestamp
     */
    public static long longTimestamp() {
        return System.currentTimeMillis();
    }

    public static boolean isLive(Activity activity) {
        // False for null, destroyed or finishing activities.
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Determine whether it is running in main thread, note the time-consuming operation
     *
     * @return is main thread
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static String getType(Object o) {
        return o.getClass().toString();
    }

    public static void log(String message) {
        if (!ENABLE_LOG) {
            return;
        }
        // Offset 1 selects the method that called log rather than log itself.
        String code_line = codeLine(1);
        if (!TextUtils.isEmpty(code_line)) {
            code_line = "[" + code_line.replace(PACKAGE_PREFIX, "") + "] ";
        }
        message = code_line + (message == null ? "(null)" : message);
        String TAG = "POTATO_PLAY_LOG";
        // Logcat truncates long entries, so messages over 4000 characters are split: 9000
        // characters log as chunks of 4000, 4000 and 1000.
        if (message.length() > 4000) {
            for (int i = 0; i < message.length(); i += 4000) {
                int end = Math.min(i + 4000, message.length());
                Log.e(TAG, message.substring(i, end));
            }
        } else {
            Log.e(TAG, message);
        }
    }

    public static void log(int message) {
        log(String.valueOf(message));
    }

    public static void error(String message) {
        // Not gated by ENABLE_LOG, so errors are always written.
        String code_line = codeLine(1);
        if (!TextUtils.isEmpty(code_line)) {
            code_line = "[" + code_line.replace(PACKAGE_PREFIX, "") + "] ";
        }
        message = code_line + (message == null ? "(null)" : message);
        Log.e("POTATO_PLAY_ERROR", message);
    }

    /**
     * Check if LandScape
     *
     * @param activity activity
     */
    public static boolean isLandscape(Activity activity) {
        // Returns false for a missing, destroyed or finishing activity.
        if (!isLive(activity)) {
            return false;
        }
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Get the default used language
     *
     * @param context context
     * @return language
     */
    public static String getLanguage(Context context) {
        Locale locale;
        // From Android N the primary locale is the first entry in the configured list; earlier
        // versions have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

    public static String getLanguageTag(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.toLanguageTag();
    }

    public static Locale getLocale(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    public static String getLangCode(Context context) {
        // Locale.toString gives forms like zh_TW or zh_CN_#Hans, lower-cased here. A script tag
        // wins over the region, so zh_hk_#hans yields zh_hans. Other examples: zh_TW gives
        // zh_hant, zh_CN gives zh_hans, ja_JP gives ja, and anything unlisted, such as fr_FR,
        // gives en.
        String language = getLocale(context).toString().toLowerCase();
        String langCode = "en";
        if (language.startsWith("zh")) {
            if (language.contains("hant")) {
                langCode = "zh_hant";
            } else if (language.contains("hans")) {
                langCode = "zh_hans";
            } else if (language.contains("tw") || language.contains("hk") || language.contains("mo")) {
                langCode = "zh_hant";
            } else {
                langCode = "zh_hans";
            }
        } else if (language.startsWith("ja")) {
            langCode = "ja";
        } else if (language.startsWith("de")) {
            langCode = "de";
        } else if (language.startsWith("pt")) {
            langCode = "pt";
        }
        return langCode.toLowerCase();
    }

    public static String getCountry(Context context) {
        // ISO country of the primary locale; empty when the locale has none.
        return getLocale(context).getCountry();
    }

    public static String md5(String source) {
        // Encodes with the platform default charset (UTF-8 on Android); null input yields an empty
        // string.
        return md5(source != null ? source.getBytes() : null);
    }

    public static String md5(byte[] source) {
        return source == null ? "" : crypt(source, "MD5");
    }

    /**
     * Code line, 0=current line; 1=call this line; 2=call its caller's line, so +1...
     *
     * @param off offset location point
     * @return code class name.class method:line code
     */
    public static String codeLine(int off) {
        // Scans the stack for codeLine's own frame; idx ends one past it, so off 0 selects
        // codeLine's caller. Example: log calls codeLine(1), idx lands on log's frame, and +1
        // picks the method that called log.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int idx = 0;
        for (StackTraceElement each : stack) {
            ++idx;
            if (each.getClassName().equalsIgnoreCase(Util.class.getName()) && each.getMethodName().equalsIgnoreCase("codeLine")) {
                break;
            }
        }
        int found = idx + off;   // Find the corresponding code location
        // If the codeLine frame is not found, the loop leaves idx equal to the stack length, this
        // check fails, and an empty string is returned.
        if (found > 0 && stack.length > found) {
            return stack[found].getClassName() + "." + stack[found].getMethodName() + ":" + stack[found].getLineNumber();
        }
        return "";
    }

    public static int safeInt(String stringValue, int defaultValue) {
        // Null, non-numeric or out-of-int-range strings give defaultValue; for example,
        // safeInt("12a", 5) returns 5.
        int result = defaultValue;
        if (stringValue != null) {
            try {
                result = Integer.parseInt(stringValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the PendingIntent flags.
     *
     * @return flags
     */
    public static int getPendingIntentFlag() {
        int immutableFlag = 0;
        // Android 12 (S) requires every PendingIntent to declare mutability, so FLAG_IMMUTABLE is
        // added from S on; earlier versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            immutableFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag;
    }

    public static String getUTCFormat(String format, Date date) {
        // A null date means the current time.
        if (date == null) {
            date = new Date();
        }
        // The default locale affects localized parts such as month names, while the time zone is
        // fixed to UTC.
        DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    public static void finishAndQuit(Activity activity) {
        activity.finish();
        Handler handler = new Handler(Looper.getMainLooper());
        // The process is killed 800 ms after finish is requested, so the finish can proceed first.
        handler.postDelayed(() -> System.exit(0), 800);
    }

    public static Drawable getAppIcon(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            // Returns null when the package lookup fails, so callers must handle null.
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
            return appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String sha1(byte[] source) {
        return source == null ? "" : crypt(source, "SHA1");
    }

    /**
     * Hex-encodes the digest with two lowercase digits per byte. An unknown algorithm prints the
     * stack trace and yields an empty string.
     */
    public static String crypt(byte[] source, String algorithm) {

        StringBuilder hex = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] digested = digest.digest(source);
            for (byte b : digested) {
                // Masking turns a negative byte such as -1 into 255, so toHexString gives "ff"
                // rather than "ffffffff"; single digits like "a" get the zero pad to "0a".
                int i = b & 0xff;
                String hexByte = Integer.toHexString(i);
                if (hexByte.length() == 1) {
                    hex.append("0");
                }
                hex.append(hexByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex.toString();
    }

    public static boolean isEmpty(Object obj) {
        // Null counts as empty, as do zero-length strings, character sequences and arrays, and
        // empty collections, maps, CompactMaps and sparse arrays; any other object is non-empty.
        return obj == null
                || (obj instanceof String && ((String) obj).length() == 0)
                || (obj instanceof CharSequence && obj.toString().length() == 0)
                || (obj.getClass().isArray() && Array.getLength(obj) == 0)
                || (obj instanceof Collection && ((Collection<?>) obj).isEmpty())
                || (obj instanceof Map && ((Map<?, ?>) obj).isEmpty())
                || (obj instanceof CompactMap && ((CompactMap) obj).isEmpty())
                || (obj instanceof SparseArray && ((SparseArray<?>) obj).size() == 0)
                || (obj instanceof SparseBooleanArray && ((SparseBooleanArray) obj).size() == 0)
                || (obj instanceof SparseIntArray && ((SparseIntArray) obj).size() == 0)
                || (obj instanceof SparseLongArray && ((SparseLongArray) obj).size() == 0)
                || (obj instanceof LongSparseArray && ((LongSparseArray<?>) obj).size() == 0);
    }

    public static String isInMainThread() {
        return isMainThread() ? "yes" : "no";
    }

    public static boolean isEnable(Context context, int valueRes) {
        // Reads a string resource and accepts "yes" or "on" in any case; anything else, including
        // "true", gives false.
        String value = context.getString(valueRes);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        value = value.toLowerCase();
        return value.equals("yes") || value.equals("on");
    }

    public static String base64Encode(String value) {
        // Uses the URL-safe alphabet without padding or line breaks, so "ab" encodes to "YWI";
        // base64Decode uses the same flags to reverse it.
        return new String(Base64.encode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8);
    }

    public static String base64Decode(String value) {
        return new String(Base64.decode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8);
    }

    /**
     * Replaces line breaks with spaces and escapes quotes and backslashes
     *
     * @param value string to be cleared
     * @return cleared string
     */
    public static String safeString(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        // Quotes and the backslash become percent codes, so say "hi" turns into say %22hi%22. The
        // regex \\\\ matches one literal backslash.
        value = value.replaceAll("\n", " ");
        value = value.replaceAll("\"", "%22");
        value = value.replaceAll("'", "%27");
        value = value.replaceAll("\\\\", "%5C");
        return value;
    }

    public static String sortKeyValue(Map<String, String> keyValue) {
        // Keys are sorted in natural String order and every pair is followed by "&", so {b=2, a=1}
        // gives "a=1&b=2&" with a trailing separator; null values print as "null".
        Object[] array = keyValue.keySet().toArray();
        Arrays.sort(array);
        StringBuilder sorted = new StringBuilder();
        for (Object o : array) {
            String key = o.toString();
            String val = keyValue.get(key);
            sorted.append(key).append("=").append(val).append("&");
        }
        return sorted.toString();
    }
}
