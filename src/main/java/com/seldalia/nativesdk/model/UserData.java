/*
 * Holds a user's id, name, avatar and type plus a policy-accepted flag, and converts it to and
 * from JSON; also supplies blank and guest placeholders. id, name and avatar are fixed at
 * construction, while type and policy can change later. Only the four string fields go into JSON,
 * so policy is lost in a jsonObject to parseJsonString round trip.
 */
package com.seldalia.nativesdk.model;

import com.seldalia.nativesdk.lib.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    public final static String policyAccept = "1";//同意用户协议，否则拒绝

    public final String id;
    public final String name;
    public String type;
    public final String avatar;
    /**
     * Boxed Boolean that starts false; setPolicy can also set it to null.
     */
    public Boolean policy = false;

    public UserData(String id, String name, String avatar, String type) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
    }

    public static UserData emptyUser() {
        return new UserData("", "", "", "");
    }

    public static UserData guestData() {
        // A guest takes DeviceInfo.deviceId as read at call time as its id, and type "0".
        return new UserData(DeviceInfo.deviceId, "", "", "0");
    }

    /**
     * Returns null when the JSON is malformed or has no "id" key; any other missing key becomes an
     * empty string through optString. Example: {"id":7} gives id "7" with empty name, avatar and
     * type.
     */
    public static UserData parseJsonString(String jsonString) {
        UserData userData = null;
        try {
            JSONObject object = new JSONObject(jsonString);
            if (object.has("id")) {
                userData = new UserData(object.optString("id"),
                        object.optString("name"),
                        object.optString("avatar"),
                        object.optString("type")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userData;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Boolean getPolicy() {
        return policy;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPolicy(Boolean value) {
        policy = value;
    }

    @Override
    public String toString() {
        // The labels here (mid, mName and so on) differ from the JSON keys; jsonObject gives the
        // exchange form.
        return "UserData{" +
                "mid='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mAvatar='" + avatar + '\'' +
                ", mType='" + type + '\'' +
                ", mPolicy=" + policy +
                '}';
    }

    public JSONObject jsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("avatar", avatar);
            object.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
