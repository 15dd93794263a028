/*
 * Turns the category-menu JSON response into a flat list of key/value pairs stored on a
 * CategoryMenuResult. A JSON object whose "status" is "error" is stored as a failure together with
 * its raw "errors" value. Otherwise each top-level entry becomes one or more pairs, and every
 * parse error fails the result, except for the literal body "[]".
 */
package com.renvarix.encuentra24.api.stat.category;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.Iterator;

import org.json.JSONObject;

public class CategoryMenuParser extends ResponseParser{

    @Override
    public Object parse(String response) {
        return this.parseCategories(response);
    }

    /**
     * A null response returns the empty result without any call to setSuccess.
     */
    public CategoryMenuResult parseCategories(String response){
        CategoryMenuResult result = new CategoryMenuResult();
        if(response != null){
            try {
                JSONObject json = new JSONObject(response);
                if(json.has("status") && json.getString("status").equals("error")){
                    result.setSuccess(false);
                    // The errors are kept as whatever JSON value was sent, with no conversion, so
                    // callers must check its type.
                    result.setErrors(json.opt("errors"));
                }
                else {
                    // Only object and string values produce pairs, and numbers, arrays and
                    // booleans at the top level are skipped.
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        Object obj = json.opt(key);

                        // A nested object becomes a header pair with an empty value, then one pair
                        // per inner entry, so {"cars":{"12":"Sedan"}} gives ("cars","") and
                        // ("12","Sedan").
                        if (obj instanceof JSONObject){
                            //add the first (object) value
                            result.addValue(new PossibleValues(key,""));
                            //get all the sub values
                            Iterator<String> innerKeys = ((JSONObject) obj).keys();
                            while (innerKeys.hasNext()){
                                String innerKey = innerKeys.next();
                                String value = ((JSONObject)obj).optString(innerKey);
                                result.addValue(new PossibleValues(innerKey,value));
                            }
                        }
                        else if (obj instanceof String){
                            String value = (String) obj;
                            // A top-level string stored under an empty key is dropped.
                            if (!key.equals("")){
                                result.addValue(new PossibleValues(key,value));
                            }
                        }


                    }
                    result.setSuccess(true);
                }
            } catch (Exception e) {
                // "[]" is not a JSON object, so the constructor throws, and that body is taken as
                // a successful empty menu.
                if (response.equals("[]")){
                    result.setSuccess(true);
                }
                else{
                    AppLogger.error("Error while parsing Ad Fieldset down:" + e.getMessage());
                    e.printStackTrace();
                    result.setSuccess(false);
                }

            }
        }
        return result;
    }
}
