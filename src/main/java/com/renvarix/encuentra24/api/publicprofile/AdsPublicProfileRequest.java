/*
 * Builds a GET against the listing index for one user's ads in the stored country. Unlike the
 * uncached ad requests, this one has caching switched on. Callers set the user, page and page size
 * through the setters.
 */
package com.renvarix.encuentra24.api.publicprofile;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class AdsPublicProfileRequest extends ApiRequest {

    public AdsPublicProfileRequest() {

        super();

        setServiceName("SERVICE_GET_ADS_PUBLIC_PROFILE");
        setMethod("GET");
        setUrl("https://www.encuentra24.com/api.php/v1/list/index");
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));
        setCacheEnabled(true);
    }

    public void setPerPage(int perPage)
    {
        addParam("per_page", String.valueOf(perPage));
    }

    /**
     * This is an alias of setPerPage; both write the per_page parameter.
     */
    public void setResultsPerPage(int perPage)
    {
        setPerPage(perPage);
    }

    public void setUserId(long userId)
    {
        addParam("userid", String.valueOf(userId));
    }

    public void setPage(int page)
    {
        addParam("page", String.valueOf(page));
    }

}
