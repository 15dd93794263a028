/*
 * Builds the GET for the ad list and adds the country id at construction. Each other setter adds
 * one query parameter, and applyFilter copies a Filter's category, region and search string along
 * with the shared sort.
 */
package com.renvarix.encuentra24.api.list;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.ads.list.sort.SortHolder;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.ArrayList;

public class AdListRequest extends ApiRequest {

    public AdListRequest() {
        setServiceName("SERVICE_GET_ADS");
        setMethod("GET");
        setUrl("https://www.classifieds.example/api.php/v1/list");

        addCountryId();
    }

    @Override
    public void setCacheEnabled(boolean enabled) {
        super.setCacheEnabled(enabled);
    }

    public void addCountryId() {
        addParam("countryid", StringUtils.valueOf(AppPreferences.getInstance().getCountryId()));
    }

    public void setPage(int page) {
        addParam("page", String.valueOf(page));
    }
    public void setPerPage(int val) { addParam("per_page", String.valueOf(val)); }
    /**
     * Joins the ids with commas in list order, so [3, 7] gives "3,7". A null or empty list still
     * sends ids, as an empty string.
     */
    public void setIds(ArrayList<Long> ids){
        StringBuilder sb = new StringBuilder();;
        if (ids != null) {
            for (Long id : ids) {
                if (sb.length()>0){
                    sb.append(",");
                }
                sb.append(id);
            }
        }
        addParam("ids",sb.toString());
    }

    public void setId(String id){
        addParam("id",id);
    }

    /**
     * Alias of setIds that sends the same ids parameter.
     */
    public void setAdIds(ArrayList<Long> ids) {
        setIds(ids);
    }

    /**
     * The list of the favorites kept on the device (setAdIds), for a visitor without a session.
     */
    public void setFavoritesMode() {
        addParam("favorites", true);
    }

    /**
     * Asks for the Plat+ ads first, as the answer's "superfeatfirst" tells.
     */
    public void setSuperFeatFirst(boolean superFeatFirst) {
        addParam("superfeatfirst", superFeatFirst);
    }

    /**
     * With setId: the whole ad record, as the detail screen shows it.
     */
    public void setDetailed(boolean detailed) {
        addParam("detailed", detailed);
    }

    /**
     * filter must not be null, since it is dereferenced at once. Empty values are left out rather
     * than sent blank.
     */
    public void applyFilter(Filter filter) {
        if (!StringUtils.isEmpty(filter.getCategorySlug()))
            addParam("categoryslug", filter.getCategorySlug());

        if (!StringUtils.isEmpty(filter.getFilterValue("region")))
            addParam("regionslug", filter.getFilterValue("region"));

        // The sort comes from the shared SortHolder, not from the filter, so it reflects whatever
        // sort was last stored there.
        if(SortHolder.getInstance().getSort()!=null){
            if (!StringUtils.isEmpty(SortHolder.getInstance().getSort().getSortBy()))
                addParam("sortBy",SortHolder.getInstance().getSort().getSortBy());
            if (!StringUtils.isEmpty(SortHolder.getInstance().getSort().getSortDir()))
                addParam("sortDir",SortHolder.getInstance().getSort().getSortDir());
        }


        // All other filter values travel together in the search parameter, in the form
        // getFilterValuesString produces.
        String filterValues = filter.getFilterValuesString();

        if (!StringUtils.isEmpty(filterValues))
            addParam("search", filterValues);
    }
}
