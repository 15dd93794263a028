/*
 * Describes a country parsed from JSON: numeric id, name, phone prefix and list of currencies.
 * Most behavior is keyed on the id. Separate switches over the same nine ids produce a URL slug, a
 * default map position, an upgrade-account address, a drawable and a time zone, each with its own
 * result for an unknown id. A static helper adds the selected country's prefix to phone numbers,
 * and the Parcel methods carry the four final fields.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Parcelable {

    /**
     * These are the prefixes that fixCountryCodePhoneIfNeeded counts as already present; a number
     * starting with any of them is left alone even if it differs from the selected country's
     * prefix.
     */
    private static final String[] COUNTRY_PREFIX_ARRAY = new String[] { "00507", "00506", "00505", "00504", "00503", "0057", "001787", "001809", "00502" };

    private final long id;

    private final String name;

    private final ArrayList<Currency> currencies;

    private final String prefix;

    /**
     * countryid comes in as a string and is parsed with Long.parseLong, so a missing or
     * non-numeric value throws NumberFormatException. An absent name or prefix becomes an empty
     * string through optString, and a missing "currency" array throws JSONException.
     */
    public Country(JSONObject json) throws JSONException {
        this.id = Long.parseLong(json.optString("countryid"));
        this.name = json.optString("name");
        this.prefix = json.optString("prefix");
        this.currencies = new ArrayList<Currency>();
        // Each array element becomes one Currency, kept in array order.
        JSONArray jArray = json.getJSONArray("currency");
        for (int i = 0; i < jArray.length(); ++i) {
            this.currencies.add(new Currency(jArray.getJSONObject(i)));
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<Currency> getCurrencies() {
        return currencies;
    }

    /**
     * Checks for null too, though both constructors here create the list.
     */
    public boolean hasCurrencies() {
        return currencies != null && !currencies.isEmpty();
    }

    /**
     * Returns the country name, a hyphen and the lang version; for example, id 934 with lang
     * version "x" gives "panama-x". Any id outside the nine cases gives null, so callers must
     * handle that.
     */
    public String getCountrySlug() {
        AppPreferences prefs = AppPreferences.getInstance();
        String langVersion = prefs.getLangVersion();

        // The long id is narrowed to int for the switch; the ids listed here all fit in an int.
        int countryId = (int) getId();
        switch (countryId) {
            case 919:
                return String.format("el-salvador-%s", langVersion);
            case 2488:
                return String.format("guatemala-%s", langVersion);
            case 934:
                return String.format("panama-%s", langVersion);
            case 905:
                return String.format("honduras-%s", langVersion);
            case 152:
                return String.format("nicaragua-%s", langVersion);
            case 2:
                return String.format("costa-rica-%s", langVersion);
            case 875:
                return String.format("dominicana-%s", langVersion);
            case 521:
                return String.format("colombia-%s", langVersion);
            case 427:
                return String.format("puerto-rico-%s", langVersion);
            default:
                return null;
        }

    }

    /**
     * Static, so it works from an id alone; the Long is unboxed and must not be null. Each known
     * id gets a fixed GPS value with 12 as its third argument, and unknown ids give null.
     */
    public static GPS getDefaultPosition(Long countryid) {
        int countryId = countryid.intValue();
        switch (countryId) {
            case 919:
                return new GPS(13.6914097, -89.2838523, 12);
            case 2488:
                return new GPS(15.783471, -90.230759, 12);
            case 934:
                return new GPS(9.0339999, -79.5044468, 12);
            case 905:
                return new GPS(14.0789935, -87.2317546, 12);
            case 152:
                return new GPS(12.105696, -86.2413306, 12);
            case 2:
                return new GPS(9.9347615, -84.1104295, 12);
            case 875:
                return new GPS(18.4766186, -69.9659554, 12);
            case 521:
                return new GPS(4.6503369, -74.2484088, 12);
            case 427:
                return new GPS(18.4395001, -66.1731763, 12);
            default:
                return null;
        }
    }

    /**
     * Builds the absolute upgrade address from the same country-and-version slug as
     * getCountrySlug, under a fixed host with "/upgrade" appended; unknown ids return null before
     * any token is added.
     */
    public String getUpgradeAccountUrl() {
        // /{country}-{version}/upgrade[?apploginhash={app-auth-token}]

        String countrySlug = null;
        String langVersion = null;
        AppPreferences prefs = AppPreferences.getInstance();
        langVersion = prefs.getLangVersion();

        int countryId = (int) getId();
        switch (countryId) {
            case 919:
                countrySlug = String.format("https://m.listings.example/el-salvador-%s/upgrade", langVersion);
                break;
            case 2488:
                countrySlug = String.format("https://m.listings.example/guatemala-%s/upgrade", langVersion);
                break;
            case 934:
                countrySlug = String.format("https://m.listings.example/panama-%s/upgrade", langVersion);
                break;
            case 905:
                countrySlug = String.format("https://m.listings.example/honduras-%s/upgrade", langVersion);
                break;
            case 152:
                countrySlug = String.format("https://m.listings.example/nicaragua-%s/upgrade", langVersion);
                break;
            case 2:
                countrySlug = String.format("https://m.listings.example/costa-rica-%s/upgrade", langVersion);
                break;
            case 875:
                countrySlug = String.format("https://m.listings.example/dominicana-%s/upgrade", langVersion);
                break;
            case 521:
                countrySlug = String.format("https://m.listings.example/colombia-%s/upgrade", langVersion);
                break;
            case 427:
                countrySlug = String.format("https://m.listings.example/puerto-rico-%s/upgrade", langVersion);
                break;
            default:
                return null;
        }

        // When a session token exists, it is appended as the apploginhash query parameter; with no
        // token, the plain address is returned.
        if (!StringUtils.isEmpty(LoginUtils.getInstance().getSessionToken())) {
            countrySlug += "?apploginhash=" + LoginUtils.getInstance().getSessionToken();
        }

        return countrySlug;
    }

    /**
     * Maps each known id to its country drawable and returns 0 for an unknown id; 0 is not a valid
     * Android resource id, so callers should check it before use.
     */
    public int getBackgroundResource() {

        int countryId = (int) getId();
        switch (countryId) {
            case 919:
                return R.drawable.ic_country_elsalvador;
            case 2488:
                return R.drawable.ic_country_guatemala;
            case 934:
                return R.drawable.ic_country_panama;
            case 905:
                return R.drawable.ic_country_honduras;
            case 152:
                return R.drawable.ic_country_nicaragua;
            case 2:
                return R.drawable.ic_country_costarica;
            case 875:
                return R.drawable.ic_country_dominicana;
            case 521:
                return R.drawable.ic_country_colombia;
            case 427:
                return R.drawable.ic_country_puertorico;
            default:
                return 0;
        }
    }

    /**
     * Uses this country's own id; the overload below accepts any id.
     */
    public DateTimeZone getAppTimeZone() {
        return getAppTimeZone((int) getId());
    }

    /**
     * Every id resolves to a zone: unknown ids fall back to America/Panama rather than null,
     * unlike the other id lookups in this class.
     */
    public DateTimeZone getAppTimeZone(int countryId) {

        switch (countryId) {
            case 919:
                return DateTimeZone.forID("America/Costa_Rica");
            case 2488:
                return DateTimeZone.forID("America/Guatemala");
            case 934:
                return DateTimeZone.forID("America/Panama");
            case 905:
                return DateTimeZone.forID("America/Costa_Rica");
            case 152:
                return DateTimeZone.forID("America/Costa_Rica");
            case 2:
                return DateTimeZone.forID("America/Costa_Rica");
            case 875:
                return DateTimeZone.forID("America/Dominica");
            case 521:
                return DateTimeZone.forID("America/Bogota");
            case 427:
                return DateTimeZone.forID("America/Puerto_Rico");
            default:
                return DateTimeZone.forID("America/Panama");
        }
    }

    /**
     * Prepends the selected country's prefix to a number that lacks one. The number is returned
     * unchanged when mobile login is off, the number is empty or an e-mail, it already starts with
     * a listed prefix, or no country is selected. Example: "61234567" with a selected country whose prefix
     * is "00507" becomes "0050761234567".
     */
    public static String fixCountryCodePhoneIfNeeded(String phoneNumber) {
        if (LoginUtils.getInstance().isFeatureLoginMobileEnabled() && StringUtils.isNotEmpty(phoneNumber) && !StringUtils.isValidEmail(phoneNumber)) {
            boolean containsPrefix = false;
            // Only the start of the number is compared, and the first matching entry ends the
            // loop.
            for (String prefix : COUNTRY_PREFIX_ARRAY) {
                if (phoneNumber.startsWith(prefix)) {
                    containsPrefix = true;
                    break;
                }
            }

            if (containsPrefix) {
                return phoneNumber;
            } else {
                Country countryInfo = AppPreferences.getInstance().getSelectedCountry();
                if (countryInfo != null) {
                    phoneNumber = countryInfo.getPrefix() + phoneNumber;
                }
                return phoneNumber;
            }
        }

        return phoneNumber;
    }

    /*
        Parcelable
     */

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order id, name, currencies, prefix must match the private constructor;
        // currencies go through writeList and come back with Currency's class loader.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeList(currencies);
        dest.writeString(prefix);
    }

    /**
     * Private and reached only through CREATOR; it assigns each final field once and creates the
     * list before readList fills it.
     */
    private Country(Parcel in) {
        id = in.readLong();
        name = in.readString();
        currencies = new ArrayList<Currency>();
        in.readList(currencies, Currency.class.getClassLoader());
        prefix = in.readString();
    }
}
