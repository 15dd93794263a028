/*
 * Process-wide single holder for the current Filter; each getFilter call first runs saveValues on
 * the stored filter, while setFilter simply replaces it.
 */
package com.renvarix.encuentra24.ads.list.filters;

import com.renvarix.encuentra24.model.Filter;

public class FilterHolder {

    private static final FilterHolder instance = new FilterHolder();

    /**
     * Here we store filter configurations.
     */
    private Filter filter;

    public static FilterHolder getInstance() {
        return instance;
    }

    private FilterHolder() {
    }

    public Filter getFilter() {
        if (filter != null) {
            filter.saveValues();
        }
        return this.filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
