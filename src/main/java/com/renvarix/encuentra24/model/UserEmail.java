/*
 * Models one of a user's email addresses, read from JSON flags or built from a bare address.
 * Addresses sort with confirmed ones first and default ones next. They pass between Android
 * components as Parcelables.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserEmail implements Parcelable, Comparable<UserEmail> {
    private final String email;
    private boolean blocked;
    private boolean confirmed;
    private boolean defaultEmail;
    private boolean isLogin;

    /**
     * Each flag is true only for the integer 1; a missing key reads as 0 and so counts as false.
     */
    public UserEmail(JSONObject json) {
        this.email = json.optString("email");
        this.blocked = json.optInt("isBlocked") == 1;
        this.confirmed = json.optInt("confirmed") == 1;
        this.defaultEmail = json.optInt("default") == 1;
        this.isLogin = json.optInt("is_login") == 1;
    }

    /**
     * Every flag stays false for an address built from a string alone.
     */
    public UserEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isDefaultEmail() {
        return defaultEmail;
    }

    public boolean isLogin() {
        return isLogin;
    }

    @Override
    public int compareTo(UserEmail o) {
        // Order confirmed at top
        if(this.confirmed && !o.confirmed){
            return -1;
        } else if(!this.confirmed && o.confirmed){
            return 1;
        }
        // Order default at top
        else if(this.defaultEmail && !o.defaultEmail){
            return -1;
        } else if(!this.defaultEmail && o.defaultEmail){
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeByte(this.blocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.confirmed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.defaultEmail ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLogin ? (byte) 1 : (byte) 0);
    }

    private UserEmail(Parcel in) {
        this.email = in.readString();
        this.blocked = in.readByte() != 0;
        this.confirmed = in.readByte() != 0;
        this.defaultEmail = in.readByte() != 0;
        this.isLogin = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UserEmail> CREATOR = new Parcelable.Creator<UserEmail>() {
        @Override
        public UserEmail createFromParcel(Parcel source) {
            return new UserEmail(source);
        }

        @Override
        public UserEmail[] newArray(int size) {
            return new UserEmail[size];
        }
    };
}
