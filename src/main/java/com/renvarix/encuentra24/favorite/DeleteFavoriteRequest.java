/*
 * Builds an unauthenticated DELETE that removes one ad, given by its id as a string, from the
 * favorites.
 */
package com.renvarix.encuentra24.favorite;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class DeleteFavoriteRequest extends ApiRequest {
    public DeleteFavoriteRequest(String adid) {
        this.setServiceName("DELETE_FAVORITE");
        this.setMethod("DELETE");
        this.addParam("adid", adid);
        this.setUrl("https://www.classifieds.example/api.php/v1/ad/favorite");
        this.setAuthRequired(false);
    }
}
