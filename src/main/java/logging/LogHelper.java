/*
 * Concatenates label and value with no separator, so callers add their own spacing.
 */
package logging;

import com.seldalia.nativesdk.utils.Util;

/**
 * Logs a label and its value as one line through Util.log.
 */
public final class LogHelper {
    public static void log(String label, String value) {
        Util.log(label + value);
    }
}
