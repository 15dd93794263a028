/*
 * Holds one purchasable ad option, parsed from JSON or rebuilt from a Parcel, and derives display
 * data from it: a fee label, a drawable for the featured tiers, and whether a given Ad already has
 * the tier named by the item's id.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

import java.util.Locale;

import org.json.JSONObject;

public class AdOptionItem implements Parcelable {

    private final String id;
    private final String description;
    private final String longDescription;
    private final String image;
    private final Double fee;

    public AdOptionItem(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        // optDouble yields NaN, not null, when "fee" is missing or not numeric.
        this.fee = jsonObject.optDouble("fee");
        this.description = jsonObject.optString("descr");
        this.longDescription = jsonObject.optString("example");
        this.image = jsonObject.optString("image");
    }

    public String getId() {
        return id;
    }

    private Double getFee() {
        return fee;
    }

    public String getDescription() {
        return description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    /**
     * True only when the item's id names the featured tier the ad already holds, e.g. "FEATGOLD-1"
     * with a gold-featured ad; any other id is never selected.
     */
    public boolean isSelected(Ad ad) {
        return (ad.isFeaturedPlatinium() && "FEATPLAT-1".equals(id)) ||
                (ad.isFeaturedGold() && "FEATGOLD-1".equals(id)) ||
                (ad.isFeaturedSilver() && "FEAT-1".equals(id));
    }
    /**
     * Returns 0 for any id other than the three featured tiers, so callers must treat 0 as no
     * image.
     */
    public int getOptionImage(){
        if("FEATGOLD-1".equals(id)){
            return R.drawable.ad_option_gold;
        }else if("FEAT-1".equals(id)){
            return R.drawable.ad_option_silver;
        }else if("FEATPLAT-1".equals(id)) {
            return R.drawable.ad_option_platinum;
        }
        return 0;
    }

    public String getImage() {
        return image;
    }

    /**
     * A null fee gives an empty string and zero gives the localized free label. Any other fee is
     * prefixed with "$" and rounded to a whole number, e.g. 12.4 becomes "$12".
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
     * Reads fields in exactly the order writeToParcel writes them; readValue pairs with writeValue
     * so a null fee survives the round trip.
     */
    private AdOptionItem(Parcel in) {
        id = in.readString();
        fee = (Double) in.readValue(Double.class.getClassLoader());
        description = in.readString();
        longDescription = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(fee);
        dest.writeString(description);
        dest.writeString(longDescription);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdOptionItem> CREATOR = new Creator<AdOptionItem>() {
        @Override
        public AdOptionItem createFromParcel(Parcel in) {
            return new AdOptionItem(in);
        }

        @Override
        public AdOptionItem[] newArray(int size) {
            return new AdOptionItem[size];
        }
    };
}
