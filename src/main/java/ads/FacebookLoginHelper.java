/*
 * Signs a user in through the Facebook SDK and turns Graph API replies into the app's own profile
 * and friend data. login either reuses a still-valid current token or opens the SDK login screen
 * with a permission list partly switched by resource flags. Both paths end in fetchProfile, whose
 * asynchronous reply parseProfile converts and hands to the stored ProfileCallback. fetchFriends
 * reads the accessToken field that login sets, so it needs a prior login to have a token. One
 * shared helper is held weakly by getInstance.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookLoginHelper {

    public final Activity activity;
    public CallbackManager callbackManager;
    public AccessToken accessToken;
    /**
     * Receives every login outcome: 0 with user data, -1 on cancel, -2 on SDK error, -3 when the
     * profile reply has no object; each login call replaces it.
     */
    public ProfileCallback callback;

    public static WeakReference<FacebookLoginHelper> instance;

    /** Keeps the helper whose login screen is up until its result comes back through getInstance. */
    private static FacebookLoginHelper loginInProgress;

    public FacebookLoginHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reuses the helper while something else still holds it strongly; once it is collected, a new
     * one is built. The activity argument is ignored whenever a live helper is returned, so that
     * helper keeps its first activity.
     */
    public static synchronized FacebookLoginHelper getInstance(Activity activity) {
        FacebookLoginHelper result = null;
        if (instance != null) {
            result = instance.get();
        }
        if (result == null) {
            result = new FacebookLoginHelper(activity);
            instance = new WeakReference<>(result);
        }
        return result;
    }

    private void parseProfile(JSONObject profile, GraphResponse response) {
        if (profile != null) {
            String name = profile.optString("name");
            String id = profile.optString("id");
            String avatarUrl = "";
            JSONObject picture = profile.optJSONObject("picture");
            if (picture != null) {
                JSONObject data = picture.optJSONObject("data");
                if (data != null) {
                    avatarUrl = data.optString("url");
                }
            }
            // When the reply carries no picture URL, the avatar falls back to the Graph picture
            // endpoint for the user's id, e.g. id 42 gives the large-picture URL with 42 in its
            // path.
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarUrl =
                        String.format("https://graph.facebook.com/v12.0/%s/picture?type=large", id);
            }
            UserData userData = new UserData(id, name, avatarUrl, "3");
            if (callback != null) {
                callback.onComplete(0, userData);
            }
        } else {
            if (callback != null) {
                callback.onComplete(-3, null);
            }
        }
    }

    public final void fetchProfile(AccessToken accessToken) {
        // The Graph call runs asynchronously and its reply goes to parseProfile, which reports
        // through the callback stored by login.
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, this::parseProfile);

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,gender,picture,email");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    /**
     * Each friend becomes an object with id, name and the same URL under both avatar and photo.
     * The callback is invoked once per request even when the reply has no list, in which case it
     * gets an empty array.
     */
    public final void fetchFriends(FriendsCallback friendsCallback) {
        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken,
                (friends, response) -> {
                    JSONArray users = new JSONArray();
                    if (friends != null) {
                        try {
                            for (int i = 0; i < friends.length(); i++) {
                                JSONObject friend = friends.getJSONObject(i);
                                String id = friend.optString("id");
                                JSONObject user = new JSONObject();
                                user.put("id", id);
                                user.put("name", Util.safeString(friend.optString("name")));
                                String avatarUrl = String.format(
                                        "https://graph.facebook.com/v12.0/%s/picture?type=large",
                                        id);
                                String finalUrl = avatarUrl;
                                JSONObject picture = friend.optJSONObject("picture");
                                if (picture != null) {
                                    JSONObject pictureObj = picture.optJSONObject("data");
                                    if (pictureObj != null) {
                                        // The real picture replaces the default Graph URL only
                                        // when it is not the generic silhouette and its URL is
                                        // non-empty.
                                        boolean silhouette =
                                                pictureObj.optBoolean("is_silhouette");
                                        String pictureUrl = pictureObj.optString("url");
                                        if (!silhouette && !TextUtils.isEmpty(pictureUrl)) {
                                            finalUrl = pictureUrl;
                                        }
                                    }
                                }
                                user.put("avatar", finalUrl);
                                user.put("photo", finalUrl);
                                users.put(user);
                            }
                        } catch (JSONException e) {
                            Util.log("friends Exception: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                    if (response != null) {
                        Util.log("friends response: " + response);
                    }
                    friendsCallback.onFriendsLoaded(users);
                });

        request.executeAsync();
    }

    public final void login(ProfileCallback profileCallback) {
        this.callback = profileCallback;
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A present, unexpired token skips the login screen and goes straight to the profile
        // request.
        boolean isLoggedIn = (token != null) && !token.isExpired();
        if (isLoggedIn) {
            accessToken = token;
            fetchProfile(token);
        } else {
            // A fresh callback manager is created for each screen login, and the SDK callback is
            // registered on it before the screen opens, so the result has somewhere to land.
            callbackManager = CallbackManager.Factory.create();
            loginInProgress = this;
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Stores the new token so fetchFriends can use it later.
                            accessToken = loginResult.getAccessToken();
                            fetchProfile(accessToken);
                        }

                        @Override
                        public void onCancel() {
                            Util.log("Facebook Login cancel");
                            if (callback != null) {
                                callback.onComplete(-1, null);
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Util.log("Facebook Login error: " + e.getLocalizedMessage());
                            if (callback != null) {
                                callback.onComplete(-2, null);
                            }
                        }
                    });
            // public_profile and email are always requested; the friend list and gaming picture
            // permissions are added only when their resource flags are enabled.
            ArrayList<String> permissions = new ArrayList<>(Arrays.asList("public_profile", "email"));
            if (Util.isEnable(activity, R.string.pp_fb_user_friends_enable)) {
                permissions.add("user_friends");
            }
            if (Util.isEnable(activity, R.string.pp_fb_game_picture_enable)) {
                permissions.add("gaming_user_picture");
            }
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }
    }


    public interface ProfileCallback {
        void onComplete(int code, UserData user);
    }

    public interface FriendsCallback {
        void onFriendsLoaded(JSONArray friends);
    }

}
