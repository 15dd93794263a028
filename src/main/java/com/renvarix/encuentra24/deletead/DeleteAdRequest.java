/*
 * Builds a DELETE for one ad by its id. setReason may be called after construction to add a reason
 * parameter.
 */
package com.renvarix.encuentra24.deletead;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeleteAdRequest extends ApiRequest{
    public DeleteAdRequest(Ad ad) {
        this.setServiceName("SERVICE_DELETE_AD");
        this.setMethod("DELETE");
        this.setUrl("https://www.classifieds.example/api.php/v1/ad");
        this.setAuthRequired(false);
        this.addParam("id", String.valueOf(ad.getId()));
    }

    public void setReason(String reason) {
        this.addParam("reason", reason);
    }
}
