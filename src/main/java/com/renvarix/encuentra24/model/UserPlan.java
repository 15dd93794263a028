/*
 * Models a purchasable membership plan read from JSON. Display helpers format its fee either as a
 * dollar amount or as a localized free label. Parcelable support lets the plan pass between
 * screens.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

import java.util.Locale;

import org.json.JSONObject;

public class UserPlan implements Parcelable {

    private final String description;
    private final String plan;
    /**
     * Boxed so it can travel through the Parcel with writeValue; when built from JSON it is NaN,
     * not null, if "fee" is missing.
     */
    private final Double fee;
    private final String name;

    /**
     * optString gives "" for any missing text key, so description, plan and name are never null
     * when built from JSON.
     */
    public UserPlan(JSONObject jsonObject) {
        this.description = jsonObject.optString("descr");
        this.plan = jsonObject.optString("plan");
        this.fee = jsonObject.optDouble("fee");
        this.name = jsonObject.optString("name");
    }

    public String getDescription() {
        return description;
    }

    public String getPlan() {
        return plan;
    }

    public String getName() {
        return name;
    }

    public Double getFee() {
        return fee;
    }

    /**
     * A missing fee read from JSON is NaN, which is not equal to 0, so such a plan is not free;
     * only a null or exactly zero fee counts as free.
     */
    public boolean isFree(){
        return this.getFee() == null || this.getFee().equals(0D);
    }

    /**
     * Requires a non-null fee; NaN gives "". ROOT locale keeps a dot as the decimal separator, so
     * 12.5 shows as "$12.50". Zero shows the localized free text.
     */
    public String getFeeWithCurrency(){
        if(getFee().isNaN()) {
            return "";
        }
        final StringBuilder feeBuilder = new StringBuilder();
        if(getFee().doubleValue() == 0D){
            feeBuilder.append(ResourceUtils.getString(R.string.TR_GRATIS));
        } else {
            feeBuilder.append("$");
            feeBuilder.append(String.format(Locale.ROOT, "%.2f", getFee()));
        }
        return feeBuilder.toString();
    }

    /**
     * Rounds to whole units with half-up, so 12.5 gives "$13" and 12.49 gives "$12". A null or
     * NaN fee gives "".
     */
    public String getFeeWithCurrencyShort() {
        if(getFee() != null && !getFee().isNaN()) {
            final StringBuilder feeBuilder = new StringBuilder();
            if (getFee().doubleValue() == 0D) {
                feeBuilder.append(ResourceUtils.getString(R.string.TR_GRATIS));
            } else {
                feeBuilder.append("$");
                feeBuilder.append(String.format(Locale.ROOT, "%.0f", getFee()));
            }
            return feeBuilder.toString();
        } else {
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeString(this.description);
        dest.writeString(this.plan);
        // writeValue stores a type tag with the value, so readValue with the Double class loader
        // restores the boxed fee, including null.
        dest.writeValue(this.fee);
        dest.writeString(this.name);
    }

    private UserPlan(Parcel in) {
        this.description = in.readString();
        this.plan = in.readString();
        this.fee = (Double) in.readValue(Double.class.getClassLoader());
        this.name = in.readString();
    }

    public static final Parcelable.Creator<UserPlan> CREATOR = new Parcelable.Creator<UserPlan>() {
        @Override
        public UserPlan createFromParcel(Parcel source) {
            return new UserPlan(source);
        }

        @Override
        public UserPlan[] newArray(int size) {
            return new UserPlan[size];
        }
    };
}
