/*
 * Represents one chat room about an ad: who created it and when, its last message, the ad summary
 * and a map of participants keyed by string. Firebase's PropertyName maps the hyphenated keys
 * "meta-data" and "meta-user" onto metaData and metaUser, on the fields and on their getters and
 * setters alike. Rooms sort by last-message timestamp and are equal by room id. They cross a
 * Parcel with nested Parcelables for the message and ad data and Java serialization for the user
 * map.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.PropertyName;

import java.util.HashMap;

public class ChatRoomAd implements Parcelable, Comparable<ChatRoomAd>{

    /**
     * roomId is left out of the full constructor and is set through setRoomId; equals and hashCode
     * call methods on it, so it has to be non-null before rooms are compared or put into
     * hash-based collections.
     */
    private String roomId;
    private long createdAt;
    private long createdUserId;
    private ChatMessage lastmessage;
    @PropertyName("meta-data")
    private ChatAdMetaData metaData;
    @PropertyName("meta-user")
    private HashMap<String, ChatMetaUser> metaUser;

    public ChatRoomAd() {
    }

    public ChatRoomAd(long createdAt, long createdUserId, ChatMessage lastmessage, ChatAdMetaData metaData, HashMap<String, ChatMetaUser> metaUser) {
        this.createdAt = createdAt;
        this.createdUserId = createdUserId;
        this.lastmessage = lastmessage;
        this.metaData = metaData;
        this.metaUser = metaUser;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(long createdUserId) {
        this.createdUserId = createdUserId;
    }

    public ChatMessage getLastmessage() {
        return lastmessage;
    }

    public void setLastmessage(ChatMessage lastmessage) {
        this.lastmessage = lastmessage;
    }

    @PropertyName("meta-data")
    public ChatAdMetaData getMetaData() {
        return metaData;
    }

    @PropertyName("meta-data")
    public void setMetaData(ChatAdMetaData metaData) {
        this.metaData = metaData;
    }

    @PropertyName("meta-user")
    public HashMap<String, ChatMetaUser> getMetaUser() {
        return metaUser;
    }

    @PropertyName("meta-user")
    public void setMetaUser(HashMap<String, ChatMetaUser> metaUser) {
        this.metaUser = metaUser;
    }

    /**
     * Orders rooms by the timestamp of their last message
     */
    @Override
    public int compareTo(ChatRoomAd chatRoomAd) {
        // Ascending order: a room whose last message has timestamp 100 sorts before one with 200,
        // and equal timestamps give 0. Both rooms need a non-null lastmessage.
        if(this.lastmessage.getTimestamp() < chatRoomAd.lastmessage.getTimestamp()) {
            return -1;
        } else if(this.lastmessage.getTimestamp() > chatRoomAd.lastmessage.getTimestamp()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Rooms are equal when their IDs match
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        else if (!(obj instanceof ChatRoomAd)) return false;
        else {
            ChatRoomAd other = (ChatRoomAd) obj;
            if(roomId.equals(other.roomId))
                return true;
            else
                return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from roomId alone, matching equals, so two rooms with the same id always produce
        // the same hash.
        return 37 + roomId.hashCode();
    }

    /*
        Parcelable Model
     */
    public static final Creator<ChatRoomAd> CREATOR = new Creator<ChatRoomAd>() {
        @Override
        public ChatRoomAd createFromParcel(Parcel in) {
            return new ChatRoomAd(in);
        }

        @Override
        public ChatRoomAd[] newArray(int size) {
            return new ChatRoomAd[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(roomId);
        parcel.writeLong(createdAt);
        parcel.writeLong(createdUserId);
        parcel.writeParcelable(lastmessage, i);
        parcel.writeParcelable(metaData, i);
        // The user map is written with writeSerializable, which is why ChatMetaUser also
        // implements Serializable; the constructor casts readSerializable back to the same HashMap
        // type.
        parcel.writeSerializable(metaUser);
    }

    protected ChatRoomAd(Parcel parcel) {
        roomId = parcel.readString();
        createdAt = parcel.readLong();
        createdUserId = parcel.readLong();
        // Each nested object is read with its own class's loader, in the order written: message
        // first, then ad data.
        lastmessage = (ChatMessage) parcel.readParcelable(ChatMessage.class.getClassLoader());
        metaData = (ChatAdMetaData) parcel.readParcelable(ChatAdMetaData.class.getClassLoader());
        metaUser = (HashMap<String, ChatMetaUser>) parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
