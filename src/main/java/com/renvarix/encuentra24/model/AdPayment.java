/*
 * Holds one payment entry (id, name and amount) read from JSON and carried through a Parcel. The
 * amount is a boxed Double so that writeValue and readValue can carry it.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AdPayment implements Parcelable {

    private final String id;
    private final String name;
    private final Double amount;

    public AdPayment(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.name = jsonObject.optString("name");
        // A missing or non-numeric "amount" becomes NaN through optDouble rather than null.
        this.amount = jsonObject.optDouble("amount");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getAmount() {
        return amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeValue(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdPayment> CREATOR = new Creator<AdPayment>() {
        @Override
        public AdPayment createFromParcel(Parcel in) {
            return new AdPayment(in);
        }

        @Override
        public AdPayment[] newArray(int size) {
            return new AdPayment[size];
        }
    };

    /**
     * Field reads follow writeToParcel's order exactly; swapping two reads would mix up id and
     * name.
     */
    private AdPayment(Parcel in) {
        id = in.readString();
        name = in.readString();
        amount = (Double) in.readValue(Double.class.getClassLoader());
    }
}
