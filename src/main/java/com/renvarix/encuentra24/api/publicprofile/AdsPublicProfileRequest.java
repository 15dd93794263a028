package com.renvarix.encuentra24.api.publicprofile;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

/**
 * Each request is pinned to the country id in AppPreferences when it is built. per_page, userid
 * and page are sent only if their setters are called.
 */
public class AdsPublicProfileRequest extends ApiRequest {

    public AdsPublicProfileRequest() {

        super();

        setServiceName("SERVICE_GET_ADS_PUBLIC_PROFILE");
        setHttpMethod("GET");
        setUrl("https://www.encuentra24.com/api.php/v1/list/index");
        addParameter("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        setCacheEnabled(true);
    }

    public void setPerPage(int perPage)
    {
        addParameter("per_page", String.valueOf(perPage));
    }

    public void setUserId(long userId)
    {
        addParameter("userid", String.valueOf(userId));
    }

    public void setPage(int page)
    {
        addParameter("page", String.valueOf(page));
    }

}
