/*
 * Holds the user's link state for one social network, parsed from a JSON object whose network code
 * is passed separately. The constructor maps the code to an internal int and reads the status. It
 * fills username, image, link and the optional autopublish and autologin settings only for a
 * connected entry that has a data object. That int picks the localized name and drawable, and
 * instances cross components as a Parcel, where the private constructor reads fields in exactly
 * the order writeToParcel writes them.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSocialNetwork implements Parcelable, Serializable {

    public static final Creator<UserSocialNetwork> CREATOR = new Creator<UserSocialNetwork>() {
        @Override
        public UserSocialNetwork createFromParcel(Parcel in) {
            return new UserSocialNetwork(in);
        }

        @Override
        public UserSocialNetwork[] newArray(int size) {
            return new UserSocialNetwork[size];
        }
    };
    /**
     * Only these three ids come out of the JSON constructor, and the name and icon switches test
     * them.
     */
    private static final int TWITTER = 0;
    private static final int FACEBOOK = 1;
    private static final int GOOGLE = 2;
    private boolean connected;
    private String userName;
    private String imgUrl;
    private String link;
    /**
     * The can-flags record whether the key existed in data at all; the value flags stay false when
     * it did not.
     */
    private boolean canAutopublish;
    private boolean autopublish;
    private boolean canAutologin;
    private boolean autologin;
    private int socialNetwork;
    private String socialNetworkCode;

    /**
     * Throws JSONException for a code other than facebook, google or twitter, and for a status
     * other than connected or notconnected. Example: facebook, connected, no data key gives a
     * connected entry whose userName, imgUrl and link stay null.
     */
    public UserSocialNetwork(String socialNetworkCode, JSONObject jsonObject)
            throws JSONException {
        switch (socialNetworkCode) {
            case "facebook":
                socialNetwork = FACEBOOK;
                break;
            case "google":
                socialNetwork = GOOGLE;
                break;
            case "twitter":
                socialNetwork = TWITTER;
                break;
            default:
                throw new JSONException("Social Network not supported:" + socialNetworkCode);
        }

        this.socialNetworkCode = socialNetworkCode;

        // A missing status becomes an empty string here and so reaches the exception below.
        String status = jsonObject.optString("status");
        if ("connected".equals(status)) {
            connected = true;
        } else if ("notconnected".equals(status)) {
            connected = false;
        } else {
            throw new JSONException("Social Network status not supported:" + status);
        }

        // For a notconnected entry, data is ignored even when it is present.
        if (connected && jsonObject.has("data")) {
            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
            userName = dataJsonObject.optString("username");
            imgUrl = dataJsonObject.optString("profileimg");

            // Presence decides whether the option is offered: {"autopublish": false} gives
            // canAutopublish true and autopublish false.
            if (dataJsonObject.has("autopublish")) {
                canAutopublish = true;
                autopublish = dataJsonObject.optBoolean("autopublish");
            } else {
                canAutopublish = false;
            }

            if (dataJsonObject.has("autologin")) {
                canAutologin = true;
                autologin = dataJsonObject.optBoolean("autologin");
            } else {
                canAutologin = false;
            }

            link = dataJsonObject.optString("link");
        }
    }

    /**
     * Must mirror writeToParcel field for field; each boolean is one byte, nonzero meaning true.
     */
    private UserSocialNetwork(Parcel in) {
        connected = in.readByte() != 0;
        userName = in.readString();
        imgUrl = in.readString();
        link = in.readString();
        canAutopublish = in.readByte() != 0;
        autopublish = in.readByte() != 0;
        canAutologin = in.readByte() != 0;
        autologin = in.readByte() != 0;
        socialNetwork = in.readInt();
        socialNetworkCode = in.readString();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserName() {
        return userName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean canAutopublish() {
        return canAutopublish;
    }

    public boolean isAutopublish() {
        return autopublish;
    }

    public boolean canAutologin() {
        return canAutologin;
    }

    public boolean isAutologin() {
        return autologin;
    }

    private int getSocialNetwork() {
        return socialNetwork;
    }

    public String getSocialNetworkCode() {
        return socialNetworkCode;
    }

    /**
     * The empty string is a fallback for an id outside the three constants, which only a Parcel
     * could carry since both constructors are the only writers.
     */
    public String getSocialNetworkName() {
        switch (getSocialNetwork()) {
            case FACEBOOK:
                return ResourceUtils.getString(R.string.TR_FACEBOOK);
            case GOOGLE:
                return ResourceUtils.getString(R.string.TR_GOOGLE);
            case TWITTER:
                return ResourceUtils.getString(R.string.TR_TWITTER);
        }
        return "";
    }

    /**
     * Returns 0 when no constant matches.
     */
    public int getSocialNetworkIcon() {
        switch (getSocialNetwork()) {
            case FACEBOOK:
                return R.drawable.ic_fb;
            case GOOGLE:
                return R.drawable.ic_google;
            case TWITTER:
                return R.drawable.ic_twitter;
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding a field means writing it here and reading it at the same position in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(userName);
        dest.writeString(imgUrl);
        dest.writeString(link);
        dest.writeByte((byte) (canAutopublish ? 1 : 0));
        dest.writeByte((byte) (autopublish ? 1 : 0));
        dest.writeByte((byte) (canAutologin ? 1 : 0));
        dest.writeByte((byte) (autologin ? 1 : 0));
        dest.writeInt(socialNetwork);
        dest.writeString(socialNetworkCode);
    }
}
