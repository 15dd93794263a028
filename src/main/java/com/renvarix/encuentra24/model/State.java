/*
 * Holds the paging counters of a result list, read once from JSON and never changed; optInt turns
 * a missing or non-numeric key into 0.
 */
package com.renvarix.encuentra24.model;

import org.json.JSONObject;

public class State {
    private final int totalRecords;
    private final int currentPage;
    private final int pageSize;
    private final int totalPages;

    public State(JSONObject o) {
        this.totalRecords = o.optInt("totalRecords");
        this.currentPage = o.optInt("currentPage");
        this.pageSize = o.optInt("pageSize");
        this.totalPages = o.optInt("totalPages");
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
