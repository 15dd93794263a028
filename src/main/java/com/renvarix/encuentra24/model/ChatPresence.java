/*
 * Keeps a user's presence as an integer online value and a last-online timestamp, with getters,
 * setters and Parcel support that writes the int, then the long, and reads them back in that
 * order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatPresence implements Parcelable{

    /**
     * Kept as an int rather than a boolean; this class gives particular values no meaning and
     * passes them through unchanged.
     */
    private int isOnline;
    private long lastOnlinets;

    public ChatPresence() {
    }

    public ChatPresence(int isOnline, long lastOnlinets) {
        this.isOnline = isOnline;
        this.lastOnlinets = lastOnlinets;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public long getLastOnlinets() {
        return lastOnlinets;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setLastOnlinets(long lastOnlinets) {
        this.lastOnlinets = lastOnlinets;
    }



    /*
        Parcelable Model
     */
    public static final Creator<ChatPresence> CREATOR = new Creator<ChatPresence>() {
        @Override
        public ChatPresence createFromParcel(Parcel in) {
            return new ChatPresence(in);
        }

        @Override
        public ChatPresence[] newArray(int size) {
            return new ChatPresence[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(isOnline);
        parcel.writeLong(lastOnlinets);

    }

    protected ChatPresence(Parcel parcel) {
        isOnline = parcel.readInt();
        lastOnlinets = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
