/*
 * Builds the POST request that submits a new ad. The constructor fixes the service name, method
 * and URL, disables caching, and adds the current country id from AppPreferences. Each setter then
 * adds further parameters through addParam, and callers choose which ones to call.
 */
package com.renvarix.encuentra24.network.ad.post;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.Base64Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.norvevik.g.maps.model.LatLng;

public class PostAdRequest extends ApiRequest {

    public PostAdRequest() {
        super();

        setServiceName("SERVICE_POST_AD");
        setMethod("POST");
        setUrl("https://www.marketplace.example/api.php/v1/ad");
        setCacheEnabled(false);

        addParam("countryid", String.valueOf( AppPreferences.getInstance().getCountryId()));
    }

    public void setCategory(String slug) {
        addParam("categoryslug", slug);
    }

    /**
     * A null location adds neither lat nor lon.
     */
    public void setLocation(LatLng loc) {
        if (loc != null) {
            addParam("lat", loc.getLatitude());
            addParam("lon", loc.getLongitude());
        }
    }

    public void setRegion(String slug) {
        addParam("regionslug", slug);
    }

    /**
     * Checkbox fields send their selected choices as a JSON array and are skipped when there are
     * none. A hierarchy dropdown prefers a non-empty custom value over its value, and every other
     * field sends getValue. A null list adds nothing.
     */
    public void setFields(ArrayList<AdField> fields) {

        if (fields != null) {

            for (AdField field : fields) {
                if (field.isCheckboxType()) {

                    if (field.getSelectedChoices() != null) {
                        JSONArray array = new JSONArray();
                        for (String str : field.getSelectedChoices()) {
                            array.put(str);
                        }

                        addParam(field.getName(), array);
                    }

                } else {
                    if( field.isDropdownHierarchyType() && ! StringUtils.isEmpty( field.getCustomValue()) ) {
                        addParam(field.getName(), field.getCustomValue());
                    }else {
                        addParam(field.getName(), field.getValue());
                    }
                }
            }
        }
    }

    /**
     * Adds the fields' parameters to those already set, as setFields does.
     */
    public void addFields(ArrayList<AdField> fields) {
        setFields(fields);
    }

    public void setAdPlan( String planid) {
        addParam("adplan", planid);
    }

    /**
     * positionids holds at most two entries: the plan id if present, then the special id if
     * non-empty. For example, plan "p1" with "" gives ["p1"]. specialPositionId must not be null,
     * since isEmpty is called on it.
     */
    public void setPositions( AdPlan adPlan, String specialPositionId) {

        JSONArray arr = new JSONArray();

        if (adPlan != null && !StringUtils.isEmpty(adPlan.getPlan())) {
            arr.put(adPlan.getPlan());
        }

        if (!specialPositionId.isEmpty()) {
            arr.put(specialPositionId);
        }

        addParam("positionids", arr);
    }

    /**
     * setContactTest writes the same "test" key with the string "contact". Which value is sent
     * when both are called depends on how addParam treats a repeated key.
     */
    public void setTest(boolean test) {
        addParam("test", test);
    }

    public void setContactTest() {
        addParam("test", "contact");
    }

    /**
     * Each path is encoded through Base64Utils and sent in list order. images must not be null.
     */
    public void setImages(ArrayList<String> images) {

        // Send with base64 string
        JSONArray jsonArr = new JSONArray();

        for (String image : images) {
            jsonArr.put(Base64Utils.encodeTobase64(image));
        }

        addParam("images", jsonArr);
    }
}
