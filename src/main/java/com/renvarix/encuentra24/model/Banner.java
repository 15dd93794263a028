package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Banner implements Parcelable, Comparable<Banner> {

    private int position;
    private String content;

    public Banner(int position, String content) {
        this.position = position;
        this.content = content;
    }

    /**
     * Line breaks are stripped from the content, e.g. "a\r\nb" becomes "ab".
     */
    public Banner(JSONObject jsonObject) {
        this.position = jsonObject.optInt("position");

        this.content = jsonObject.optString("content");
        if(this.content != null) {
            this.content = this.content.replace("\n", "").replace("\r", "");
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Position drives compareTo, so changing it after the banner is in a sorted collection leaves
     * that collection out of order.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    private Banner(Parcel in) {
        position = in.readInt();
        content = in.readString();
    }

    /**
     * Orders banners by their position, then by their content.
     * @param banner the object to be compared
     * @return a negative number, zero or a positive number as this banner sorts before, with or after the other
     */
    @Override
    public int compareTo(Banner banner) {
        // Lower positions sort first, e.g. 2 before 5. Equal positions are ordered by content.
        if(position < banner.position) {
            return -1;
        } else if(position > banner.position) {
            return 1;
        }
        if(content == null) {
            return banner.content == null ? 0 : -1;
        }
        if(banner.content == null) {
            return 1;
        }
        return content.compareTo(banner.content);
    }
}
