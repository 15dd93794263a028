/*
 * Builds an unauthenticated POST that adds one ad, given by its id as a string, to the favorites.
 */
package com.renvarix.encuentra24.favorite;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PostFavoriteRequest extends ApiRequest {
    public PostFavoriteRequest(String adid) {
        this.setServiceName("POST_FAVORITE");
        this.setMethod("POST");
        this.addParam("adid", adid);
        this.setUrl("https://www.classifieds.example/api.php/v1/ad/favorite");
        this.setAuthRequired(false);
    }
}
