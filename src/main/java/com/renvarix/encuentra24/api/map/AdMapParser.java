/*
 * Builds an AdMapResult from a response object: each entry of data becomes an AdMap, and the
 * total, count and biurl values are read alongside. Entries whose AdMap constructor throws are
 * skipped, and other failures end parsing with success not set.
 */
package com.renvarix.encuentra24.api.map;

import com.renvarix.encuentra24.model.AdMap;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMapParser extends ResponseParser {

    @Override
    public Object parseResponse(String responseText) {
        return parse(responseText);
    }

    public AdMapResult parse(String responseText){

        AdMapResult res = new AdMapResult();

        try{
            List<AdMap> ads = new ArrayList<>();

            if (responseText != null) {
                JSONObject main = new JSONObject(responseText);

                JSONArray data = main.optJSONArray("data");

                if(data != null){
                    for (int i = 0; i < data.length(); i++) {
                        // A non-object entry throws outside the inner try and ends the parse.
                        JSONObject objEl = data.getJSONObject(i);

                        try {
                            AdMap ad = new AdMap(objEl);
                            ads.add(ad);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    res.setMaps(ads);
                }

                // Defaults to total 1 and count 0 when the keys are missing.
                res.setTotal(main.optInt("total", 1));

                res.setCount(main.optInt("count", 0));


                // BIURL
                if (main.has("biurl") && main.getString("biurl") != null && !main.getString("biurl").equals("null"))
                    res.setBiurl(main.getString("biurl"));

            }

            // Ensures maps is a list before success is set. The list is empty when the text is
            // null or data is absent.
            res.setMaps(ads);
            res.setSuccess(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

}
