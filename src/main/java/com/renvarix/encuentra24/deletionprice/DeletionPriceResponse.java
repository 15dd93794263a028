/*
 * Holds the deletion-price result filled by DeletionPriceParser: cost and credits as doubles and a
 * server message, on top of the inherited success flag and errors.
 */
package com.renvarix.encuentra24.deletionprice;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class DeletionPriceResponse extends ServiceResponse {
    /**
     * Cost and credits read as 0 if parsing fails before they are set, and message reads as null.
     */
    private double cost = 0;
    private String message;
    private double credits;

    public DeletionPriceResponse() {
        super();
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getCredits() {
        return credits;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }
}
