// Stand-in for the Facebook SDK's GraphRequest: the me and my-friends requests, answered on the
// main looper from what the access token's login brought (AccessToken). The "fields" parameter
// keeps only the listed fields of the me object; a request without a token fails.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken,
            GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main looper from the token's stored data, with no network call; the Facebook
     * SDK queries the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        if (accessToken == null) {
            FacebookException error = new FacebookException("An active access token is required");
            if (objectCallback != null) {
                objectCallback.onCompleted(null, new GraphResponse(null, error));
            } else {
                arrayCallback.onCompleted(null, new GraphResponse(null, error));
            }
        } else if (objectCallback != null) {
            JSONObject me = accessToken.me;
            String fields = parameters.getString("fields");
            if (fields != null) {
                try {
                    // Keeps only top-level keys that match exactly, so "id, name" drops name; the
                    // Graph API parses its own field syntax.
                    me = new JSONObject(me, fields.split(","));
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
            }
            objectCallback.onCompleted(me, new GraphResponse(me, null));
        } else {
            JSONArray friends = accessToken.friends;
            arrayCallback.onCompleted(friends, new GraphResponse(friends, null));
        }
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
