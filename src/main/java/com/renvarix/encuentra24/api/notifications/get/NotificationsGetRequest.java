/*
 * Builds a GET request for the user's notification subscription types, passing the token as a
 * parameter and marking the request as not needing auth.
 */
package com.renvarix.encuentra24.api.notifications.get;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class NotificationsGetRequest extends ApiRequest {


    public NotificationsGetRequest(String token) {
        setServiceName("GET_NOTIFICATION_SUBS");
        setMethod("GET");
        addParam("token", token);
        setUrl("https://www.listings.example/api.php/v1/user/notificationsubscriptiontype");
        setAuthRequired(false);
    }

}
