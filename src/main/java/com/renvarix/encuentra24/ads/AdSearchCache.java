/*
 * Holds the state of an ad search that every caller shares through one eagerly created instance:
 * ads that pass the type filter, per-section ad lists and featured ads, with the query, page and
 * total used for paging. It mirrors AdListCache without extra ads and without a featured-ads
 * getter. Pages are appended with addAds after nextPage. clear empties the collections but leaves
 * query, page and total to be reset through their setters.
 */
package com.renvarix.encuentra24.ads;

import android.util.SparseArray;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class AdSearchCache {

    /**
     * Initialised at class load, so every caller sees the same search state.
     */
    private static final AdSearchCache instance = new AdSearchCache();

    /**
     * Get the singleton instance
     *
     * @return the singleton instance
     */
    public static AdSearchCache getInstance() {
        return instance;
    }


    private List<Ad> ads = new ArrayList<>();
    private SparseArray<List<Ad>> adsBySection = new SparseArray<>();
    private List<Banner> banners = new ArrayList<>();
    private List<Ad> featuredAds = new ArrayList<>();
    private String query;
    private int page;
    private int count;
    private int total;
    private boolean loading;

    private AdSearchCache() {
        // Private constructor
    }

    /**
     * Resets the lists and count only; page, total and query survive a clear.
     */
    public void clear() {
        ads.clear();
        adsBySection.clear();
        banners.clear();
        featuredAds.clear();
        count = 0;
    }

    /**
     * Hands out the live list; callers that modify it change the cached results.
     */
    public List<Ad> getAds() {
        return ads;
    }

    /**
     * Drops any entry whose type is not Ad.TYPE_AD, so a page of four with one other type grows
     * the list by three.
     */
    public void addAds(List<Ad> ads) {
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = ads.get(i);
            if (ad.getType() == Ad.TYPE_AD) {
                this.ads.add(ad);
            }
        }
    }

    /**
     * Appends without the type check that addAds applies.
     */
    public void addAd(Ad ad) {
        this.ads.add(ad);
    }

    public SparseArray<List<Ad>> getAdsBySection() {
        return adsBySection;
    }

    /**
     * Replaces any list already stored under the same section key.
     */
    public void putAdsBySection(int section, List<Ad> ads) {
        adsBySection.put(section, ads);
    }


    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void nextPage() {
        this.page++;
    }

    public boolean isLoading() {
        return loading;
    }

    public void addFeaturedAds(List<Ad> featuredAds) {
        this.featuredAds.addAll(featuredAds);
    }

    /**
     * Size of the filtered ads list only; featured and per-section ads are not counted.
     */
    public int getAdCount() {
        return ads.size();
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

}
