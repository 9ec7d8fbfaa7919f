// Stand-in for the Facebook SDK's LoginManager: login starts the login screen for result
// (REQUEST_CODE 64206, action ACTION_LOGIN, the permissions in the extra "permissions"), and
// the CallbackManager given to registerCallback turns the screen's result into the callback:
// - an extra "error" (String): onError with that message;
// - RESULT_OK with an extra "user_id": onSuccess; the user's access token becomes the current
//   one. Other extras: "token" (the token text), "name", "picture" (the picture URL), "friends"
//   (a JSON array text of Graph users: {"id", "name", "picture": {"data": {"url",
//   "is_silhouette"}}}; none when absent), "expires" (long, ms since the epoch; 60 days from
//   now when absent);
// - anything else (RESULT_CANCELED, no data): onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        // Throws ActivityNotFoundException when nothing answers ACTION_LOGIN; the Facebook SDK
        // starts its own login screen or a browser tab.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the token; the Facebook SDK also clears the current profile and
        // authentication token.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data,
            FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(userId)) {
            AccessToken accessToken;
            try {
                JSONObject me = new JSONObject();
                me.put("id", userId);
                me.put("name", data.getStringExtra("name"));
                String picture = data.getStringExtra("picture");
                if (!TextUtils.isEmpty(picture)) {
                    me.put("picture", new JSONObject().put("data",
                            new JSONObject().put("url", picture)));
                }
                String friends = data.getStringExtra("friends");
                long expires = data.getLongExtra("expires",
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
                accessToken = new AccessToken(data.getStringExtra("token"), userId, expires, me,
                        new JSONArray(friends == null ? "[]" : friends));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return true;
            }
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
