/*
 * Turns the related-ads answer into a RelatedAdsResponse, one RelatedAd built from each object of
 * the top-level array.
 */
package com.renvarix.encuentra24.net.api.relatedads;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.RelatedAd;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;

public class RelatedAdsParser extends ResponseParser {

    /**
     * Expects a top-level JSON array of related ads.
     */
    public RelatedAdsResponse parse(String response) {
        RelatedAdsResponse result = new RelatedAdsResponse();

        // A null body leaves success false and the list empty.
        if (response != null) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not an object, or that RelatedAd rejects, ends the loop
                    // with success false; ads added before it stay in the list.
                    result.addRelatedAd(new RelatedAd(array.getJSONObject(i)));
                }
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing related ads:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
