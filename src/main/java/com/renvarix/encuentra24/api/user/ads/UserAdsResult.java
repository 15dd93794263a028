/*
 * Holds the parsed ad list, per-filter totals, paging state, the active filter and an optional
 * URL, all filled in by UserAdsParser.
 */
package com.renvarix.encuentra24.api.user.ads;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class UserAdsResult extends ServiceResponse {
    /**
     * Unlike the other results, addAd has no null check.
     */
    private final ArrayList<Ad> ads = new ArrayList<Ad>();
    /**
     * Only positive totals are stored here, keyed by filter name.
     */
    private final HashMap<String, Integer> totals = new HashMap<String, Integer>();
    /**
     * Both page fields stay 0 when the response had no "state".
     */
    private int totalPages;
    private int currentPage;
    private String filter;
    private String biUrl;

    public void addAd(Ad ad){
        ads.add(ad);
    }

    public ArrayList<Ad> getAds(){
        return ads;
    }

    /**
     * For example, putTotal("active", 0) stores nothing, and getTotal("active") still returns 0.
     */
    public void putTotal(String filter, int total){
        if (total > 0){
            totals.put(filter, total);
        }
    }

    public String getFilter(){
        return filter;
    }

    public void setFilter(String filter){
        this.filter = filter;
    }

    /**
     * An unknown or dropped filter gives 0, so callers cannot tell a missing total from an empty
     * one.
     */
    public int getTotal(String filter){
        if(totals.containsKey(filter)){
            return totals.get(filter);
        }
        else{
            return 0;
        }
    }

    public void setCurrentPage(int page){
        this.currentPage = page;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public int getTotalPages(){
        return totalPages;
    }

    public void setTotalPages(int totalPages){
        this.totalPages = totalPages;
    }

    public String getBiUrl(){
        return biUrl;
    }

    public void setBiUrl(String url){
        this.biUrl = url;
    }
}
