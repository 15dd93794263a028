/*
 * Holds one chart point, a date text and an integer value. It is read from a two-element JSON
 * array and passed on as a Parcelable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class ChartStatsValue implements Parcelable {

    private String date;
    private int value;

    /**
     * Reads the array by position: the first element is the date and the second the value, so a
     * second element of 42 gives value 42. getString and getInt throw JSONException when an
     * element is missing or the second cannot become an int, so a bad point fails the caller
     * instead of defaulting.
     */
    public ChartStatsValue(JSONArray array) throws JSONException {
        this.date = array.getString(0);
        this.value = array.getInt(1);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes date then value, the order the private Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.date);
        dest.writeInt(this.value);
    }

    private ChartStatsValue(Parcel in) {
        this.date = in.readString();
        this.value = in.readInt();
    }

    public static final Parcelable.Creator<ChartStatsValue> CREATOR = new Parcelable.Creator<ChartStatsValue>() {
        @Override
        public ChartStatsValue createFromParcel(Parcel source) {
            return new ChartStatsValue(source);
        }

        @Override
        public ChartStatsValue[] newArray(int size) {
            return new ChartStatsValue[size];
        }
    };
}
