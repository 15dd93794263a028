/*
 * Collects the Notification objects parsed from a subscriptions reply.
 */
package com.renvarix.encuentra24.api.notifications;

import com.renvarix.encuentra24.model.Notification;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class NotificationsResponse extends ServiceResponse {

    private final ArrayList<Notification> notifications = new ArrayList<>();

    public NotificationsResponse() {
        super();
    }

    public void addNotification(Notification notification) {
        // Null notifications are dropped, so the list holds only non-null entries;
        // getNotifications returns the live list itself.
        if (notification != null) {
            this.notifications.add(notification);
        }
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }
}
