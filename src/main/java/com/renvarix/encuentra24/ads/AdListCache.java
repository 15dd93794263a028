/*
 * Keeps the ad listing state that every caller shares through one eagerly created instance: ads
 * that pass the type filter, per-section ad lists, featured ads and extra ads, with the query,
 * page and total used for paging. Results are appended batch by batch with addAds and nextPage.
 * clear empties the lists but leaves query, page and total as they were, so those are reset
 * through their setters.
 */
package com.renvarix.encuentra24.ads;

import android.util.SparseArray;

import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class AdListCache {

    /**
     * Built when the class loads, so getInstance never returns null and every caller works on the
     * same lists.
     */
    private static final AdListCache instance = new AdListCache();

    /**
     * Get the singleton instance
     *
     * @return the singleton instance
     */
    public static AdListCache getInstance() {
        return instance;
    }


    private List<Ad> ads = new ArrayList<>();
    private SparseArray<List<Ad>> adsBySection = new SparseArray<>();
    private List<Banner> banners = new ArrayList<>();
    private List<Ad> featuredAds = new ArrayList<>();
    private List<Ad> extraAds = new ArrayList<>();
    private String query;
    private int page;
    private int count;
    private int total;
    private boolean loading;

    private AdListCache() {
        // Private constructor
    }

    /**
     * Only the collections and count are reset; page, total and query keep their values.
     */
    public void clear() {
        ads.clear();
        adsBySection.clear();
        banners.clear();
        featuredAds.clear();
        extraAds.clear();
        count = 0;
    }

    /**
     * Returns the live list, not a copy, so changes by callers show up in the cache.
     */
    public List<Ad> getAds() {
        return ads;
    }

    /**
     * Keeps only entries whose type equals Ad.TYPE_AD; a batch of five with two of another type
     * adds three, and an empty batch adds nothing.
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
     * Unlike addAds, appends without checking the type.
     */
    public void addAd(Ad ad) {
        this.ads.add(ad);
    }

    public SparseArray<List<Ad>> getAdsBySection() {
        return adsBySection;
    }

    /**
     * A second put for the same section replaces the earlier list.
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

    public List<Ad> getFeaturedAds() {
        return featuredAds;
    }

    public void addFeaturedAds(List<Ad> featuredAds) {
        this.featuredAds.addAll(featuredAds);
    }

    /**
     * Counts only the filtered ads list, not featured, extra or per-section entries.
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

    public List<Ad> getExtraAds() {
        return extraAds;
    }

    /**
     * Stores the given list itself, so a later clear also empties the list the caller passed in.
     */
    public void setExtraAds(List<Ad> extraAds) {
        this.extraAds = extraAds;
    }
}
