/*
 * Holds one dated chart point with two integer counts, nrml and feat. It is read from a JSON
 * object and passed on as a Parcelable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ChartValue implements Parcelable {

    private String date;
    private int nrml;
    private int feat;

    /**
     * Uses the opt getters, so a missing key never throws. An absent date gives an empty string
     * and an absent count gives 0, so {"date":"d","nrml":3} leaves feat at 0.
     */
    public ChartValue(JSONObject json) {
        this.date = json.optString("date");
        this.nrml = json.optInt("nrml");
        this.feat = json.optInt("feat");
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getNrml() {
        return nrml;
    }

    public void setNrml(int nrml) {
        this.nrml = nrml;
    }

    public int getFeat() {
        return feat;
    }

    public void setFeat(int feat) {
        this.feat = feat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out as date, nrml, feat, the same order the private Parcel constructor reads them
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.date);
        dest.writeInt(this.nrml);
        dest.writeInt(this.feat);
    }

    private ChartValue(Parcel in) {
        this.date = in.readString();
        this.nrml = in.readInt();
        this.feat = in.readInt();
    }

    public static final Parcelable.Creator<ChartValue> CREATOR = new Parcelable.Creator<ChartValue>() {
        @Override
        public ChartValue createFromParcel(Parcel source) {
            return new ChartValue(source);
        }

        @Override
        public ChartValue[] newArray(int size) {
            return new ChartValue[size];
        }
    };
}
