/*
 * Holds the repost cost and an active flag. active starts false, but AdRepostStatusParser sets it
 * to true before inspecting the body.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class AdRepostStatus extends ServiceResponse {

    private double cost = 0;
    private boolean active;

    public void setCost(double cost) {this.cost = cost;}

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
