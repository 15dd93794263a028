/*
 * Holds the state of an ad search: a category slug, a fieldset, map and favorite flags, filter
 * field definitions, a key-to-value map of filter parameters, filter names, search filters and a
 * sort order. The free-text search and the user coordinates are just entries in the value map
 * under keyword, dlat and dlng. getFilterValuesString flattens that map into a key.value|key.value
 * string, and saveValues moves a category entry out of the map into the slug. A Filter can be
 * copied by the copy constructor, by clone or by parceling, and each of these shares data
 * differently.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Filter implements Parcelable, Serializable, Cloneable {
    private String categorySlug;
    private String fieldset;
    private boolean hasMap;
    private boolean favoriteMode;
    private ArrayList<FilterField> filterFields;
    private HashMap<String, String> filterValue;
    private ArrayList<String> filterNames;
    private ArrayList<SearchFilter> searchFiltersList;
    private Sort mSorting;

    /**
     * Only the value map is created; the slug, lists and sort stay null, so isRealEstate, isCars
     * and isJobs need a slug to be set first.
     */
    public Filter() {
        this.filterValue = new HashMap<>();
    }

    /**
     * Creates new lists and a new map and copies entries into them, so adding or removing entries
     * in the copy leaves the source alone; the elements and the Sort object themselves are shared.
     * Null collections in the source become empty ones here.
     */
    public Filter(Filter filter) {
        this.categorySlug = filter.getCategorySlug();
        this.fieldset = filter.getFieldset();
        this.hasMap = filter.isHasMap();
        this.favoriteMode = filter.isFavoriteMode();
        this.filterFields = new ArrayList<>();
        this.mSorting = filter.getSorting();
        if (filter.getFilterFields() != null) {
            this.filterFields.addAll(filter.getFilterFields());
        }
        this.filterValue = new HashMap<>();
        if (filter.getFilterValues() != null) {
            this.filterValue.putAll(filter.getFilterValues());
        }
        this.filterNames = new ArrayList<>();
        if (filter.getFilterNames() != null) {
            this.filterNames.addAll(filter.getFilterNames());
        }
        this.searchFiltersList = new ArrayList<>();
        if (filter.getSearchFiltersList() != null) {
            this.searchFiltersList.addAll(filter.getSearchFiltersList());
        }
    }

    private ArrayList<String> getFilterNames() {
        return filterNames;
    }

    public void setFilterNames(ArrayList<String> filterNames) {
        this.filterNames = filterNames;
    }

    public ArrayList<SearchFilter> getSearchFiltersList() {
        return searchFiltersList;
    }

    public void setSearchFiltersList(ArrayList<SearchFilter> searchFiltersList) {
        this.searchFiltersList = searchFiltersList;
    }

    /**
     * Stores the coordinates as text from String.valueOf, e.g. 9.5 becomes "9.5".
     */
    public void setUserCoordinates(double lat, double lng) {
        this.putFilterValue("dlat", String.valueOf(lat));
        this.putFilterValue("dlng", String.valueOf(lng));
    }

    public void removeUserCoordinates() {
        this.removeFilterValue("dlat");
        this.removeFilterValue("dlng");
    }

    public String getCategorySlug() {
        return categorySlug;
    }

    public void setCategorySlug(String categorySlug) {
        this.categorySlug = categorySlug;
    }

    public boolean isHasMap() {
        return hasMap;
    }

    public void setHasMap(boolean hasMap) {
        this.hasMap = hasMap;
    }

    public String getSearch() {
        return this.getFilterValue("keyword");
    }

    public void setSearch(String keyword) {
        this.putFilterValue("keyword", keyword);
    }

    private String getFieldset() {
        return fieldset;
    }

    public void setFieldset(String fieldset) {
        this.fieldset = fieldset;
    }

    private ArrayList<FilterField> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(ArrayList<FilterField> filterFields) {
        this.filterFields = filterFields;
    }

    private void putFilterValue(String key, String value) {
        this.filterValue.put(key, value);
    }

    private void removeFilterValue(String key) {
        this.filterValue.remove(key);
    }

    /**
     * Returns null both when the key is absent and when it maps to null.
     */
    public String getFilterValue(String key) {
        if (this.filterValue.containsKey(key))
            return this.filterValue.get(key);
        else
            return null;
    }

    public boolean isFavoriteMode() {
        return favoriteMode;
    }

    public void setFavoriteMode(boolean favoriteMode) {
        this.favoriteMode = favoriteMode;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter this filter.
     */
    public HashMap<String, String> getFilterValues() {
        if (this.filterValue != null) {
            return this.filterValue;
        } else {
            return null;
        }
    }

    public void setFilterValue(HashMap<String, String> filterValue) {
        this.filterValue = filterValue;
    }

    /**
     * Joins entries in HashMap iteration order, which is not fixed, skipping region, values
     * StringUtils.isEmpty reports as empty, and f_currency unless f_price or f_rent is also
     * present. Example: {keyword=casa, region=x, f_currency=usd} gives "keyword.casa"; adding
     * f_price=100 also brings in f_currency.usd and f_price.100, in some order.
     */
    public String getFilterValuesString() {
        StringBuilder builder = new StringBuilder();
        if (this.filterValue != null) {
            for (String key : this.filterValue.keySet()) {
                String value = filterValue.get(key);

                if ("f_currency".equals(key) && !this.filterValue.containsKey("f_price") && !this.filterValue.containsKey("f_rent"))
                    continue;

                if ("region".equals(key))
                    continue;

                if (StringUtils.isEmpty(value))
                    continue;

                if (builder.length() > 0)
                    builder.append("|");

                builder.append(key);
                builder.append(".");
                builder.append(value);
            }
        }

        return builder.toString();
    }

    /**
     * Moves a category value from the map into categorySlug and drops it from the map, so it no
     * longer appears in getFilterValuesString; without a category key nothing changes.
     */
    public void saveValues() {

        if (this.filterValue.containsKey("category")) {
            this.categorySlug = this.filterValue.get("category");
            this.filterValue.remove("category");
        }
    }

    /**
     * Substring checks against both slug spellings, so any slug containing either text matches; a
     * null slug throws NullPointerException.
     */
    public boolean isRealEstate() {
        return this.categorySlug.contains("bienes-raices") || this.categorySlug.contains("real-estate");
    }

    public boolean isCars() {
        return this.categorySlug.contains("autos") || this.categorySlug.contains("cars-auto-trucks");
    }

    public boolean isJobs() {
        return this.categorySlug.contains("empleos") || this.categorySlug.contains("jobs-work-employ");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match Filter(Parcel). The value map goes through Java serialization, and
     * the search filters use writeList, which are read back with SearchFilter's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.categorySlug);
        dest.writeString(this.fieldset);
        dest.writeByte(this.hasMap ? (byte) 1 : (byte) 0);
        dest.writeByte(this.favoriteMode ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.filterFields);
        dest.writeSerializable(this.filterValue);
        dest.writeStringList(this.filterNames);
        dest.writeList(this.searchFiltersList);
        dest.writeParcelable(this.mSorting, flags);
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    /**
     * A null filterFields or filterNames written out comes back null, while searchFiltersList
     * always comes back as a list, empty if none were written.
     */
    private Filter(Parcel in) {
        this.categorySlug = in.readString();
        this.fieldset = in.readString();
        this.hasMap = in.readByte() != 0;
        this.favoriteMode = in.readByte() != 0;
        this.filterFields = in.createTypedArrayList(FilterField.CREATOR);
        this.filterValue = (HashMap<String, String>) in.readSerializable();
        this.filterNames = in.createStringArrayList();
        this.searchFiltersList = new ArrayList<SearchFilter>();
        in.readList(this.searchFiltersList, SearchFilter.class.getClassLoader());
        this.mSorting = in.readParcelable(Sort.class.getClassLoader());
    }

    /**
     * Shallow copy from Object.clone: unlike the copy constructor, the clone shares the same map
     * and lists with the original, so changing values in one changes the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Sort getSorting() {
        return mSorting;
    }

    public void setSorting(Sort sorting) {
        mSorting = sorting;
    }
}
