/*
 * Immutable sort option holding a display name, the sort key and the direction, built directly,
 * from JSON or from a Parcel.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Sort implements Parcelable {

    private final String name;
    private final String sortBy;
    private final String sortDir;

    public Sort(String name, String sortBy, String sortDir) {
        this.name = name;
        this.sortBy = sortBy;
        this.sortDir = sortDir;
    }

    /**
     * optString turns a missing key into an empty string, so no field is null after this
     * constructor.
     */
    public Sort(JSONObject o) {
        this.name = o.optString("name");
        this.sortBy = o.optString("sortBy");
        this.sortDir = o.optString("sortDir");
    }

    /**
     * Reads in the same order writeToParcel writes; both must change together.
     */
    protected Sort(Parcel in) {
        name = in.readString();
        sortBy = in.readString();
        sortDir = in.readString();
    }

    public static final Creator<Sort> CREATOR = new Creator<Sort>() {
        @Override
        public Sort createFromParcel(Parcel in) {
            return new Sort(in);
        }

        @Override
        public Sort[] newArray(int size) {
            return new Sort[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getSortDir() {
        return sortDir;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sortBy);
        dest.writeString(sortDir);
    }
}
