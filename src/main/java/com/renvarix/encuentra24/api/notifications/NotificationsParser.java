/*
 * Reads the subscriptions array of a reply into a NotificationsResponse, one Notification per
 * entry, in array order.
 */
package com.renvarix.encuentra24.api.notifications;

import com.renvarix.encuentra24.model.Notification;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsParser extends ResponseParser {

    @Override
    public NotificationsResponse parse(String responseBody) {

        NotificationsResponse response = new NotificationsResponse();

        if (responseBody == null)
            return response;

        try {
            JSONObject responseObject = new JSONObject(responseBody);

            JSONArray subs = responseObject.optJSONArray("subscriptions");
            // Success is set only when the array exists; a reply without subscriptions returns an
            // empty list and leaves the flag as the response was created.
            if (subs != null) {
                for (int i = 0; i < subs.length(); i++) {
                    response.addNotification(new Notification(subs.optJSONObject(i)));
                }

                response.setSuccess(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.setSuccess(false);
        }

        return response;
    }
}
