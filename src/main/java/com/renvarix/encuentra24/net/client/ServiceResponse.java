/*
 * Carries a call's outcome: the parser sets success and the raw errors or a message,
 * CachedCallService stamps the request id and service name, and getErrors turns the raw errors
 * into a field-to-message map on each call.
 */
package com.renvarix.encuentra24.net.client;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Parsed answer of a call: success, the server's errors, and which request it answers.
 */
public class ServiceResponse {

    /**
     * Defaults to false, so a parser that never sets it reports failure.
     */
    private boolean success;
    private Object errors;
    private String errorMessage;
    private UUID requestId;
    private String serviceName;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The "errors" value of the body: an object {field: message}, an array of messages or a message.
     */
    public void setErrors(Object errors) {
        this.errors = errors;
    }

    /**
     * The errors by field; messages of an array are keyed by their index. Null when there are none.
     */
    public HashMap<String, String> getErrors() {
        Object value = errors;
        try {
            // A String holding JSON text is parsed first; other values that are not JSON types are
            // read through their toString text.
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                value = new JSONObject((String) value);
            } else if (value instanceof String && ((String) value).trim().startsWith("[")) {
                value = new JSONArray((String) value);
            } else if (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)
                    && !(value instanceof String) && !JSONObject.NULL.equals(value)) {
                value = new JSONObject(value.toString());
            }
        } catch (Exception e) {
            // Unparseable text becomes one message: errors of 5 end up as 0 → 5.
            value = errors.toString();
        }
        HashMap<String, String> map = new HashMap<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object message = object.opt(key);
                // A field with several messages keeps the first: {"email": ["Taken", "Too long"]}
                // gives email → Taken; an empty array gives the empty string.
                map.put(key, message instanceof JSONArray ? ((JSONArray) message).optString(0) : String.valueOf(message));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // ["A", "B"] gives 0 → A and 1 → B.
                map.put(String.valueOf(i), array.optString(i));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            map.put("0", (String) value);
        }
        // Null rather than empty, including for JSONObject.NULL or an empty string, so callers
        // must check.
        return map.isEmpty() ? null : map;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The message set by the parser, else the first of the server's errors, else null.
     */
    public String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }
        HashMap<String, String> map = getErrors();
        if (map == null) {
            return null;
        }
        // Array and plain-string errors put their first message at 0; for an object without that
        // key, HashMap order is unspecified, so which field's message is returned is arbitrary.
        return map.containsKey("0") ? map.get("0") : map.values().iterator().next();
    }

    public String getErrorMessageOr(String fallback) {
        String message = getErrorMessage();
        // An empty message also yields the fallback.
        return message == null || message.isEmpty() ? fallback : message;
    }

    public String getMessage() {
        return getErrorMessage();
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
