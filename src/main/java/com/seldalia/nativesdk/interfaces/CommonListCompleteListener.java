/*
 * Callback receiving a result code and a JSON array holding the result data.
 */
package com.seldalia.nativesdk.interfaces;

import org.json.JSONArray;

public interface CommonListCompleteListener {
    void onComplete(int code, JSONArray data);
}
