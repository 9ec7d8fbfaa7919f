/*
 * Finds the current process name from three sources, tried in order. First is
 * Application.getProcessName on API 28 and later, then the hidden
 * ActivityThread.currentProcessName through reflection, then a pid match against the
 * ActivityManager's running-process list. The first non-empty result is kept in a static field, so
 * later calls return at once. An empty cached value means nothing has been found yet, and every
 * source is tried again on the next call.
 */
package app.system;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

public final class ProcessNameUtils {
    public static String cachedProcessName = "";
    public static List<ActivityManager.RunningAppProcessInfo> runningProcesses;

    public static String getProcessName(Context context) {
        // Emptiness is the cache test, so an empty name is never treated as a cached answer.
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cachedProcessName = Application.getProcessName();
            if (!TextUtils.isEmpty(cachedProcessName)) {
                return cachedProcessName;
            }
        }

        // Fall back to the hidden ActivityThread API
        String processName = "";
        try {
            Class<?> activityThreadClazz = Class.forName(
                    "android.app.ActivityThread", false,
                    Application.class.getClassLoader());
            Method declaredMethod = activityThreadClazz.getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            Object name = declaredMethod.invoke(null);
            if (name instanceof String) {
                processName = (String) name;
            }
        } catch (Throwable t) {
            // A reflection failure is logged and leaves the name empty, so the pid search below
            // still runs.
            t.printStackTrace();
        }

        cachedProcessName = processName;
        if (!processName.isEmpty()) {
            return processName;
        }

        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return cachedProcessName;
        }

        // The running-process list is fetched once and reused across calls, so a later call
        // matches against the earlier snapshot.
        if (runningProcesses == null) {
            runningProcesses = am.getRunningAppProcesses();
        }

        if (runningProcesses == null) {
            return cachedProcessName;
        }

        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            if (info.pid == pid) {
                cachedProcessName = info.processName;
                return cachedProcessName;
            }
        }

        return cachedProcessName;
    }
}
