package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A numeric range of a slider field: from, to and the step between values. Read from a JSON
 * object {"from", "to", "step"} (numbers or numeric text); a missing key or object gives 0.
 */
public class Data implements Parcelable, Serializable {

    private int from;
    private int to;
    private int step;

    public Data(JSONObject json) {
        if (json != null) {
            this.from = json.optInt("from");
            this.to = json.optInt("to");
            this.step = json.optInt("step");
        }
    }

    public Data(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getStep() {
        return step;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.from);
        dest.writeInt(this.to);
        dest.writeInt(this.step);
    }

    protected Data(Parcel in) {
        this.from = in.readInt();
        this.to = in.readInt();
        this.step = in.readInt();
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel source) {
            return new Data(source);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
