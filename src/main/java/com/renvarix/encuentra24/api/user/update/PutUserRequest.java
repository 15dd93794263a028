/*
 * Builds a PUT to the user endpoint from a map of fields. String values are sent as they are, and
 * other values are treated as lists of strings and sent as JSON arrays.
 */
package com.renvarix.encuentra24.api.user.update;

import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class PutUserRequest extends ApiRequest {

    public PutUserRequest(Map<String, Object> params) {
        super();
        setServiceName("SERVICE_PUT_USER");
        setMethod("PUT");
        setUrl("https://www.marketplace.example/api.php/v1/user");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            final String key = entry.getKey();
            Object value = entry.getValue();
            // Only String values take this branch; every other value goes through the list cast
            // below.
            if (value instanceof String) {
                addParam(key, value);
            } else {
                // Any other value is a list of strings, sent as a JSON array
                final ArrayList listValue = (ArrayList) value;
                // A null or empty list leaves its key out of the request. For example,
                // {"city":"x","langs":[]} sends only city, while {"langs":["en","es"]} sends langs
                // as ["en","es"].
                if (listValue != null && !listValue.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (String string : (ArrayList<String>) listValue) {
                        jsonArray.put(string);
                    }
                    addParam(key, jsonArray);
                }
            }
        }
    }

}
