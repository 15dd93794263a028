/*
 * Holds the subscriptions parsed from a service response next to the inherited success and error
 * state. The list starts empty, skips null entries, and getSubscriptions returns the live list
 * itself.
 */
package com.renvarix.encuentra24.subscriptions.response;

import com.renvarix.encuentra24.model.UserSubscription;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionListResult extends ServiceResponse {

    private final List<UserSubscription> subscriptions;

    public SubscriptionListResult() {
        super();
        this.subscriptions = new ArrayList<>();
    }

    public void addSubscription(UserSubscription subscription) {
        if(subscription != null) {
            this.subscriptions.add(subscription);
        }
    }

    public List<UserSubscription> getSubscriptions() {
        return subscriptions;
    }

}
