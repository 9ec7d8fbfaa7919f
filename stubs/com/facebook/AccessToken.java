// Stand-in for the Facebook SDK's AccessToken: the token of the logged-in user, kept in memory as
// the current one until logout. The stand-in token also carries what the Graph API answers for its
// user (the me object and the friends list; see LoginManager and GraphRequest).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final long expires;
    final JSONObject me;
    final JSONArray friends;

    /**
     * expires is in milliseconds since the epoch; me is the user's Graph object (id, name,
     * picture) and friends their Graph friends list.
     */
    public AccessToken(String token, String userId, long expires, JSONObject me, JSONArray friends) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.me = me;
        this.friends = friends;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Kept only in memory here; the Facebook SDK also caches the current token in storage and
     * broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
