/*
 * Represents one inbox message. It is built either from a JSON object, with optional nested "ad"
 * and "from" objects, or read back from a Parcel. The text getters for subject and message decode
 * HTML through GenericUtils.fromHtml on each call, while getWebViewMessage returns the raw stored
 * markup. compareTo sorts newest first by the sent value. writeToParcel and the Parcel constructor
 * must read and write the fields in exactly the same order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvarix.encuentra24.utils.GenericUtils;

import org.json.JSONObject;

public class Message implements Parcelable, Comparable<Message> {
	private final String id;
	private final boolean isAdmin;
	private final String subject;
	private String message;
	private boolean isRead;
	private final long sent;
	private String idAd;
	private String linkAd;
	private String titleAd;
	private String nameFrom;
	private String emailFrom;
	private String phoneFrom;
    private String photo;
    private String logo;
    private String adImage;
    private String biurl;
	
	public void setMessage(String message) {
		this.message = message;
	}

	public Message(JSONObject object){
		id = object.optString("id");
		// A key that is present but holds JSON null counts as admin, and so does a true value. For
		// example, {"isadmin":null} gives true, while a missing key or false gives false.
		isAdmin = (object.has("isadmin") && object.isNull("isadmin")) || object.optBoolean("isadmin");
		subject = object.optString("subject");
		message = object.optString("message");
		isRead = object.optBoolean("isread");
		sent = object.optLong("sent");
		
		// If "ad" is missing or is not an object, idAd, linkAd and titleAd stay null rather than
		// empty strings. The same holds for the sender fields when "from" is absent.
		JSONObject adObject = object.optJSONObject("ad");
        if (adObject != null) {
            idAd = adObject.optString("id");
            linkAd = adObject.optString("link");
            titleAd = adObject.optString("title");
        }
        JSONObject from = object.optJSONObject("from");
        if (from != null) {
            nameFrom = from.optString("name");
            emailFrom = from.optString("email");
            phoneFrom = from.optString("phone");
            photo = from.optString("photo");
            logo = from.optString("logo");
            adImage = from.optString("adimage");
        }

        // optString turns a JSON null into the text "null". The equals check rejects that text, so
        // biurl stays null both when the key is missing and when it holds null.
        if (object.has("biurl")){
            if (object.optString("biurl") != null && !object.optString("biurl").equals("null")) {
                biurl = object.optString("biurl");
            }
        }
	}
    public String getBiurl(){
        return this.biurl;
    }
    public String getPhoto(){
        return photo;
    }
    public String getAdImage() {
        return adImage;
    }
	
	public String getId() {
		return id;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}

	public String getSubject() {
		// The stored subject keeps its HTML. The decoding and conversion to plain text are redone
		// on every call.
		return GenericUtils.fromHtml(subject).toString();
	}
	
	public String getMessage() {
		return GenericUtils.fromHtml(message).toString();
	}
	
	/**
	 * Returns the message without HTML decoding, so the markup is kept for rendering in a web
	 * view. getMessage returns the plain-text form instead.
	 */
	public String getWebViewMessage() {
		return message;
	}
	
	public boolean isRead() {
		return isRead;
	}
	
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public long getSent() {
		return sent;
	}

	public String getIdAd() {
		return idAd;
	}

	public String getTitleAd() {
		return titleAd;
	}

	public String getNameFrom() {
		return nameFrom;
	}

	public String getEmailFrom() {
		return emailFrom;
	}

	public String getPhoneFrom() {
		return phoneFrom;
	}

	/**
	 * A larger sent value sorts first, so lists come out newest first. Equal timestamps return 0.
	 */
	public int compareTo(final Message another) {
		return sent < another.sent? 1 : (sent > another.sent ? -1 : 0);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in the Parcel constructor below. A new field must
		// be added at the same position in both places, or every later field is read into the
		// wrong slot.
		dest.writeString(this.id);
		dest.writeByte((byte) (this.isAdmin ? 1 : 0));
		dest.writeString(this.subject);
		dest.writeString(this.message);
		dest.writeByte((byte) (this.isRead ? 1 : 0));
		dest.writeLong(this.sent);
		dest.writeString(this.idAd);
		dest.writeString(this.linkAd);
		dest.writeString(this.titleAd);
		dest.writeString(this.nameFrom);
		dest.writeString(this.emailFrom);
		dest.writeString(this.phoneFrom);
        dest.writeString(this.photo);
        dest.writeString(this.logo);
        dest.writeString(this.adImage);
		dest.writeString(this.biurl);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them. Booleans come back from single
	 * bytes, where any nonzero byte means true.
	 */
	protected Message(Parcel in) {
		this.id = in.readString();
		this.isAdmin = in.readByte() != 0;
		this.subject = in.readString();
		this.message = in.readString();
		this.isRead = in.readByte() != 0;
		this.sent = in.readLong();
		this.idAd = in.readString();
		this.linkAd = in.readString();
		this.titleAd = in.readString();
		this.nameFrom = in.readString();
		this.emailFrom = in.readString();
		this.phoneFrom = in.readString();
        this.photo = in.readString();
        this.logo = in.readString();
        this.adImage = in.readString();
		this.biurl = in.readString();
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
