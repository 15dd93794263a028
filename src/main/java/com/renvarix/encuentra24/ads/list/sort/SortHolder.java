/*
 * Process-wide single holder for the current Sort. getSort returns null both when no sort is
 * stored and when its sortBy is the literal text "null", and clear drops the stored sort.
 */
package com.renvarix.encuentra24.ads.list.sort;

import com.renvarix.encuentra24.model.Sort;

public class SortHolder {

    private static final SortHolder instance = new SortHolder();

    /**
     * Here we store sort configurations/parameters.
     */
    private Sort sort = null;

    public static SortHolder getInstance() {
        return instance;
    }

    private SortHolder() {
    }

    public Sort getSort() {
        if(sort == null || sort.getSortBy().equals("null")) return null;
        return this.sort;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    public void clear () {
        sort = null;
    }
}
