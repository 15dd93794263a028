/*
 * Holds the summary of an ad shown in a chat room and turns its price or rent into text for
 * display. Getters and setters expose most fields, but price, rent and currency are read only
 * inside getFormattedPriceWithCurrency. That method picks rent over price, formats the number and
 * puts the currency symbol from AppPreferences in front. The class also round-trips through a
 * Parcel, where writeToParcel and the package-private Parcel constructor must keep the same field
 * order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.text.NumberFormat;

public class ChatAdMetaData implements Parcelable {

    private long adid;
    private String image;
    private String title;
    private String descr;
    private boolean allowimg;
    private boolean answered;
    /**
     * A nonzero rent takes priority over price in getFormattedPriceWithCurrency.
     */
    private float price;
    private float rent;
    private String currency;

    public ChatAdMetaData() {
    }

    public ChatAdMetaData(long adid, String image, String title, String descr, boolean allowimg, boolean answered,
                          long price, long rent, String currency) {
        this.adid = adid;
        this.image = image;
        this.title = title;
        this.descr = descr;
        this.allowimg = allowimg;
        this.answered = answered;
        this.price = price;
        this.rent = rent;
        this.currency = currency;
    }

    public void setAdid(long adid) {
        this.adid = adid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setAllowimg(boolean allowimg) {
        this.allowimg = allowimg;
    }

    public String getDescr() {
        return descr;
    }

    public long getAdid() {
        return adid;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAllowimg() {
        return allowimg;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /**
     * Private, so only code in this class reads the raw price; getFormattedPriceWithCurrency is
     * its one caller here.
     */
    private float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    private float getRent() {
        return rent;
    }

    public void setRent(float rent) {
        this.rent = rent;
    }

    private String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Builds the display price as a Spanned. Example: rent 0 and price 1500 give "1500.0", which
     * parses to 1500.0, is reformatted with the shared price NumberFormat, and is returned as the
     * currency symbol, a space and that formatted text.
     */
    public Spanned getFormattedPriceWithCurrency() {
        String price;
        AppPreferences pref = AppPreferences.getInstance();
        // The stored currency value is looked up in AppPreferences to get the symbol that is
        // actually shown.
        String currency = pref.getCurrencySymbol(getCurrency());
        // A nonzero rent wins, so an ad carrying both values shows its rent.
        if (getRent() != 0) {
            price = String.valueOf(getRent());
        } else {
            price = String.valueOf(getPrice());
        }
        if (StringUtils.isEmpty(price)) {
            return null;
        }
        // If parsing fails, the unformatted string is kept and still shown after the symbol.
        try {
            double price2 = Double.valueOf(price);
            NumberFormat numberFormat = StaticResources.getInstance().getPriceFormat();
            price = numberFormat.format(price2);
        } catch (NumberFormatException e) {
            // not a number
        }
        return GenericUtils.fromHtml(currency + " " + price);
    }


    /*
        Parcelable Model
     */

    public static final Creator<ChatAdMetaData> CREATOR = new Creator<ChatAdMetaData>() {
        @Override
        public ChatAdMetaData createFromParcel(Parcel in) {
            return new ChatAdMetaData(in);
        }

        @Override
        public ChatAdMetaData[] newArray(int size) {
            return new ChatAdMetaData[size];
        }
    };


    /**
     * Writes fields in a fixed order; the Parcel constructor must read them back in exactly this
     * order and with the same types, or values land in the wrong fields. Booleans travel as one
     * byte each, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(adid);
        parcel.writeString(image);
        parcel.writeString(title);
        parcel.writeString(descr);
        parcel.writeByte((byte) (allowimg ? 1 : 0));
        parcel.writeByte((byte) (answered ? 1 : 0));
        parcel.writeFloat(price);
        parcel.writeFloat(rent);
        parcel.writeString(currency);
    }

    /**
     * Reached through CREATOR; mirrors writeToParcel and turns any nonzero byte back into true.
     */
    ChatAdMetaData(Parcel parcel) {
        adid = parcel.readLong();
        image = parcel.readString();
        title = parcel.readString();
        descr = parcel.readString();
        allowimg = parcel.readByte() != 0;
        answered = parcel.readByte() != 0;
        price = parcel.readFloat();
        rent = parcel.readFloat();
        currency = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
