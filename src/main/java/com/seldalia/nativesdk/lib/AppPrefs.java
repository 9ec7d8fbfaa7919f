package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Static helpers over one shared-preferences file; the alarm-timer map is stored as a single JSON
 * string under "pp_alarm_timer_map".
 */
public final class AppPrefs {
    public static SharedPreferences prefs;

    /**
     * Writes only when the key was present, so removing an unknown request code costs no write.
     */
    public static void removeAlarmTimer(Context context, String requestCode) {
        LinkedHashMap map = getAlarmTimerMap(context);
        if (map.containsKey(requestCode)) {
            map.remove(requestCode);
            String mapStr = (new Gson()).toJson(map);
            getPrefs(context).edit().putString("pp_alarm_timer_map", mapStr).apply();
        }
    }

    /**
     * Saving an existing request code replaces its value; LinkedHashMap keeps insertion order, so
     * a replaced code keeps its original position.
     */
    public static void saveAlarmTimer(Context activity, String requestCode, int timeLong) {
        LinkedHashMap<String, Integer> map = getAlarmTimerMap(activity);
        map.put(requestCode, timeLong);
        String mapStr = (new Gson()).toJson(map);
        getPrefs(activity).edit().putString("pp_alarm_timer_map", mapStr).apply();
    }

    /**
     * Never returns null: a missing or empty entry, or JSON that parses to null, yields an empty
     * map.
     */
    public static LinkedHashMap<String, Integer> getAlarmTimerMap(Context context) {
        LinkedHashMap map = null;
        String mapStr = getPrefs(context).getString("pp_alarm_timer_map", "");
        if (!TextUtils.isEmpty(mapStr)) {
            Type typeOfT = new TypeToken<LinkedHashMap<String, Integer>>() {}.getType();
            map = new Gson().fromJson(mapStr, typeOfT);
        }

        return (LinkedHashMap)(map == null ? new LinkedHashMap() : map);
    }

    public static void clearAlarmTimerMap(Context activity) {
        SharedPreferences prefs = getPrefs(activity);
        prefs.edit().remove("pp_alarm_timer_map").apply();
    }

    /**
     * Starts at 100 on first use and returns the value before the increment, e.g. the first call
     * returns 100 and stores 101. synchronized keeps two callers in this process from getting the
     * same value.
     */
    public static synchronized int nextCount(Context activity) {
        SharedPreferences manager = getPrefs(activity);
        int value = manager.getInt("PP_COUNTS_KEY", 100);
        manager.edit().putInt("PP_COUNTS_KEY", value + 1).apply();
        return value;
    }

    /**
     * The first context's preferences are cached and reused for every later context; mode 0 is
     * MODE_PRIVATE.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("PP_SHARE_SETTING", 0);
        }

        return prefs;
    }
}
