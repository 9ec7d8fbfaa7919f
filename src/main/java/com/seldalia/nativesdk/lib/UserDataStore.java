/*
 * Keeps the open and origin user records and a purchase-count string in static fields, backed by
 * the preferences that AppPrefs caches. loadUserData fills each field from storage only while it
 * is still null, then schedules a SettingsSyncTask on the shared daemon timer. Each save method
 * sets the field first and then writes it under the same key that loadUserData reads, so the next
 * process start restores what was saved.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.content.Context;

import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.util.Timer;

public final class UserDataStore {
    /**
     * Null until it is loaded or saved; getOpenUserId returns an empty string while it is null.
     */
    public static UserData openUserData;
    public static UserData originUserData;
    /**
     * Stored and restored as the raw string, with no parsing.
     */
    public static String purchaseCountData;
    /** One daemon thread runs every scheduled sync. */
    public static final Timer syncTimer = new Timer(true);

    /**
     * Values already in memory are never overwritten from storage. Every call schedules another
     * sync 1.5 s later.
     */
    public static void loadUserData(Context context) {
        if (openUserData == null) {
            String data = AppPrefs.getPrefs(context).getString("open_user_data", null);
            // A missing key leaves the field null, so a later call tries storage again.
            if (data != null) {
                openUserData = UserData.parseJsonString(data);
            }
        }

        if (originUserData == null) {
            String data = AppPrefs.getPrefs(context).getString("origin_user_data", null);
            if (data != null) {
                originUserData = UserData.parseJsonString(data);
            }
        }

        if (purchaseCountData == null) {
            String data = AppPrefs.getPrefs(context).getString("user_purchase_count_data", null);
            if (data != null) {
                purchaseCountData = data;
            }
        }

        syncTimer.schedule(new SettingsSyncTask(), 1500L);
    }

    public static String getOpenUserId() {
        return openUserData == null ? "" : openUserData.getId();
    }

    public static void saveOpenUserData(Activity activity, UserData data) {
        // The field is set before the write, so a null data is already in memory when jsonObject()
        // throws on it; apply() writes asynchronously, but readers in this process see the field
        // at once.
        openUserData = data;
        AppPrefs.getPrefs(activity).edit().putString("open_user_data", openUserData.jsonObject().toString()).apply();
    }

    public static void saveOriginUserData(Activity activity, UserData data) {
        originUserData = data;
        AppPrefs.getPrefs(activity).edit().putString("origin_user_data", originUserData.jsonObject().toString()).apply();
    }

    public static void savePurchaseCountData(Activity activity, String data) {
        purchaseCountData = data;
        AppPrefs.getPrefs(activity).edit().putString("user_purchase_count_data", data).apply();
        Util.log("store finish");
    }
}
