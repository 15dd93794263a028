/*
 * Holds one purchasable credit option read from JSON: an amount kept as text, a numeric fee and a
 * string id. It carries them across a Parcel in that same order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditOption implements Parcelable {

    private String amount;

    private double fee;

    private String id;

    /**
     * Uses the strict getters, so a missing key, or a fee that cannot be read as a number, throws
     * JSONException instead of falling back to a default.
     */
    public CreditOption(JSONObject json) throws JSONException {
        this.amount = json.getString("amount");
        this.fee = json.getDouble("fee");
        this.id = json.getString("id");
    }

    public String getAmount() {
        return amount;
    }

    public double getFee() {
        return fee;
    }

    public String getId() {
        return id;
    }

    /*
        Parcelable
     */

    public static final Parcelable.Creator<CreditOption> CREATOR = new Parcelable.Creator<CreditOption>() {
        public CreditOption createFromParcel(Parcel source) {
            return new CreditOption(source);
        }

        public CreditOption[] newArray(int size) {
            return new CreditOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        dest.writeDouble(fee);
        dest.writeString(id);
    }

    /**
     * Reads amount, fee and id in the order writeToParcel wrote them.
     */
    private CreditOption(Parcel in) {
        this.amount = in.readString();
        this.fee = in.readDouble();
        this.id = in.readString();
    }
}
