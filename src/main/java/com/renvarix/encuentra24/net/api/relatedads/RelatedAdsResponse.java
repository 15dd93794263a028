/*
 * Keeps the related ads in the order they are added, on top of the status and errors of
 * ServiceResponse.
 */
package com.renvarix.encuentra24.net.api.relatedads;

import com.renvarix.encuentra24.model.RelatedAd;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class RelatedAdsResponse extends ServiceResponse {

    private final List<RelatedAd> relatedAds = new ArrayList<>();

    public void addRelatedAd(RelatedAd relatedAd) {
        relatedAds.add(relatedAd);
    }

    /**
     * Never null; empty when the parse failed.
     */
    public List<RelatedAd> getRelatedAds() {
        // The list itself is returned, so changes by a caller show in this response.
        return relatedAds;
    }
}
