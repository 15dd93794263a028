/*
 * Groups the child choices that belong to one value of a parent field: key is that parent value
 * and values are the choices shown when it is selected, as SearchField.getModels looks them up.
 * Instances are built directly, from a JSON entry with val, logo and data keys, or from a Parcel.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubdataValues implements Parcelable {
    private String key;
    private List<PossibleValues> values;
    private String logo;

    /**
     * Starts with an empty logo rather than null.
     */
    public SubdataValues(String key,List<PossibleValues> values) {
        this.key = key;
        logo = "";
        this.values = values;
    }

    /**
     * Each child uses its val as both value and label; children with an empty val are skipped, and
     * a child without val throws JSONException.
     */
    public SubdataValues(JSONObject o) throws JSONException {
        key = o.optString("val");
        logo = "";
        logo = o.optString("logo");
        JSONArray dataArray = o.optJSONArray("data");
        // A missing data array leaves an empty list, never null.
        this.values = new ArrayList<>();
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject v = dataArray.getJSONObject(i);
                if (!v.getString("val").isEmpty())
                    values.add(new PossibleValues(v.getString("val"), v.getString("val")));
            }
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public List<PossibleValues> getValues() {
        return values;
    }

    public void setValues(List<PossibleValues> values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes must match the Parcel constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.logo);
        dest.writeTypedList(this.values);
    }

    private SubdataValues(Parcel in) {
        this.key = in.readString();
        this.logo = in.readString();
        this.values = in.createTypedArrayList(PossibleValues.CREATOR);
    }

    public static final Parcelable.Creator<SubdataValues> CREATOR = new Parcelable.Creator<SubdataValues>() {
        @Override
        public SubdataValues createFromParcel(Parcel source) {
            return new SubdataValues(source);
        }

        @Override
        public SubdataValues[] newArray(int size) {
            return new SubdataValues[size];
        }
    };
}
