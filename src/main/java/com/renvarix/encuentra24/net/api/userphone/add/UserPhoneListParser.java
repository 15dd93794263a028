/*
 * Parses the phone-list reply into a UserPhoneListResponse: an "error" status copies the errors,
 * otherwise each entry of data.phones becomes a UserPhone and data.maxcount becomes the limit.
 */
package com.renvarix.encuentra24.net.api.userphone.add;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPhoneListParser extends ResponseParser {
    @Override
    public Object parse(String response) {
        return parseUserPhoneList(response);
    }

    public UserPhoneListResponse parseUserPhoneList(String response) {
        UserPhoneListResponse resp = new UserPhoneListResponse();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                String status = json.optString("status");
                if ("error".equals(status)) {
                    resp.setSuccess(false);
                    resp.setErrors(json.opt("errors"));
                } else {
                    JSONObject responseEntityJsonObject = json.getJSONObject("data");
                    JSONArray phones = responseEntityJsonObject.getJSONArray("phones");

                    for (int i = 0; i < phones.length(); i++) {
                        // This getJSONObject call sits outside the inner try, so an entry that is
                        // not an object aborts the whole parse through the outer catch.
                        JSONObject upjsonobject = phones.getJSONObject(i);
                        // Each phone is built in its own try, so one entry the UserPhone
                        // constructor rejects with a JSONException is logged and skipped while the
                        // remaining entries are still added.
                        try {
                            UserPhone phone = new UserPhone(upjsonobject);
                            resp.addPhone(phone);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppLogger.error(e.getMessage());
                        }
                    }
                    // maxcount is read as a string and converted, so "3" gives 3; a non-numeric
                    // value throws NumberFormatException, the outer catch sets success false, and
                    // the phones already added stay in the response.
                    resp.setMaxCount(Integer.valueOf(responseEntityJsonObject.getString("maxcount")));
                    resp.setSuccess(true);
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing UserPhoneList Option:" + e.getMessage());
                e.printStackTrace();
                resp.setSuccess(false);
            }
        }
        return resp;
    }
}
