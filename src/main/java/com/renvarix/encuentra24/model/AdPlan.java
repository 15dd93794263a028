/*
 * Describes one publishing plan read from JSON: whether it is enabled, its name and description,
 * its fee, its image limit and its duration in days. Its methods turn the fee and duration into
 * display text through string resources, and the object travels between components as a
 * Parcelable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

import java.util.Locale;

import org.json.JSONObject;

public class AdPlan implements Parcelable {

    private final boolean enabled;
    private final String description;
    private final String plan;
    private final Double fee;
    private final String name;
    private final int maxImages;
    private final int expDays;


    public AdPlan(JSONObject jsonObject) {

        this.enabled = jsonObject.optBoolean("enabled");
        this.description = jsonObject.optString("descr");
        this.plan = jsonObject.optString("plan");
        this.fee = jsonObject.optDouble("fee");
        this.name = jsonObject.optString("name");
        this.maxImages = jsonObject.optInt("max_images");
        this.expDays = jsonObject.optInt("exp_days");

    }

    public boolean isEnabled() {
        return enabled;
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

    public int getMaxImages() {
        return maxImages;
    }

    private int getExpDays() {
        return expDays;
    }

    private Double getFee() {
        return fee;
    }

    /**
     * A plan counts as free only when the fee is null or exactly 0.0.
     */
    public boolean isFree() {
        return getFee() == null || getFee().equals(0.0);
    }

    /**
     * The fee must be non-null here because the zero check unboxes it. Zero gives the localized
     * free label; otherwise "$" is followed by two decimals, e.g. 7.5 becomes "$7.50".
     */
    public String getFeeWithCurrency() {

        StringBuilder string = new StringBuilder();
        if(getFee() == 0) {
            string.append(ResourceUtils.getString(R.string.TR_GRATIS));
        } else {
            string.append("$");
            string.append(String.format(Locale.ROOT, "%.2f", getFee()));
        }
        return string.toString();
    }

    /**
     * Applies the same rule but rounds to a whole number, e.g. 12.4 becomes "$12". A null fee
     * yields an empty string instead of being unboxed.
     */
    public String getFeeWithCurrencyShort() {

        if (getFee() != null) {
            StringBuilder string = new StringBuilder();
            if(getFee() == 0) {
                string.append(ResourceUtils.getString(R.string.TR_GRATIS));
            } else {
                string.append("$");
                string.append(String.format(Locale.ROOT, "%.0f", getFee()));
            }
            return string.toString();
        } else {
            return "";
        }
    }

    /**
     * Fills the localized days pattern with expDays through String.format, using the default
     * locale.
     */
    public String getExpDaysFormatted() {
        return String.format(ResourceUtils.getString(R.string.TR_DAYS_PLACEHOLDER), getExpDays());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the boolean as a byte, 1 for true and 0 for false, because the Parcel constructor
        // reads it back with readByte and treats any nonzero byte as true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(description);
        dest.writeString(plan);
        dest.writeValue(fee);
        dest.writeString(name);
        dest.writeInt(maxImages);
        dest.writeInt(expDays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdPlan> CREATOR = new Creator<AdPlan>() {
        @Override
        public AdPlan createFromParcel(Parcel in) {
            return new AdPlan(in);
        }

        @Override
        public AdPlan[] newArray(int size) {
            return new AdPlan[size];
        }
    };

    /**
     * Reads back in writeToParcel's exact order; the fee uses readValue so a null fee is restored
     * as null.
     */
    private AdPlan(Parcel in) {
        enabled = in.readByte() != 0;
        description = in.readString();
        plan = in.readString();
        fee = (Double) in.readValue(Double.class.getClassLoader());
        name = in.readString();
        maxImages = in.readInt();
        expDays = in.readInt();
    }
}
