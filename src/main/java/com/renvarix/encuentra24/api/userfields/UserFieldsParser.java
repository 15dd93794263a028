/*
 * Parses a JSON array of field objects into a UserFieldsResult, building one UserField per
 * element.
 */
package com.renvarix.encuentra24.api.userfields;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFieldsParser extends ResponseParser{

    @Override
    public Object parse(String data) {
        return parseUserFields(data);
    }

    public ServiceResponse parseUserFields(String data) {
        UserFieldsResult userFieldsResult = new UserFieldsResult();
        if(data!=null) {
            try {
                JSONArray arr = new JSONArray(data);
                // Fields are added in array order, so the list keeps the server's order.
                for(int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    // A malformed field is skipped without failing the whole list
                    try {
                        UserField c = new UserField(item);
                        userFieldsResult.addField(c);
                    }
                    catch (JSONException e) {
                        AppLogger.error(String.format("Field %s skipped: %s", item.toString(), e.getMessage()));
                    }
                }
                // Success is set only after the whole loop, so an empty array [] gives a
                // successful result with no fields.
                userFieldsResult.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing Ad Fieldset down:"+ e.getMessage());
                e.printStackTrace();
                userFieldsResult.setSuccess(false);
            }
        }
        return userFieldsResult;
    }
}
