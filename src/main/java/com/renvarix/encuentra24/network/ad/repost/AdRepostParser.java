/*
 * Parses the repost form for an ad into an AdRepostResult. An "error" status yields failure with
 * the raw errors. Otherwise each entry under "fields" becomes a RepostField, "cost" is read, and
 * the result is marked successful.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.RepostField;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRepostParser extends ResponseParser {

    @Override
    public Object parseResponse(final String response) {
        return parseRepost(response);
    }

    public AdRepostResult parseRepost(final String response) {

        AdRepostResult result = new AdRepostResult();

        if (response != null)
            try {
                JSONObject json = new JSONObject(response);

                // Only an explicit "error" status is a failure here; a body with no status goes
                // down the field path.
                if (json.has("status") && json.getString("status").equals("error")) {
                    // show errors if any
                    final Object object = json.opt("errors");
                    result.setSuccess(false);
                    result.setErrors(object);

                }else {

                    JSONObject fields = json.getJSONObject("fields");
                    Iterator<String> it = fields.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONObject aux = fields.optJSONObject(key);
                        // A JSONException from one field skips and logs only that field, so the
                        // rest still load.
                        try {
                            RepostField repostField = new RepostField(aux, key);
                            result.addField(repostField);
                        } catch (JSONException e) {
                            AppLogger.error(String.format("Field %s skipped: %s", aux.toString(), e.getMessage()));
                        }
                    }
                    // A missing or non-numeric cost, like a missing "fields" object, throws and
                    // fails the whole parse, even though some fields were already added.
                    result.setCost(json.getDouble("cost"));

                    result.setSuccess(true);
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                e.printStackTrace();
                result.setSuccess(false);
            }
        return result;
    }
}
