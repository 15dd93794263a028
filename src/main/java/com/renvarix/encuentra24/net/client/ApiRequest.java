package com.renvarix.encuentra24.net.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One call to the API: service name (handed back to the listener), HTTP method, URL, parameters
 * and flags. GET and DELETE send the parameters in the query string, the other methods as a JSON
 * object body (toJson).
 */
public class ApiRequest {

    /**
     * Setting: when the system property "api.base.url" (or setBaseUrl) gives a base URL such as
     * http://127.0.0.1:8080, it replaces the scheme and host of every request URL. Unset, the URLs
     * stay as written.
     */
    private static String baseUrl = System.getProperty("api.base.url");

    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private String serviceName;
    private String method = "GET";
    private String url;
    private boolean authRequired;
    private boolean cacheEnabled = true;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * value: a String, number, boolean, JSONArray or JSONObject; a second call with the same key
     * replaces the first.
     */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void setParams(Map<String, Object> params) {
        this.params.putAll(params);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            json.put(param.getKey(), param.getValue() == null ? JSONObject.NULL : param.getValue());
        }
        return json;
    }

    public boolean hasBody() {
        return !"GET".equalsIgnoreCase(method) && !"DELETE".equalsIgnoreCase(method);
    }

    /**
     * The URL to call: the base URL setting applied, and for GET and DELETE the parameters added
     * to the query string.
     */
    public String getRequestUrl() {
        // characters a URI may not hold raw, as in queries built by hand ("k.v|k.v")
        String target = url.replace("|", "%7C").replace(" ", "%20");
        if (baseUrl != null && !baseUrl.isEmpty()) {
            target = target.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", baseUrl.replaceAll("/+$", ""));
        }
        if (hasBody() || params.isEmpty()) {
            return target;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=')
                    .append(param.getValue() == null ? "" : encode(String.valueOf(param.getValue())));
        }
        return target + (target.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
