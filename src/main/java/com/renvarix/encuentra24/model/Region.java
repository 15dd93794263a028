/*
 * Represents a region that can sit as Category2 data inside a Node tree. The short constructor
 * reads only the leaf flag, the name and the slug. The long one also reads the parent, fieldset,
 * coordinates, zoom and sort order, and takes the slug from the caller. Equality and hashing use
 * the slug alone.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvarix.encuentra24.ads.add.adapters.Category2;

import java.io.Serializable;

import org.json.JSONObject;
import org.norvevik.g.maps.model.LatLng;

public class Region implements Parcelable, Category2, Serializable {
	private final String name;
	private final boolean isLeaf;
	private String fieldset;
	private final String slug;
	private String parent;
	private double latitude;
	private double longitude;
	private int mapZoom;
	private int sort;
	private String path;

	/**
	 * parent, fieldset, coordinates, zoom and sort keep their defaults here, which are null or 0.
	 */
	public Region(JSONObject rec){
		isLeaf=rec.optBoolean("isleaf");
		// Removes the "&gt;" entity from names. The other constructor does the same.
		name=rec.optString("name").replace("&gt;","");
		slug=rec.optString("slug");
	}

	/**
	 * Here the slug comes from the argument, and any "slug" key inside rec is not read.
	 */
	public Region(String slug, JSONObject rec) {
		isLeaf=rec.optBoolean("isleaf");

		name=rec.optString("name").replace("&gt;","");
		parent=rec.optString("parent");
		fieldset=rec.optString("fieldset");
		this.slug = slug;
		// Both keys must be present. Otherwise latitude and longitude stay 0, and getPosition
		// returns (0, 0).
		if (rec.has("lat") && rec.has("lon")) {
			latitude = rec.optDouble("lat");
			longitude = rec.optDouble("lon");
		}
		mapZoom = rec.optInt("zoom");
		sort = rec.optInt("sortnr");
	}
	
	@Override
	public int getImageResource() {
		// Regions have no image, so a Node holding regions resolves its image resource to 0.
		return 0;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isLeaf() {
		return isLeaf;
	}
	
	@Override
	public int getSort() {
		return sort;
	}

	@Override
	public String getSlug() {
		return slug;
	}

	public int getMapZoom() {
		return mapZoom;
	}

	public LatLng getPosition() {
		return new LatLng(latitude, longitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * sort and path are not written, so a region read back from a Parcel has sort 0 and path null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeByte((byte) (this.isLeaf ? 1 : 0));
		dest.writeString(this.fieldset);
		dest.writeString(this.slug);
		dest.writeString(this.parent);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeInt(this.mapZoom);
	}

	protected Region(Parcel in) {
		this.name = in.readString();
		this.isLeaf = in.readByte() != 0;
		this.fieldset = in.readString();
		this.slug = in.readString();
		this.parent = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.mapZoom = in.readInt();
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		@Override
		public Region createFromParcel(Parcel source) {
			return new Region(source);
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Region)) {
            return false;
        }

        Region location = (Region) o;
        // Two regions with the same slug are equal, even when their names or coordinates differ.
        return (this.slug.equals(location.slug));
    }

    @Override
    public int hashCode() {
        return 37 + this.slug.hashCode();
    }

}
