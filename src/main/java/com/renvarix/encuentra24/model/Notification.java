/*
 * Holds one notification setting that is read from JSON and can be passed between components
 * through a Parcel. All five JSON keys are required. After construction, only the active flag can
 * be changed.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable {
	private String id;
	private String title;
	private boolean canUserDisable;
	private boolean onlyLoggedIn;
	private boolean active;

	/**
	 * getString and getBoolean throw JSONException when a key is missing or cannot be converted.
	 * Unlike the opt calls in the other models, a partial record is rejected outright.
	 */
	public Notification(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		title = jsonObject.getString("title");
		canUserDisable = jsonObject.getBoolean("canuserdisable");
		onlyLoggedIn = jsonObject.getBoolean("onlyloggedin");
		active = jsonObject.getBoolean("active");
	}
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isCanUserDisable() {
		return canUserDisable;
	}
	
	public boolean isOnlyLoggedIn() {
		return onlyLoggedIn;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of the three boolean bytes must match the private Parcel constructor. Swapping
		// two of them would silently exchange those flags.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeByte((byte) (this.canUserDisable ? 1 : 0));
		dest.writeByte((byte) (this.onlyLoggedIn ? 1 : 0));
		dest.writeByte((byte) (this.active ? 1 : 0));
	}

	private Notification(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.canUserDisable = in.readByte() != 0;
		this.onlyLoggedIn = in.readByte() != 0;
		this.active = in.readByte() != 0;
	}

	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
		@Override
		public Notification createFromParcel(Parcel source) {
			return new Notification(source);
		}

		@Override
		public Notification[] newArray(int size) {
			return new Notification[size];
		}
	};
}
