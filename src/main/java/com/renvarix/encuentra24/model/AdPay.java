/*
 * Captures a payment response from JSON: top-level status, tax amount, HTML content, ad status,
 * data and client secret, plus order details taken from an optional nested "adinfo" object. It
 * translates the server's ad status phrases into short status codes and into the message resource
 * to show. The object can be passed between components as a Parcelable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvarix.encuentra24.R;

import org.json.JSONObject;

public class AdPay implements Parcelable {

    private final String status;
    private final double itbm;
    private final String contentHTML;
    private String id;
    private String orderId;
    private String details;
    private double amount;
    private String oDate;
    private String userId;
    private String adId;
    private String tType;
    private final String adStatus;
    private final String data;
    private final String clientSecret;

    public AdPay(JSONObject jsonObject) {
        this.clientSecret = jsonObject.optString("client_secret");
        this.status = jsonObject.optString("status");
        // "itbm" and the nested "amount" both come from optDouble, which returns NaN when the key
        // is missing or not numeric.
        this.itbm = jsonObject.optDouble("itbm");
        this.contentHTML = jsonObject.optString("content");
        this.adStatus = jsonObject.optString("adstatus");
        this.data = jsonObject.optString("data");

        // Without "adinfo" the order fields keep their defaults: null for the strings and 0.0 for
        // amount.
        JSONObject adInfo = jsonObject.optJSONObject("adinfo");
        if (adInfo != null) {
            this.id = adInfo.optString("id");
            this.orderId = adInfo.optString("order_id");
            this.details = adInfo.optString("details");
            this.amount = adInfo.optDouble("amount");
            this.oDate = adInfo.optString("odate");
            this.userId = adInfo.optString("userid");
            this.adId = adInfo.optString("adid");
            this.tType = adInfo.optString("ttype");
        }
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public double getItbm() {
        return itbm;
    }

    public String getContentHTML() {
        return contentHTML;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDetails() {
        return details;
    }

    public double getAmount() {
        return amount;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Maps each known phrase to a short code, e.g. "ad abused" to "review" and "payment pending"
     * to "pending"; any other value, including null, falls back to "active".
     */
    public String getAdStatus() {
        if ("ad disabled".equals(adStatus)) {
            return "disabled";
        } else if ("ad abused".equals(adStatus)) {
            return "review";
        } else if ("ad expired".equals(adStatus)) {
            return "expired";
        } else if ("ad draft".equals(adStatus)) {
            return "draft";
        } else if ("ad active".equals(adStatus)) {
            return "active";
        } else if ("payment pending".equals(adStatus)) {
            return "pending";
        }
        return "active";
    }

    /**
     * Expired and payment-pending ads share the pending-payment message and abused ads get the
     * review message. Every other status, known or not, gets the published message.
     */
    public int getAdStatusStringResource() {
        if ("ad abused".equals(adStatus)) {
            return R.string.TR_ANUNCIO_PUBLICADO_REVISION;
        } else if ("ad expired".equals(adStatus) || "payment pending".equals(adStatus)) {
            return R.string.TR_ANUNCIO_PENDIENTE_PAGO;
        } else {
            return R.string.TR_ANUNCIO_PUBLICADO_CORRECTAMENTE;
        }
    }

    /**
     * Writes every field, including the nested order fields, in a fixed order that the Parcel
     * constructor must read back identically; adding a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeDouble(itbm);
        dest.writeString(contentHTML);
        dest.writeString(id);
        dest.writeString(orderId);
        dest.writeString(details);
        dest.writeDouble(amount);
        dest.writeString(oDate);
        dest.writeString(userId);
        dest.writeString(adId);
        dest.writeString(tType);
        dest.writeString(adStatus);
        dest.writeString(data);
        dest.writeString(clientSecret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android's Parcel machinery recreate AdPay through the private Parcel constructor.
     */
    public static final Creator<AdPay> CREATOR = new Creator<AdPay>() {
        @Override
        public AdPay createFromParcel(Parcel in) {
            return new AdPay(in);
        }

        @Override
        public AdPay[] newArray(int size) {
            return new AdPay[size];
        }
    };

    /**
     * Rebuilds the object field by field in writeToParcel's order, so null strings come back as
     * null and payments without adinfo keep their 0.0 amount.
     */
    private AdPay(Parcel in) {
        status = in.readString();
        itbm = in.readDouble();
        contentHTML = in.readString();
        id = in.readString();
        orderId = in.readString();
        details = in.readString();
        amount = in.readDouble();
        oDate = in.readString();
        userId = in.readString();
        adId = in.readString();
        tType = in.readString();
        adStatus = in.readString();
        data = in.readString();
        clientSecret = in.readString();
    }
}
