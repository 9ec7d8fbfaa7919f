/*
 * Holds an app version's code, name and update type, read from either a map or a JSON object. The
 * update type uses 2, 1 and 0 for the keywords force, tips and pass.
 */
package app.version;

import java.util.Map;

import org.json.JSONObject;

import app.util.ParamUtils;

/**
 * Version info of the app with its update type.
 */
public final class AppVersionModel {
    public final int code;
    public final String name;
    public final int type;

    /**
     * With the map, a missing code gives 0 and a missing type gives 1.
     */
    public AppVersionModel(Map<String, Object> map) {
        this.code = ParamUtils.getInt(map, "code", 0);
        this.name = ParamUtils.getName(map);
        this.type = ParamUtils.getInt(map, "type", 1);
    }

    public AppVersionModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.code = jsonObject.optInt("code", 0);
            this.name = jsonObject.optString("name", "");
            // the type may come as a keyword or as a number
            String type = jsonObject.optString("type");
            if (type.equalsIgnoreCase("force")) {
                this.type = 2;
            } else if (type.equalsIgnoreCase("tips")) {
                this.type = 1;
            } else if (type.equalsIgnoreCase("pass")) {
                this.type = 0;
            } else {
                // Not a keyword, so the type is read as a number. For example "type": 2 or "2"
                // gives 2, while a missing or non-numeric value gives 1.
                this.type = jsonObject.optInt("type", 1);
            }
        } else {
            // A null object gives type 0, unlike the default of 1 used for missing keys.
            this.code = 0;
            this.name = "";
            this.type = 0;
        }
    }

    @Override
    public final String toString() {
        return "AppVersionModel{" +
                "code=" + code +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}
