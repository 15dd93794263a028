/*
 * Describes a purchasable item: an id, a description and a fee. It can be passed through a Parcel.
 * The id is checked for text markers to tell feature add-ons from ad plans and to pick an icon for
 * the feature level.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvarix.encuentra24.R;

public class PayItem implements Parcelable {
	private String id;
	private String descr;
	private double fee;

	public PayItem(String id, String descr, double fee) {
		this.id = id;
		this.descr = descr;
		this.fee = fee;
	}
	
	public PayItem() {}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public double getFee() {
		return fee;
	}
	
	public void setFee(double fee) {
		this.fee = fee;
	}

	/**
	 * Checks the id for substrings in turn and returns 0 when none matches. The id must be set
	 * before this is called, because the no-argument constructor leaves it null and contains would
	 * then throw.
	 */
	public int getAdOption() {
    	if (getId().contains("FEATPLAT-1")) {
        	return R.drawable.ic_payment_methods_platinum;
		} else if (getId().contains("FEATGOLD-1")) {
			return R.drawable.ic_payment_methods_gold;
		} else if (getId().contains("FEAT-1")) {
			return R.drawable.ic_payment_methods_silver;
		}
		return 0;
    }

    /**
     * Any id that contains "FEAT" counts as an add-on rather than a plan. For example,
     * "FEATGOLD-1" gives false.
     */
    public boolean isAdPlan() {
    	return !id.contains("FEAT");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order that the private Parcel constructor reads them.
		dest.writeString(this.id);
		dest.writeString(this.descr);
		dest.writeDouble(this.fee);
	}

	private PayItem(Parcel in) {
		this.id = in.readString();
		this.descr = in.readString();
		this.fee = in.readDouble();
	}

	public static final Parcelable.Creator<PayItem> CREATOR = new Parcelable.Creator<PayItem>() {
		@Override
		public PayItem createFromParcel(Parcel source) {
			return new PayItem(source);
		}

		@Override
		public PayItem[] newArray(int size) {
			return new PayItem[size];
		}
	};
}
