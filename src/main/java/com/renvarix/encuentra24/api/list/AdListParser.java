/*
 * Turns a list response object into an AdListResult whose ads list is a display sequence: regular
 * ads, a label item when Plat+ ads were split out, then banners, Melsadex banners and info cards
 * spliced in at their positions. State, filter fields, sort options, additional records and two
 * string values are read from their own keys. The same ads list object is handed to setAds early
 * and mutated afterwards, so every later insertion shows in the result. A failure outside the
 * per-item catches ends parsing with success not set.
 */
package com.renvarix.encuentra24.api.list;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.FilterField;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdListParser extends ResponseParser {

    @Override
    public Object parseResponse(String responseText) {
        return parse(responseText);
    }

    public AdListResult parse(String responseText) {
        AdListResult res = new AdListResult();

        try {
            List<Ad> ads = new ArrayList<>();
            List<Ad> featuredAds = new ArrayList<>();
            List<Ad> additionalRecords = new ArrayList<>();

            if (responseText != null) {
                JSONObject main = new JSONObject(responseText);

                // A missing key counts as true. A present non-boolean value throws and ends
                // parsing through the outer catch.
                res.setSuperFeatFirst(!main.has("superfeatfirst") || main.getBoolean("superfeatfirst"));

                // ADS
                JSONArray records = main.optJSONArray("records");

                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        // This is outside the per-record try, so a non-object record aborts the
                        // whole parse, while a record whose Ad constructor throws is only skipped.
                        JSONObject recObj = records.getJSONObject(i);

                        try {
                            Ad ad = new Ad(recObj);

                            // Plat+ ads go to featuredAds only when superFeatFirst holds.
                            // Otherwise they stay in ads in their original order.
                            if (ad.isFeaturedPlatPlus() && res.isSuperFeatFirst())
                                featuredAds.add(ad);
                            else
                                ads.add(ad);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    res.setAds(ads);
                    res.setFeaturedAds(featuredAds);
                }


                // DUMMY ITEM FOR PLAT+ LABEL
                if (!res.getFeaturedAds().isEmpty())
                    ads.add(0, new Ad(Ad.TYPE_PLAT_PLUS, ""));


                // STATE
                JSONObject stateObj = main.optJSONObject("state");

                if (stateObj != null) {
                    // Keys missing inside state fall back to page 1 of 1 with 0 records. A missing
                    // state object leaves all three at 0.
                    res.setCurrentPage(stateObj.optInt("currentPage", 1));
                    res.setTotalPages(stateObj.optInt("totalPages", 1));
                    res.setTotalRecords(stateObj.optInt("totalRecords", 0));
                }

                // FILTER
                JSONArray filterArray = main.optJSONArray("filter");

                if (filterArray != null) {
                    for (int i = 0; i < filterArray.length(); i++) {
                        try {
                            FilterField ff = new FilterField(filterArray.getJSONObject(i));
                            // Fields of type 9 are skipped
                            if(ff.getType()!=9) {
                                res.addFilterField(ff);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // SORT
                JSONObject sortObj = main.optJSONObject("sort");

                if (sortObj != null) {
                    // A missing active object leaves activeSort null.
                    JSONObject activeObj = sortObj.optJSONObject("active");
                    if (activeObj != null)
                        res.setActiveSort(new Sort(activeObj));

                    // Entries are added in response order, and a non-object entry throws out of
                    // the whole parse.
                    JSONArray sortArray = sortObj.optJSONArray("fields");
                    if (sortArray != null) {
                        for (int i = 0; i < sortArray.length(); i++) {
                            res.addSortField(new Sort(sortArray.getJSONObject(i)));
                        }
                    }
                }

                // BANNERS
                JSONArray banners = main.optJSONArray("banners");

                // Positions index into the list as it stands, including the Plat+ label at 0 and
                // anything inserted earlier. Banners, then Melsadex, then infocards is therefore the
                // order that decides final slots.
                if (banners != null) {
                    for (int i = 0; i < banners.length(); i++) {
                        JSONObject banObj = banners.getJSONObject(i);

                        // A missing position reads as 0. Within the current size the item is
                        // inserted there, otherwise it is appended. Example: with the label and
                        // four ads (size 5), position 2 lands at index 2, after the label and the
                        // first ad, while position 9 is appended at index 5.
                        if (ads.size() > banObj.optInt("position"))
                            ads.add(banObj.optInt("position"), new Ad(Ad.TYPE_BANNER, banObj.optString("content")));
                        else
                            ads.add(new Ad(Ad.TYPE_BANNER, banObj.optString("content")));
                    }
                    res.setAds(ads);
                }

                // BANNERS MELSADEX
                JSONArray bansMelsadex = main.optJSONArray("banners_melsadex");
                if (bansMelsadex != null) {
                    for (int i = 0; i < bansMelsadex.length(); i++) {
                        JSONObject banObj = bansMelsadex.getJSONObject(i);

                        // Positions are checked against the size after the ordinary banners went
                        // in, so each earlier insertion shifts where these land.
                        if (ads.size() > banObj.optInt("position"))
                            ads.add(banObj.optInt("position"), new Ad(Ad.TYPE_BANNER_MELSADEX, banObj.optString("content")));
                        else
                            ads.add(new Ad(Ad.TYPE_BANNER_MELSADEX, banObj.optString("content")));
                    }
                    res.setAds(ads);
                }

                // INFOCARDS
                JSONArray infoCards = main.optJSONArray("infocards");

                if (infoCards != null) {
                    for (int i = 0; i < infoCards.length(); i++) {
                        JSONObject infocardObj = infoCards.getJSONObject(i);

                        if (ads.size() > infocardObj.optInt("position"))
                            ads.add(infocardObj.optInt("position"), new Ad(Ad.TYPE_INFO_CARD, infocardObj.optString("content")));
                        else
                            ads.add(new Ad(Ad.TYPE_INFO_CARD, infocardObj.optString("content")));
                    }
                    res.setAds(ads);
                }

                // ADDITIONAL
                JSONArray additionalArray = main.optJSONArray("additionalRecords");
                if (additionalArray != null) {
                    for (int x = 0; x < additionalArray.length(); x++) {
                        JSONObject recObj = additionalArray.getJSONObject(x);

                        try {
                            // Additional records bypass the Plat+ split and the label, and a
                            // record that fails construction is skipped.
                            additionalRecords.add(new Ad(recObj));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    res.setAdditionalRecords(additionalRecords);
                }

                // BIURL
                if (main.has("biurl") && main.getString("biurl") != null && !main.getString("biurl").equals("null"))
                    res.setBiurl(main.getString("biurl"));

                if (main.has("banner_interstitial") && main.getString("banner_interstitial") != null && !main.getString("banner_interstitial").equals("null"))
                    res.setBannerInterstitial(main.getString("banner_interstitial"));
            }

            // With null text this stores an empty list and still reports success.
            res.setAds(ads);
            res.setSuccess(true);

        } catch (Exception e) {
            // Success is left unset here. If the failure came before the first setAds, getAds
            // returns null.
            e.printStackTrace();
        }

        return res;
    }
}
