/*
 * Fastjson lookups that fall back instead of failing: getString gives the default for a null
 * object or absent key, and getJSONObject creates an empty child object when it is missing.
 */
package com.obravex.mediasdk.util;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class JSONUtils {

    public static String getString(JSONObject jsonObject, String key, String defaultVal) throws JSONException {
        if (jsonObject == null) {
            return defaultVal;
        }

        return jsonObject.containsKey(key) ? jsonObject.getString(key) : defaultVal;
    }

    public static JSONObject getJSONObject(@NonNull JSONObject jsonRoot, String key) {
        // The new object is put into jsonRoot, so writes to the result show up in the root.
        JSONObject msg = jsonRoot.getJSONObject(key);
        if (msg == null) {
            msg = new JSONObject();
            jsonRoot.put(key, msg);
        }
        return msg;
    }
}
