/*
 * Holds four text values for a certification form: three content sections and an image link. They
 * are passed between components as a Parcelable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CertificationForm implements Parcelable {

    private String content_certify;
    private String content_diagnose;
    private String content_terminos;
    private String imagelink;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public CertificationForm() {
    }

    /**
     * Stores the arguments as given with no checks, so any of them may be null.
     */
    public CertificationForm(String content_certify, String content_diagnose, String content_terminos, String imagelink) {
        this.content_certify = content_certify;
        this.content_diagnose = content_diagnose;
        this.content_terminos = content_terminos;
        this.imagelink = imagelink;
    }

    public String getContent_Certify() {
        return content_certify;
    }

    public void setContent_Certify(String content_certify) {
        this.content_certify = content_certify;
    }

    public String getContent_Diagnose() {
        return content_diagnose;
    }

    public void setContent_Diagnose(String content_diagnose) {
        this.content_diagnose = content_diagnose;
    }

    public String getContent_Terminos() {
        return content_terminos;
    }

    public void setContent_Terminos(String content_terminos) {
        this.content_terminos = content_terminos;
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

    /**
     * Writes the four strings in field order, and the Parcel constructor below reads them in the
     * same order. Swapping lines on either side would put each text into the wrong field. Null
     * strings survive the round trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content_certify);
        dest.writeString(this.content_diagnose);
        dest.writeString(this.content_terminos);
        dest.writeString(this.imagelink);
    }

    protected CertificationForm(Parcel in) {
        this.content_certify = in.readString();
        this.content_diagnose = in.readString();
        this.content_terminos = in.readString();
        this.imagelink = in.readString();
    }

    public static final Creator<CertificationForm> CREATOR = new Creator<CertificationForm>() {
        @Override
        public CertificationForm createFromParcel(Parcel source) {
            return new CertificationForm(source);
        }

        @Override
        public CertificationForm[] newArray(int size) {
            return new CertificationForm[size];
        }
    };
}
