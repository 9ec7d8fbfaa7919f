/*
 * Connects the app to Firebase Cloud Messaging. The static token field holds the latest FCM
 * registration token and is updated both by fetchToken and by the onNewToken callback. It also
 * subscribes the device to a per-country topic and logs incoming messages without showing them.
 * token is shared across the process and stays null until one of the two paths delivers a value.
 */
package com.seldalia.nativesdk.service;

import android.app.Activity;
import android.text.TextUtils;

import app.util.AppContextHolder;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.nativesdk.utils.Util;

import logging.LogHelper;

import java.util.Locale;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    /**
     * Written from Firebase completion listeners and from the service callback; readers see null
     * before the first token arrives.
     */
    public static String token;

    public interface TokenCallback {
        void onTokenReceived(String token);
    }

    /**
     * Starts two independent asynchronous requests. The installation auth token is only logged;
     * the messaging token is stored and passed to resultCallback. The callback fires only on
     * success with a non-empty token, so callers get no call on failure.
     */
    public static void fetchToken(TokenCallback resultCallback) {
        // true forces a fresh installation token instead of a cached one.
        FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Util.log("Installation auth token received");
                    } else {
                        Util.log("Unable to get Installation auth token");
                    }
                });

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                LogHelper.log("FCM getToken failed, Exception: ",
                        task.getException() != null ? task.getException().toString() : "");
                return;
            }
            String newToken = task.getResult();

            if (!TextUtils.isEmpty(newToken)) {
                token = newToken;
                if (resultCallback != null) {
                    resultCallback.onTokenReceived(token);
                }
                Util.log("FCM token: " + token);
            }
        });
    }

    public static void subscribeCountryTopic(String country) {
        if (TextUtils.isEmpty(country)) {
            return;
        }
        // The topic is "country_" plus the lower-cased code. Locale.ROOT keeps the lowering
        // independent of the device language: "TR" gives country_tr even under a Turkish locale,
        // where "I" would otherwise become a dotless i.
        FirebaseMessaging.getInstance().subscribeToTopic("country_" + country.toLowerCase(Locale.ROOT))
                .addOnCompleteListener(task -> {
                    Util.log("FCM subscribe country topic " + task.isSuccessful());
                });
    }

    @Override
    public void onNewToken(String newToken) {
        // Firebase calls this when the token is created or rotated; no callback runs here, so
        // fetchToken callers are not told of rotations.
        token = newToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Activity activity = AppContextHolder.getActivity();
        // The message id is logged only for debuggable builds while an activity is held; Util.log
        // still checks ENABLE_LOG as well.
        if (activity != null && Util.isDebug(activity)) {
            Util.log("FCM remoteMessage: " + remoteMessage.getMessageId());
        }

        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Util.log("FCM data: " + data);
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // Notification payloads are only logged; nothing is shown to the user here.
            LogHelper.log("FCM notification ", notification.getTitle() + ": " + notification.getBody());
        }
    }
}
