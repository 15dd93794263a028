/*
 * Builds an authenticated GET request for the category menu, sending the stored country id and the
 * given region code.
 */
package com.renvarix.encuentra24.api.stat.category;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class CategoryMenuRequest extends ApiRequest {

    public CategoryMenuRequest(String regionCode){
        this.setServiceName("STAT_CAT_GET");
        this.setMethod("GET");
        this.setUrl("https://www.classifieds.example/api.php/v1/stat/catmenu");
        this.addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        // The region code is sent as given under the name "regionslug".
        this.addParam("regionslug",regionCode);

        this.setAuthRequired(true);
    }
}
