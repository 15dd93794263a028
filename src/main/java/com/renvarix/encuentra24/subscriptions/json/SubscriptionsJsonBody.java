/*
 * Collects one parameter per subscription type through the inherited addParam and, when
 * serialized, wraps what the base class produces in an object under the single key
 * "subscriptions".
 */
package com.renvarix.encuentra24.subscriptions.json;

import com.renvarix.encuentra24.net.client.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsJsonBody extends ApiRequest {

    /**
     * email: the subscribed address, a JSONArray of addresses, or "" for none.
     */
    public void addSubscription(String type, Object email) {
        addParam(type, email);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("subscriptions", super.toJson());
        return result;
    }
}
