/*
 * Callback receiving a result code and a JSON object holding the result data.
 */
package com.seldalia.nativesdk.interfaces;

import org.json.JSONObject;

public interface CommonJsonCompleteListener {
    void onComplete(int code, JSONObject data);
}
