/*
 * Builds a POST to the same subscription endpoint used for reading, sending the token and, through
 * setSubscriptions, a JSON array of id and active pairs.
 */
package com.renvarix.encuentra24.api.notifications.update;

import com.renvarix.encuentra24.model.Notification;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsUpdateRequest extends ApiRequest {


    public NotificationsUpdateRequest(String token) {
        setServiceName("POST_NOTIFICATION_SUBS");
        setMethod("POST");
        addParam("token", token);
        setUrl("https://www.listings.example/api.php/v1/user/notificationsubscriptiontype");
        setAuthRequired(false);
    }

    /**
     * A null list adds no parameter, while an empty list sends an empty array. Each item becomes
     * one object with id and active keys, in list order; an item whose put fails is logged and
     * left out.
     */
    public void setSubscriptions(ArrayList<Notification> subscriptions) {
        if (subscriptions!=null){
            JSONArray array = new JSONArray();
            for (Notification notification: subscriptions) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("id", notification.getId());
                    obj.put("active", notification.isActive());
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            addParam("subscriptions", array);
        }
    }
}
