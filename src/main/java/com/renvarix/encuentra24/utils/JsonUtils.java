package com.renvarix.encuentra24.utils;

import com.zenmeren.commons.utils.StringUtils;

import org.json.JSONObject;

public class JsonUtils {

    // Returns the string mapped by key, or an empty string when the value is the text "null"
    public static String getJSONStringCheckingNull(JSONObject obj, String key) {
        String value = obj.optString(key);

        if(!StringUtils.isEmpty(value) && value.equalsIgnoreCase("null")) {
            return "";
        }

        return value;
    }
}
