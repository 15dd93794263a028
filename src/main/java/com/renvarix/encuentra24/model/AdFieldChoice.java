/*
 * Holds one selectable option of a field: a fixed value and label plus a changeable logo. It is
 * built from arguments or from a JSON object with "val", "label" and "logo" keys, and is
 * parcelable in that same order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AdFieldChoice implements Parcelable {

    private final String value;
    private final String label;
    private String logo;

    /**
     * Leaves logo null.
     */
    public AdFieldChoice(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public AdFieldChoice(String value, String label, String logo) {
        this.value = value;
        this.label = label;
        this.logo = logo;
    }

    /**
     * optString turns missing keys into empty strings instead of throwing. This differs from
     * AdField's own choice parsing, which rejects a choice without "val" or "label".
     */
    public AdFieldChoice(JSONObject jsonObject) {
        value = jsonObject.optString("val");
        label = jsonObject.optString("label");
        logo = "";
        logo = jsonObject.optString("logo");
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        dest.writeString(this.label);
        dest.writeString(this.logo);
    }

    private AdFieldChoice(Parcel in) {
        this.value = in.readString();
        this.label = in.readString();
        this.logo = in.readString();
    }

    public static final Parcelable.Creator<AdFieldChoice> CREATOR = new Parcelable.Creator<AdFieldChoice>() {
        @Override
        public AdFieldChoice createFromParcel(Parcel source) {
            return new AdFieldChoice(source);
        }

        @Override
        public AdFieldChoice[] newArray(int size) {
            return new AdFieldChoice[size];
        }
    };
}
