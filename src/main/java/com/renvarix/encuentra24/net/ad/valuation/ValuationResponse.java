/*
 * A valuation answer: the inspection form fields plus the estimated price, which stays 0.0 until
 * setPrice is called.
 */
package com.renvarix.encuentra24.net.ad.valuation;

import com.renvarix.encuentra24.net.ad.inspection.InspectionResponse;

public class ValuationResponse extends InspectionResponse {

    private double price;

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
