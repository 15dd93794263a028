/*
 * Holds the public profile shown for a user, built from two JSON objects. The profile object
 * supplies the core fields through strict get* reads, and the surrounding response supplies
 * optional business images and the biurl link. The object is mostly read through getters, with
 * setters only for the business flag and the image list. It moves between Android components as a
 * Parcelable whose write and read order must match.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPublicProfile implements Parcelable {

    /**
     * Kept as a string here, unlike the numeric id in User.
     */
    private String id;
    private boolean verified;
    private boolean facebookVerified;
    private String name;
    private String realtorNum;
    private String memberSince;
    private String phone;
    private String city;
    private String web;
    private int rating;
    private String photo;
    private String logo;
    private int adCount;
    private boolean isBusiness;
    private ArrayList<String> businessImages;
    private String biurl;


    /**
     * Every profile key read here is required: a missing key, or one whose value can't be read as
     * the requested type, throws JSONException and no profile is built.
     */
    public UserPublicProfile(JSONObject jsonResponse, JSONObject userProfileJson) throws JSONException {
        this.id = userProfileJson.getString("id");
        // Verification flags arrive as integers and count as true only for 1.
        this.verified = (userProfileJson.getInt("verified") == 1);
        this.facebookVerified = (userProfileJson.getInt("fb_verified") == 1);
        this.name = userProfileJson.getString("title");
        this.memberSince = userProfileJson.getString("member_since");
        this.phone = userProfileJson.getString("phone");
        this.city = userProfileJson.getString("city");
        this.web = userProfileJson.getString("web");
        this.realtorNum = userProfileJson.getString("realtor_num");
        // getInt accepts either a JSON number or a numeric string for rating and adcount.
        this.rating = userProfileJson.getInt("rating");
        this.photo = userProfileJson.getString("photo");
        this.logo = userProfileJson.getString("logo");
        this.adCount = userProfileJson.getInt("adcount");
        // The business flag is read as a JSON boolean, unlike the integer verification flags.
        this.isBusiness = userProfileJson.getBoolean("isbusiness");
        // Starts empty so the list is never null after JSON parsing, even when the response has no
        // images.
        this.businessImages = new ArrayList<>();
        if(jsonResponse.has("businessimages")) {
            JSONArray imagesArray = jsonResponse.getJSONArray("businessimages");
            if (imagesArray != null) {
                for (int i = 0; i < imagesArray.length(); i++) {
                    this.businessImages.add(imagesArray.getString(i));

                }
            }
        }
        // optString renders a JSON null as the text "null", so that text is filtered out and biurl
        // stays null instead.
        if(jsonResponse.has("biurl") && jsonResponse.optString("biurl") != null && !jsonResponse.optString("biurl").equals("null")) {
            this.biurl = jsonResponse.optString("biurl");
        }
    }

    public String getBiurl() {
        return biurl;
    }

    public String getId() {
        return id;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isFacebookVerified() {
        return facebookVerified;
    }

    public String getName() {
        return name;
    }

    public String getMemberSince() {
        return memberSince;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getWeb() {
        return web;
    }

    public String getRealtorNum() {
        return realtorNum;
    }

    public int getRating() {
        return rating;
    }

    public String getPhoto() {
        return photo;
    }

    public String getLogo() {
        return logo;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isBusiness(){
        return isBusiness;
    }

    public void setBusiness(boolean business) {
        isBusiness = business;
    }

    public ArrayList<String> getBusinessImages() {
        return businessImages;
    }

    public void setBusinessImages(ArrayList<String> businessImages) {
        this.businessImages = businessImages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
        dest.writeByte(this.facebookVerified ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeString(this.memberSince);
        dest.writeString(this.phone);
        dest.writeString(this.city);
        dest.writeString(this.web);
        dest.writeString(this.realtorNum);
        dest.writeInt(this.rating);
        dest.writeString(this.photo);
        dest.writeString(this.logo);
        dest.writeInt(this.adCount);
        dest.writeByte(this.isBusiness ? (byte) 1 : (byte) 0);
        // Pairs with createStringArrayList in the Parcel constructor, which rebuilds the image
        // list.
        dest.writeStringList(this.businessImages);
        dest.writeString(this.biurl);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them.
     */
    protected UserPublicProfile(Parcel in) {
        this.id = in.readString();
        this.verified = in.readByte() != 0;
        this.facebookVerified = in.readByte() != 0;
        this.name = in.readString();
        this.memberSince = in.readString();
        this.phone = in.readString();
        this.city = in.readString();
        this.web = in.readString();
        this.realtorNum = in.readString();
        this.rating = in.readInt();
        this.photo = in.readString();
        this.logo = in.readString();
        this.adCount = in.readInt();
        this.isBusiness = in.readByte() != 0;
        this.businessImages = in.createStringArrayList();
        this.biurl = in.readString();
    }

    public static final Creator<UserPublicProfile> CREATOR = new Creator<UserPublicProfile>() {
        @Override
        public UserPublicProfile createFromParcel(Parcel source) {
            return new UserPublicProfile(source);
        }

        @Override
        public UserPublicProfile[] newArray(int size) {
            return new UserPublicProfile[size];
        }
    };
}
