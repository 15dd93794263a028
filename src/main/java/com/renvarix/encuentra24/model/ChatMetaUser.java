/*
 * Describes one participant of a chat room: picture, name and a flag for whether they left. It
 * implements both Parcelable and Serializable. ChatRoomAd writes its map of these users with
 * writeSerializable, which needs the values to be Serializable, while the Parcel methods keep the
 * three fields in one shared order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ChatMetaUser implements Parcelable, Serializable{

    private String image;
    private String name;
    private boolean hasleft;

    public ChatMetaUser() {
    }

    public ChatMetaUser(String image, String name, boolean hasleft) {
        this.image = image;
        this.name = name;
        this.hasleft = hasleft;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHasleft(boolean hasleft) {
        this.hasleft = hasleft;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public boolean isHasleft() {
        return hasleft;
    }

    /*
        Parcelable Model
     */

    public static final Creator<ChatMetaUser> CREATOR = new Creator<ChatMetaUser>() {
        @Override
        public ChatMetaUser createFromParcel(Parcel in) {
            return new ChatMetaUser(in);
        }

        @Override
        public ChatMetaUser[] newArray(int size) {
            return new ChatMetaUser[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(image);
        parcel.writeString(name);
        // hasleft is sent as a single byte, and the Parcel constructor treats any nonzero byte as
        // true.
        parcel.writeByte((byte) (hasleft ? 1 : 0));
    }

    protected ChatMetaUser(Parcel parcel) {
        image = parcel.readString();
        name = parcel.readString();
        hasleft = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
