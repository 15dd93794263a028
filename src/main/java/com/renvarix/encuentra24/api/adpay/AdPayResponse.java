/*
 * Holds the AdPay that AdPayParser built. It stays null when the reply was null or failed to
 * parse.
 */
package com.renvarix.encuentra24.api.adpay;

import com.renvarix.encuentra24.model.AdPay;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class AdPayResponse extends ServiceResponse {

    private AdPay adPay;

    public AdPay getAdPay() {
        return adPay;
    }

    public void setAdPay(AdPay adPay) {
        this.adPay = adPay;
    }
}
