/*
 * Carries one parsed list page: the ads display list, the Plat+ ads split out, additional records,
 * filter fields, sort options, paging counters and two banner-related strings. AdListParser fills
 * it through the setters and adders while it reads. superFeatFirst is set first because the parser
 * reads it back to route each record.
 */
package com.renvarix.encuentra24.api.list;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Banner;
import com.renvarix.encuentra24.model.FilterField;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class AdListResult extends ServiceResponse {

    // ADS
    private List<Ad> ads;
    /**
     * Starts as an empty list, so the parser's isEmpty check on it cannot hit null even when no
     * records were parsed.
     */
    private List<Ad> featuredAds;
    /**
     * Stays this empty list unless the response carries additionalRecords.
     */
    private List<Ad> additionalRecords;

    // FILTERS
    private final ArrayList<FilterField> filterFields;
    private String searchText;

    // SORT
    private Sort activeSort;
    /**
     * Filled by addSortField in response order and never replaced, being final.
     */
    private final List<Sort> sortFields;

    // PAGINATION
    private int currentPage;
    /**
     * Left at 0 when the response has no state object. The parser supplies 1 only for a key
     * missing inside it.
     */
    private int totalPages;
    private int totalRecords;

    // BANNERS
    private final ArrayList<Banner> banners;
    private final ArrayList<Banner> melsadexBanners;
    private String biurl;
    private String bannerInterstitial;

    // SUPERFEAT
    private boolean superFeatFirst;

    /**
     * ads is the one list not created here, so getAds returns null until setAds runs.
     */
    public AdListResult() {
        filterFields = new ArrayList<>();
        sortFields = new ArrayList<>();

        banners = new ArrayList<>();
        melsadexBanners = new ArrayList<>();

        additionalRecords = new ArrayList<>();
        featuredAds = new ArrayList<>();
    }

    public List<Ad> getAds() {
        return ads;
    }

    /**
     * Keeps the reference it is given, and the parser goes on inserting into that same list after
     * this call.
     */
    public void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    public List<Ad> getFeaturedAds() {
        return featuredAds;
    }

    public void setFeaturedAds(List<Ad> featuredAds) {
        this.featuredAds = featuredAds;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int val) {
        this.totalPages = val;
    }

    // FILTERS
    public ArrayList<FilterField> getFilterFields() {
        return filterFields;
    }

    public void addFilterField(FilterField field) {
        this.filterFields.add(field);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setTotalRecords(int val) {
        totalRecords = val;
    }

    // SORT
    public Sort getActiveSort() {
        return activeSort;
    }

    public void setActiveSort(Sort sort) {
        this.activeSort = sort;
    }

    public List<Sort> getSortFields() {
        return sortFields;
    }

    public void addSortField(Sort sort) {
        this.sortFields.add(sort);
    }

    // ADDITIONAL RECORDS
    public List<Ad> getAdditionalRecords() {
        return additionalRecords;
    }

    public void setAdditionalRecords(List<Ad> val) {
        additionalRecords = val;
    }

    // BIURL
    public String getBiurl() {
        return biurl;
    }

    public void setBiurl(String val) {
        this.biurl = val;
    }

    public String getBannerInterstitial() {
        return bannerInterstitial;
    }


    public void setBannerInterstitial(String banner_interstitial) {
        this.bannerInterstitial = banner_interstitial;
    }

    public boolean isSuperFeatFirst() {
        return superFeatFirst;
    }

    public void setSuperFeatFirst(boolean val) {
        superFeatFirst = val;
    }

    /**
     * Returns the value stored by setCurrentPage, or 0 if it never ran.
     */
    public int getPage() {
        return currentPage;
    }

}
