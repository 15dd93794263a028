/*
 * Holds one payment record parsed from a JSON object: date, ad id and description as text, plus
 * debit and credit amounts. The date stays as text and is parsed only when getDate is called. The
 * record travels between Android components as a Parcelable: writeToParcel writes the five fields
 * in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back
 * in that same order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditPayment implements Parcelable {
    private String date;
    private String adId;
    private String description;
    private double debit;
    private double credit;

    /**
     * Uses getString and getDouble, so a missing key or a non-numeric debit or credit throws
     * JSONException instead of defaulting.
     */
    public CreditPayment(JSONObject jObject) throws JSONException {
        this.date = jObject.getString("date");
        this.adId = jObject.getString("adid");
        this.description = jObject.getString("description");
        this.debit = jObject.getDouble("debit");
        this.credit = jObject.getDouble("credit");
    }

    /**
     * Builds a new formatter on every call and uses the device's default time zone and locale;
     * text not matching the pattern throws ParseException.
     */
    public Date getDate() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.parse(this.date);
    }

    public String getAdId() {
        return this.adId;
    }

    public String getDescription() {
        return this.description;
    }

    public double getDebit() {
        return this.debit;
    }

    public double getCredit() {
        return this.credit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.date);
        parcel.writeString(this.adId);
        parcel.writeString(this.description);
        parcel.writeDouble(this.debit);
        parcel.writeDouble(this.credit);
    }

    public static final Creator<CreditPayment> CREATOR = new Creator<CreditPayment>() {
        @Override
        public CreditPayment createFromParcel(Parcel in) {
            return new CreditPayment(in);
        }

        @Override
        public CreditPayment[] newArray(int size) {
            return new CreditPayment[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is misread.
     */
    private CreditPayment(Parcel parcel) {
        this.date = parcel.readString();
        this.adId = parcel.readString();
        this.description = parcel.readString();
        this.debit = parcel.readDouble();
        this.credit = parcel.readDouble();
    }
}
