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
     * Writes only when the key was present, so removing an unknown event id costs no write.
     */
    public static void removeAlarmTimer(Context context, String eventId) {
        LinkedHashMap map = getAlarmTimerMap(context);
        if (map.containsKey(eventId)) {
            map.remove(eventId);
            String mapStr = (new Gson()).toJson(map);
            getPrefs(context).edit().putString("pp_alarm_timer_map", mapStr).apply();
        }
    }

    /**
     * Saving an existing event id replaces its request code; LinkedHashMap keeps insertion order,
     * so a replaced id keeps its original position.
     */
    public static void saveAlarmTimer(Context context, String eventId, int requestCode) {
        LinkedHashMap<String, Integer> map = getAlarmTimerMap(context);
        map.put(eventId, requestCode);
        String mapStr = (new Gson()).toJson(map);
        getPrefs(context).edit().putString("pp_alarm_timer_map", mapStr).apply();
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

        return map == null ? new LinkedHashMap() : map;
    }

    public static void clearAlarmTimerMap(Context context) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().remove("pp_alarm_timer_map").apply();
    }

    /**
     * Starts at 100 on first use and returns the value before the increment, e.g. the first call
     * returns 100 and stores 101. synchronized keeps two callers in this process from getting the
     * same value.
     */
    public static synchronized int nextCount(Context context) {
        SharedPreferences preferences = getPrefs(context);
        int value = preferences.getInt("PP_COUNTS_KEY", 100);
        preferences.edit().putInt("PP_COUNTS_KEY", value + 1).apply();
        return value;
    }

    /**
     * The first context's preferences are cached and reused for every later context.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("PP_SHARE_SETTING", Context.MODE_PRIVATE);
        }

        return prefs;
    }
}
