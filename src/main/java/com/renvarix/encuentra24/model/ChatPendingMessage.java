/*
 * Holds a message not yet sent: the room id, the ad id, the text and the integer message type.
 * Unlike the other chat models here it has no no-arg constructor. It is created only through the
 * four-argument constructor or from a Parcel through CREATOR.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatPendingMessage implements Parcelable{

    private String roomId;
    private long adId;
    private String message;
    private int msgType;

    public ChatPendingMessage(String roomId, long adId, String message, int msgType) {
        this.roomId = roomId;
        this.adId = adId;
        this.message = message;
        this.msgType = msgType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getAdId() {
        return adId;
    }

    public String getMessage() {
        return message;
    }

    public int getMsgType() {
        return msgType;
    }


    /*
        Parcelable Model
     */
    public static final Creator<ChatPendingMessage> CREATOR = new Creator<ChatPendingMessage>() {
        @Override
        public ChatPendingMessage createFromParcel(Parcel in) {
            return new ChatPendingMessage(in);
        }

        @Override
        public ChatPendingMessage[] newArray(int size) {
            return new ChatPendingMessage[size];
        }
    };

    /**
     * The order is room id, ad id, message, type; the private Parcel constructor reads the same
     * sequence, so any new field must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(roomId);
        parcel.writeLong(adId);
        parcel.writeString(message);
        parcel.writeInt(msgType);
    }

    private ChatPendingMessage(Parcel parcel) {
        roomId = parcel.readString();
        adId = parcel.readLong();
        message = parcel.readString();
        msgType = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
