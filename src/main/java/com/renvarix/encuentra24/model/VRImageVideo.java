/*
 * Describes one VR image or video, read from a JSON object and passed between components as a
 * Parcelable. The JSON constructor fills label, path and the stereo and video flags, the setters
 * allow later changes, and writeToParcel and the private Parcel constructor must keep the same
 * field order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VRImageVideo implements Parcelable {

    public static final Creator<VRImageVideo> CREATOR = new Creator<VRImageVideo>() {
        @Override
        public VRImageVideo createFromParcel(Parcel in) {
            return new VRImageVideo(in);
        }

        @Override
        public VRImageVideo[] newArray(int size) {
            return new VRImageVideo[size];
        }
    };
    private String label;
    private String path;
    private boolean isstereo;
    private boolean isvideo;

    /**
     * label and path are required, and getString throws JSONException when either is missing;
     * stereo defaults to false. A missing media key gives an empty string, so isvideo is true only
     * for exactly "video", and a value such as "image" gives false.
     */
    public VRImageVideo(JSONObject jsonObject) throws JSONException {
        this.label = jsonObject.getString("label");
        this.path = jsonObject.getString("path");
        this.isstereo = jsonObject.optBoolean("stereo", false);
        String media = jsonObject.optString("media");
        this.isvideo = media.equals("video");

    }

    /**
     * Reads in the order writeToParcel writes: two strings, then one byte per flag.
     */
    private VRImageVideo(Parcel in) {
        label = in.readString();
        path = in.readString();
        isstereo = in.readByte() != 0;
        isvideo = in.readByte() != 0;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isIsstereo() {
        return isstereo;
    }

    public void setIsstereo(boolean isstereo) {
        this.isstereo = isstereo;
    }

    public boolean isIsvideo() {
        return isvideo;
    }

    public void setIsvideo(boolean isvideo) {
        this.isvideo = isvideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(path);
        dest.writeByte((byte) (isstereo ? 1 : 0));
        dest.writeByte((byte) (isvideo ? 1 : 0));
    }
}
