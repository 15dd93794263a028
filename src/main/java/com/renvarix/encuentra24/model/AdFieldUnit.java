/*
 * Pairs a unit name with its numeric factor for fields that offer units, and is parcelable with
 * the name written before the factor.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdFieldUnit implements Parcelable {

    private final String unitName;
    /**
     * Boxed, so it may hold null as well as the NaN that AdField stores for a missing factor.
     */
    private final Double factor;

    public AdFieldUnit(String unitName, Double factor) {
        this.unitName = unitName;
        this.factor = factor;
    }

    public String getUnitName() {
        return unitName;
    }

    public Double getFactor() {
        return factor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.unitName);
        // writeValue is used because factor is a boxed Double. readValue in the constructor
        // restores it as a Double.
        dest.writeValue(this.factor);
    }

    private AdFieldUnit(Parcel in) {
        this.unitName = in.readString();
        this.factor = (Double) in.readValue(Double.class.getClassLoader());
    }

    public static final Parcelable.Creator<AdFieldUnit> CREATOR = new Parcelable.Creator<AdFieldUnit>() {
        @Override
        public AdFieldUnit createFromParcel(Parcel source) {
            return new AdFieldUnit(source);
        }

        @Override
        public AdFieldUnit[] newArray(int size) {
            return new AdFieldUnit[size];
        }
    };
}
