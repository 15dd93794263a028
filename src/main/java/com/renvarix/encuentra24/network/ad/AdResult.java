/*
 * Adds the parsed Ad to the success flag and errors kept by ServiceResponse. The ad stays null
 * whenever parsing did not reach the Ad constructor.
 */
package com.renvarix.encuentra24.network.ad;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class AdResult extends ServiceResponse {

    private Ad ad;

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

}
