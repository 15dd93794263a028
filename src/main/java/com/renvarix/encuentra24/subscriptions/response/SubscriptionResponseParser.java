/*
 * Turns a raw JSON response string into a SubscriptionListResult. With status "ok", each key of
 * the "data" object becomes a UserSubscription built from that key and its nested object, and the
 * result is marked successful. With status "error", the result is marked failed and carries
 * whatever "errors" holds. Null content yields an empty result with success left at its default,
 * and any parsing exception marks the result failed.
 */
package com.renvarix.encuentra24.subscriptions.response;

import com.renvarix.encuentra24.model.UserSubscription;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONObject;

public class SubscriptionResponseParser extends ResponseParser {
    @Override
    public Object parse(String responseContent) {
        return parseSubscriptions(responseContent);
    }

    public SubscriptionListResult parseSubscriptions(String responseContent) {

        SubscriptionListResult subscriptionsResult = new SubscriptionListResult();
        // Null content skips parsing completely and returns an empty result.
        if(responseContent != null) {
            try {
                JSONObject object = new JSONObject(responseContent);
                String status = object.getString("status");
                if(status.equals("ok")) {
                    JSONObject subscriptionsJsonObject = object.getJSONObject("data");
                    Iterator<String> iter = subscriptionsJsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // A data value that is not an object throws here and ends the loop.
                        // Subscriptions added before it stay in the list, but the catch marks the
                        // result failed.
                        JSONObject aSubscription = subscriptionsJsonObject.getJSONObject(key);
                        subscriptionsResult.addSubscription(new UserSubscription(key, aSubscription));
                    }
                    subscriptionsResult.setSuccess(true);
                } else {
                    // A status other than "ok" or "error" leaves success and errors untouched.
                    JSONObject erroObject = new JSONObject(responseContent);
                    String statusError = erroObject.optString("status");
                    if("error".equals(statusError)) {
                        subscriptionsResult.setSuccess(false);
                        Object errors = erroObject.opt("errors");
                        subscriptionsResult.setErrors(errors);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                subscriptionsResult.setSuccess(false);
            }
        }

        return subscriptionsResult;
    }
}
