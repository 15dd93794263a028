/*
 * Parses the user's ad list: the ads in "records", counts per filter in "total", paging in
 * "state", and the optional "filter" and "biurl". Each part is read only when its key is present.
 * An ad that fails to build is skipped. A JSONException anywhere else fails the whole result.
 */
package com.renvarix.encuentra24.api.user.ads;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAdsParser extends ResponseParser {

    @Override
    public Object parse(String response) {
        return this.parseAds(response);
    }

    public UserAdsResult parseAds(String response){
        UserAdsResult result = new UserAdsResult();
        if(response != null){
            try {
                JSONObject json = new JSONObject(response);
                String status = json.optString("status");
                if("error".equals(status)){
                    result.setSuccess(false);
                    result.setErrors(json.opt("errors"));
                }
                else{
                    //parse every ad
                    JSONArray data = json.optJSONArray("records");
                    if (data != null){
                        for(int i = 0; i < data.length(); ++i){
                            // A record that is not an object throws a JSONException here, outside
                            // the per-ad try, and so fails the whole parse.
                            JSONObject obj = data.getJSONObject(i);
                            // Any exception from a single Ad only skips that ad.
                            try {
                                result.addAd(new Ad(obj));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    //parse totals
                    if(json.has("total")){
                        JSONObject totals = json.getJSONObject("total");
                        Iterator<String> keys = totals.keys();
                        while (keys.hasNext()){
                            String key = keys.next();
                            // optInt gives 0 for values that are not numbers, and putTotal drops
                            // totals of 0 or less.
                            int totalInt = totals.optInt(key);
                            result.putTotal(key, totalInt);
                        }
                    }
                    if(json.has("state")) {
                        JSONObject state = json.getJSONObject("state");
                        // If "state" is present, both page numbers are required, and a missing one
                        // throws.
                        result.setCurrentPage(state.getInt("currentPage"));
                        result.setTotalPages(state.getInt("totalPages"));
                    }
                    if(json.has("filter")){
                        result.setFilter(json.getString("filter"));
                    }
                    if(json.has("biurl")) {
                        // The text "null" is treated as absent, so biUrl stays null.
                        if (json.getString("biurl") != null && !json.getString("biurl").equals("null")) {
                            result.setBiUrl(json.getString("biurl"));
                        }
                    }

                    result.setSuccess(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setSuccess(false);
            }
        }

        return result;
    }
}
