/*
 * Carries one chat message: its text, an integer type, the ids of users who have read it, a
 * timestamp and the sender's user id. It is built through the full constructor, through setters
 * after the no-arg constructor, or from a Parcel via CREATOR. writeToParcel writes the fields in
 * the same order the Parcel constructor reads them.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChatMessage implements Parcelable{

    private String message;
    private int msgType;
    /**
     * The list is stored as passed, so the caller's list and this message share it, and getReadBy
     * hands out that same list.
     */
    private ArrayList<Long> readBy;
    private long timestamp;
    private long userId;

    public ChatMessage() {
    }

    public ChatMessage(String message, int msgType, ArrayList<Long> readBy, long timestamp, long userId) {
        this.message = message;
        this.msgType = msgType;
        this.readBy = readBy;
        this.timestamp = timestamp;
        this.userId = userId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setReadBy(ArrayList<Long> readBy) {
        this.readBy = readBy;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public int getMsgType() {
        return msgType;
    }

    public ArrayList<Long> getReadBy() {
        return readBy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUserId() {
        return userId;
    }


    /*
        Parcelable Model
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
        parcel.writeInt(msgType);
        // readBy goes in as a list of Long values; the Parcel constructor reads it back at this
        // same position in the sequence.
        parcel.writeList(readBy);
        parcel.writeLong(timestamp);
        parcel.writeLong(userId);
    }

    protected ChatMessage(Parcel parcel) {
        message = parcel.readString();
        msgType = parcel.readInt();
        // A fresh list is created first because readList fills an existing list rather than
        // returning one; Long's class loader is passed for reading the elements.
        readBy = new ArrayList<>();
        parcel.readList(readBy, Long.class.getClassLoader());
        timestamp = parcel.readLong();
        userId = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
