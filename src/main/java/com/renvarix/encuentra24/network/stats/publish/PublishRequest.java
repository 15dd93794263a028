/*
 * Builds GET requests for retargeting tags. The constructor fixes the service name and method,
 * each prepare call adds a "tag" parameter made of an event prefix and the values it is given,
 * with lists comma-joined, and setAdvertisingId sets the URL from the tags host and a path
 * formatted with that id.
 */
package com.renvarix.encuentra24.network.stats.publish;

import android.text.TextUtils;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.List;

/**
 * A retargeting tag sent to the ad-tech server: one prepare method sets the event, and
 * setAdvertisingId completes the URL with the device's advertising id.
 */
public class PublishRequest extends ApiRequest {

    private static final String TAGS_HOST = "https://tags.adserver.example";

    public PublishRequest() {
        this.setServiceName("GET_RTB_HOUSE");
        this.setMethod("GET");
    }

    public void setAdvertisingId(String advertisingId) {
        // The constructor sets no URL, so a request sent before this call has none.
        this.setUrl(TAGS_HOST + String.format(StaticResources.ServicePath.GET_RTB_HOUSE, advertisingId));
    }

    public void prepareRefresh() {
        this.addParam("tag", "ph_home");
    }

    public void prepareWithKey(String key) {
        this.addParam("tag", "category2_" + key);
    }

    public void prepareWithLabel(String label) {
        this.addParam("tag", "offer_" + label);
    }

    public void preparePayment(double price, String label, List<PayItem> payItems, boolean isVip) {
        // The price is appended with Java's double formatting, so price 10, label "x", items "a"
        // and "b" and isVip give "orderstatus2_10.0_x_a,b_vip".
        this.addParam("tag", "orderstatus2_" + price + "_" + label + "_" + payItemIds(payItems) + "_" + (isVip ? "vip" : "default"));
    }

    public void prepareAdsUpload(List<Ad> ads) {
        List<String> ids = new ArrayList<>();
        for (Ad ad : ads) {
            ids.add(String.valueOf(ad.getId()));
        }
        this.addParam("tag", "listing_" + TextUtils.join(",", ids));
    }

    public void preparePayItemsUpload(List<PayItem> payItems) {
        this.addParam("tag", "basketstatus_" + payItemIds(payItems));
    }

    public void preparePublish() {
        this.addParam("tag", "startorder");
    }

    /**
     * Item ids are comma-joined in list order; an empty list adds nothing after the prefix, as
     * with "basketstatus_" alone.
     */
    private static String payItemIds(List<PayItem> payItems) {
        List<String> ids = new ArrayList<>();
        for (PayItem payItem : payItems) {
            ids.add(payItem.getId());
        }
        return TextUtils.join(",", ids);
    }
}
