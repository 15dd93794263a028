/*
 * A key and label pair that Android can pass between components as a Parcelable: writeToParcel
 * writes key then value, and the Parcel constructor, called by CREATOR, reads them back in that
 * order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a search, filter, repost or stat field: the key sent to the server and the label
 * shown.
 */
public class PossibleValues implements Parcelable {

    private String key;
    private String value;

    public PossibleValues(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor; swapping it would swap key
        // and label on the receiving side.
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    protected PossibleValues(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<PossibleValues> CREATOR = new Creator<PossibleValues>() {
        @Override
        public PossibleValues createFromParcel(Parcel source) {
            return new PossibleValues(source);
        }

        @Override
        public PossibleValues[] newArray(int size) {
            return new PossibleValues[size];
        }
    };
}
