/*
 * Callback receiving a result code and a raw, untyped map of result data.
 */
package com.seldalia.nativesdk.interfaces;

import java.util.Map;

public interface CommonDictCompleteListener {
    void onComplete(int code, Map data);
}
