/*
 * Holds a title, a content text and an image link, set through the three-argument constructor or
 * the setters, and passes them between Android components as a Parcelable. writeToParcel writes
 * the three strings in the order title, content text, image link, and the protected Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeatureSample implements Parcelable {
    private String title;
    private String contenttext;
    private String imagelink;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public FeatureSample() {

    }

    public FeatureSample(String title, String contenttext, String imagelink) {
        this.title = title ;
        this.contenttext = contenttext ;
        this.imagelink = imagelink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContenttext() {
        return contenttext;
    }

    public void setContenttext(String contenttext) {
        this.contenttext = contenttext;
    }

    public String getImagelink() {
        return imagelink;
    }

    public void setImagelink(String imagelink) {
        this.imagelink = imagelink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.contenttext);
        dest.writeString(this.imagelink);
    }

    public static final Creator<FeatureSample> CREATOR = new Creator<FeatureSample>() {

        @Override
        public FeatureSample createFromParcel(Parcel source) {
            return new FeatureSample(source);
        }

        @Override
        public FeatureSample[] newArray(int size) {
            return new FeatureSample[size];
        }
    };

    /**
     * A null field written by writeString comes back as null from readString.
     */
    protected FeatureSample(Parcel in) {
        this.title = in.readString();
        this.contenttext = in.readString();
        this.imagelink = in.readString();
    }
}
