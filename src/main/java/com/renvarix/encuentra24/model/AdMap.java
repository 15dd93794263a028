/*
 * Represents one ad shown as a map marker, parsed from a JSON object with short keys and
 * parcelable. Featured flags, together with a category guessed from the link, select the drawable
 * resources for the marker and the badge. compareTo orders ads by tier using those badges. equals
 * and hashCode depend on id alone. The live map Marker is attached from outside and is not
 * parceled, while biurl and biSent are mutable and are parceled.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvarix.encuentra24.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.Marker;

public class AdMap implements Parcelable, Comparable<AdMap> {

  private final String id;
  private final Double lat;
  private final Double lng;
  private final boolean isFeaturedSilver;
  private final boolean isFeaturedGold;
  private final boolean isFeaturedPlatinum;
  private final boolean isFeaturedPlatinumPlus;
  private final String link;
  private final String title;
  private final String descr;
  private final String price;
  private final String rent;
  private final String image;
  private String biurl;

  /**
   * Not written to the parcel, so it is null after an ad is restored from one.
   */
  private Marker marker;

  private boolean biSent = false;

  private AdMap(Parcel in) {
    this.id = in.readString();
    this.lat = (Double) in.readValue(Double.class.getClassLoader());
    this.lng = (Double) in.readValue(Double.class.getClassLoader());
    this.isFeaturedSilver = in.readByte() != 0;
    this.isFeaturedGold = in.readByte() != 0;
    this.isFeaturedPlatinum = in.readByte() != 0;
    this.isFeaturedPlatinumPlus = in.readByte() != 0;
    this.link = in.readString();
    this.title = in.readString();
    this.descr = in.readString();
    this.price = in.readString();
    this.rent = in.readString();
    this.image = in.readString();
    this.biurl = in.readString();
    this.biSent = in.readByte() != 0;

  }

  public String getBiurl() {
    return biurl;
  }

  public void setBiurl(String biurl) {
    this.biurl = biurl;
  }

  public boolean isBiSent() {
    return biSent;
  }

  public void setBiSent(boolean biSent) {
    this.biSent = biSent;
  }

  /**
   * optString, optDouble and optBoolean make missing keys empty strings, NaN or false instead of
   * exceptions. biurl stays null when its key is absent or its text is literally "null".
   */
  public AdMap(JSONObject aMarker) throws JSONException {
    id = aMarker.optString("lid");
    lat = aMarker.optDouble("lat");
    lng = aMarker.optDouble("lng");
    isFeaturedSilver = aMarker.optBoolean("fea");
    isFeaturedGold = aMarker.optBoolean("feg");
    isFeaturedPlatinum = aMarker.optBoolean("fep");
    isFeaturedPlatinumPlus = aMarker.optBoolean("fes");
    link = aMarker.optString("lin");
    title = aMarker.optString("tit");
    descr = aMarker.optString("des");
    price = aMarker.optString("pri");
    rent = aMarker.optString("ren");
    image = aMarker.optString("img");
    if (aMarker.has("biurl") && (aMarker.getString("biurl") != null && !aMarker.getString("biurl").equals("null"))) {
      biurl = aMarker.getString("biurl");
    }
  }

  public String getId() {
    return id;
  }

  public Double getLat() {
    return lat;
  }

  public Double getLng() {
    return lng;
  }

  private boolean isFeaturedSilver() {
    return isFeaturedSilver;
  }

  private boolean isFeaturedGold() {
    return isFeaturedGold;
  }

  private boolean isFeaturedPlatinum() {
    return isFeaturedPlatinum;
  }

  public boolean isFeaturedPlatinumPlus() {
    return isFeaturedPlatinumPlus;
  }

  private String getLink() {
    return link;
  }

  /**
   * Category detection checks substrings of the link in both a Spanish and an English form. isCars
   * and isJobs work the same way.
   */
  public boolean isRealEstate() {
    return (getLink().contains("bienes-raices") || getLink().contains("real-estate"));
  }

  public boolean isCars() {
    return (getLink().contains("autos") || getLink().contains("cars-auto-trucks"));
  }

  public boolean isJobs() {
    return (getLink().contains("empleos") || getLink().contains("jobs-work-employ"));
  }

  public String getTitle() {
    return title;
  }

  public String getDescr() {
    return descr;
  }

  public String getPrice() {
    return price;
  }

  public String getRent() {
    return rent;
  }

  private String getImage() {
    return image;
  }

  /**
   * Builds a new LatLng on each call.
   */
  public LatLng getLatLng() {
    return (lat != null && lng != null ? new LatLng(lat, lng) : null);
  }

  public Marker getMarker() {
    return marker;
  }

  public void setMarker(Marker marker) {
    this.marker = marker;
  }

  /**
   * Precedence is Platinum Plus, Platinum, Gold, Silver, then the default marker. Platinum Plus
   * uses real-estate artwork only for real-estate links and cars artwork for every other link.
   */
  public int getAdOptionMap(boolean isSelected) {
    if (isFeaturedPlatinumPlus()) {
      if (isRealEstate())
        return (isSelected ? R.drawable.ic_marker_plat_plus_selected_real_estate : R.drawable.ic_marker_plat_plus_real_estate);
      else if (isCars())
        return (isSelected ? R.drawable.ic_marker_plat_plus_selected_cars : R.drawable.ic_marker_plat_plus_cars);
      else
        return (isSelected ? R.drawable.ic_marker_plat_plus_selected_cars : R.drawable.ic_marker_plat_plus_cars);

    } else if (isFeaturedPlatinum())
      return (isSelected ? R.drawable.ic_marker_platinum_selected : R.drawable.ic_my_ad_platinum);
    else if (isFeaturedGold())
      return (isSelected ? R.drawable.ic_marker_gold_selected : R.drawable.ic_my_ad_gold);
    else if (isFeaturedSilver())
      return (isSelected ? R.drawable.ic_marker_silver_selected : R.drawable.ic_my_ad_silver);
    else
      return (isSelected ? R.drawable.ic_marker_featured2 : R.drawable.ic_marker_default);
  }

  /**
   * Returns 0, meaning no badge, for unfeatured ads. compareTo calls this with false, so two
   * unfeatured ads both give 0 and compare equal.
   */
  public int getAdOption(boolean isSelected) {
    if (isFeaturedPlatinumPlus()) {
      if (isRealEstate()) {
        return R.drawable.ic_oval_plat_plus_real_estate;
      } else if (isCars()) {

      }
      return R.drawable.ic_oval_plat_plus_cars;
    } else if (isFeaturedPlatinum())
      return (isSelected ? R.drawable.ad_option_platinum : R.drawable.ad_option_platinum_list);
    else if (isFeaturedGold())
      return (isSelected ? R.drawable.ad_option_gold : R.drawable.ad_option_gold_list);
    else if (isFeaturedSilver())
      return (isSelected ? R.drawable.ad_option_silver : R.drawable.ad_option_silver_list);
    else
      return 0;
  }

  /**
   * Replaces only the first "small" in the image URL. For example, ".../small/a.jpg" with type
   * "big" gives ".../big/a.jpg".
   */
  public String getDefaultImage(String type) {
    return (getImage().replaceFirst("small", type));
  }

  /**
   * False when the image URL contains the fixed temporary image path below.
   */
  public boolean hasImages() {
    return !getImage().contains("//static.encuentra24.com/images/temp/img1.jpg");
  }

  @Override
  public int compareTo(AdMap another) {
    // Ads with the same badge, or both Platinum Plus, compare equal. Otherwise the higher tier
    // sorts first, in the order Platinum Plus, Platinum, Gold, Silver, then the rest.
    if (this.getAdOption(false) == another.getAdOption(false))
      return 0;
    else {

      // Two Platinum Plus ads in different categories have different badges, so they reach this
      // point and return 0 here. Trace for Gold versus Silver: the badges differ, neither ad is
      // Platinum Plus or Platinum, and this ad is Gold, so the result is -1.
      if (this.isFeaturedPlatinumPlus())
        return another.isFeaturedPlatinumPlus() ? 0 : -1;
      else if (another.isFeaturedPlatinumPlus())
        return 1;
      else if (this.isFeaturedPlatinum())
        return -1;
      else if (another.isFeaturedPlatinum())
        return 1;
      else if (this.isFeaturedGold())
        return -1;
      else if (another.isFeaturedGold())
        return 1;
      else if (this.isFeaturedSilver())
        return -1;
      else if (another.isFeaturedSilver())
        return 1;

    }
    return -1;
  }

  // consistent with equals, which compares ids
  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public boolean equals(Object o) {
    // Depends on id being non-null, which the JSON constructor ensures through optString.
    return (o instanceof AdMap) && ((AdMap) o).id.equals(this.id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeValue(this.lat);
    dest.writeValue(this.lng);
    dest.writeByte(this.isFeaturedSilver ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isFeaturedGold ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isFeaturedPlatinum ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isFeaturedPlatinumPlus ? (byte) 1 : (byte) 0);
    dest.writeString(this.link);
    dest.writeString(this.title);
    dest.writeString(this.descr);
    dest.writeString(this.price);
    dest.writeString(this.rent);
    dest.writeString(this.image);
    dest.writeString(this.biurl);
    dest.writeByte(this.biSent ? (byte) 1 : (byte) 0);
  }

  public static final Parcelable.Creator<AdMap> CREATOR = new Parcelable.Creator<AdMap>() {
    @Override
    public AdMap createFromParcel(Parcel source) {
      return new AdMap(source);
    }

    @Override
    public AdMap[] newArray(int size) {
      return new AdMap[size];
    }
  };
}
