/*
 * Builds a listing model from a server JSON object. Known keys go into typed fields, and every
 * top-level key is also copied into a map of strings and string lists that most getters read
 * through getFieldsetString and getFieldsetStringList. The JSON constructor fills that map before
 * it derives the title, description and sold flag, so those steps rely on that order. The object
 * is passed between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. Promotion flags in the map choose the
 * badge icons and drive compareTo, while equals and hashCode rest only on the numeric id.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.PhoneUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import java9.util.Objects;
import java9.util.Optional;
import java9.util.Sets;
import java9.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norvevik.g.maps.model.LatLng;

public class Ad implements Parcelable, Comparable<Ad> {

    /**
     * Values for the type field. The two-argument constructor takes any of them, and the JSON
     * constructor always sets TYPE_AD.
     */
    public static int TYPE_AD = 0;
    public static int TYPE_PLAT_PLUS = 1;
    public static int TYPE_BANNER = 2;
    public static int TYPE_INFO_CARD = 3;
    public static int TYPE_BANNER_MELSADEX = 4;

    /**
     * The only field used by equals and hashCode. It comes from the JSON "id" key (0 when absent)
     * or, in the two non-JSON constructors, from a random number between 0 and 999999.
     */
    private final long id;
    private String adPlan;
    private Date createdDate;
    private Date updatedDate;
    private Date expiredDate;
    private int usdPrice;
    private int usdRent;
    private Double lat;
    private Double lng;
    private int zoom;
    private boolean contactEmail;
    private int adviews;
    private int adfavorites;
    private int adChats;
    private int adCalls;
    private int adMessages;
    private boolean approvedUser;
    /**
     * Holds every non-empty top-level JSON value, stored either as a String or as an
     * ArrayList<String>. Many getters look up keys here instead of using dedicated fields.
     */
    private HashMap<String, Object> fieldsets = new HashMap<>();
    private String pendingPaymentUrl;
    private double pendingPaymentAmount;

    /**
     * Stays null unless the JSON carried a "pending" object, so readers such as hasPlanInPending
     * must check for null.
     */
    private ArrayList<PayItem> pendingItems;

    private boolean adHasChat;
    private boolean userHasChat;
    private String userId;
    private int maxImages;
    private boolean sold;
    private String title;
    private String description;
    private boolean isExpired;

    private boolean isDraft;
    private String adStatus;
    private String inspection;
    private String valuation;
    private String repost;
    private String canvaluate;
    private String caninspectcar;
    private String biurl;
    private boolean biSent = false;
    private ArrayList<VRImageVideo> vrImages = new ArrayList<>();
    private String banner;
    private boolean isMobile;
    private boolean isMobile2;
    private int type;
    private String content;
    private boolean c2cenabled;
    private String c2cbuyurl;
    private String mainVideo;

    /**
     * Exact category slugs in both languages for which hasRealEstateGraph returns true. A slug
     * that is absent or differs by one character does not match.
     */
    private final Set<String> setRealEstateGraphCategorySlugsRequirement =  Sets.of("bienes-raices-alquiler", "real-estate-for-rent", "bienes-raices-alquiler-casas-en-el-interior",
                "real-estate-for-rent-country-houses", "bienes-raices-alquiler-apartamentos-amueblados", "real-estate-for-rent-furnished-apartments-houses",
                "bienes-raices-alquiler-apartamentos", "real-estate-for-rent-apartments", "bienes-raices-alquiler-casas", "real-estate-for-rent-houses",
                "bienes-raices-alquiler-cuartos", "real-estate-for-rent-rooms", "bienes-raices-alquiler-comercios", "real-estate-for-rent-comercial",
                "bienes-raices-alquiler-alquiler-de-oficinas", "real-estate-for-rent-offices", "bienes-raices-alquiler-negocios",
                "real-estate-for-rent-business", "bienes-raices-alquiler-casas-de-playa", "real-estate-for-rent-beach-homes",

            "bienes-raices-venta-de-propiedades", "real-estate-for-sale", "bienes-raices-venta-de-propiedades-en-islas", "real-estate-for-sale-island-properties",
                "bienes-raices-venta-de-propiedades-edificios", "real-estate-for-sale-buildings", "bienes-raices-venta-de-propiedades-oficinas", "real-estate-for-sale-offices",
                "bienes-raices-venta-de-propiedades-comercios", "real-estate-for-sale-commercial", "bienes-raices-venta-de-propiedades-casas",
                "real-estate-for-sale-houses-homes", "bienes-raices-venta-de-propiedades-negocios", "real-estate-for-sale-business",
                "bienes-raices-venta-de-propiedades-casas-en-el-interior", "real-estate-for-sale-country-houses", "bienes-raices-venta-de-propiedades-casas-y-terrenos-de-playas",
                "real-estate-for-sale-beachfront-homes-and-lots", "bienes-raices-venta-de-propiedades-apartamentos",
                "real-estate-for-sale-apartments-condos");


    public Ad() {
        // Without server data, the id is random, so two such ads compare equal only if the draws
        // happen to collide.
        final Random rand = new Random();
        id = rand.nextInt(1000000);
    }
    public Ad(int type, String content) {
        final Random rand = new Random();
        id = rand.nextInt(1000000);
        this.type = type;
        this.content = content;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later field and corrupts the object.
     */
    protected Ad(Parcel in) {
        id = in.readLong();
        adPlan = in.readString();
        long mLong = in.readLong();
        // writeToParcel writes -1 in place of a null Date, so -1 is turned back into null here.
        createdDate = mLong == -1 ? null : new Date(mLong);
        mLong = in.readLong();
        updatedDate = mLong == -1 ? null : new Date(mLong);
        mLong = in.readLong();
        expiredDate = mLong == -1 ? null : new Date(mLong);

        usdPrice = in.readInt();
        usdRent = in.readInt();
        // readValue pairs with writeValue, so a null coordinate comes back as null rather than 0.
        lat = (Double) in.readValue(Double.class.getClassLoader());
        lng = (Double) in.readValue(Double.class.getClassLoader());
        zoom = in.readInt();
        contactEmail = in.readByte() != 0;
        adviews = in.readInt();
        adfavorites = in.readInt();
        adChats = in.readInt();
        adCalls = in.readInt();
        adMessages = in.readInt();
        approvedUser = in.readByte() != 0;
        // The map was written with writeSerializable, so it is read back the same way and cast to
        // the declared type.
        fieldsets = (HashMap<String, Object>) in.readSerializable();
        pendingPaymentUrl = in.readString();
        pendingPaymentAmount = in.readDouble();
        // Pairs with writeTypedList, so a list that was null on writing comes back as null.
        pendingItems = in.createTypedArrayList(PayItem.CREATOR);
        maxImages = in.readInt();

        userId = in.readString();
        adHasChat = in.readByte() != 0;
        userHasChat = in.readByte() != 0;
        sold = in.readByte() != 0;
        isDraft = in.readByte() != 0;
        isExpired = in.readByte() != 0;

        title = in.readString();
        description = in.readString();
        adStatus = in.readString();
        inspection = in.readString();
        valuation = in.readString();
        repost = in.readString();
        caninspectcar = in.readString();
        canvaluate = in.readString();
        biurl = in.readString();
        biSent = in.readByte() != 0;
        vrImages = in.createTypedArrayList(VRImageVideo.CREATOR);
        banner = in.readString();
        isMobile = in.readByte() != 0;
        isMobile2 = in.readByte() != 0;
        type = in.readInt();
        content = in.readString();
        c2cenabled = in.readByte() != 0;
        c2cbuyurl = in.readString();
        mainVideo = in.readString();

    }

    public Ad(JSONObject jsonObject) throws JSONException {
        type = Ad.TYPE_AD;
        id = jsonObject.optLong("id");
        adPlan = jsonObject.optString("adplan");

        try {
            // The server sends seconds, so the value is multiplied by 1000 to get milliseconds;
            // "1700" becomes 1,700,000 ms. A missing key or a non-numeric value throws, and the
            // catch leaves the date null.
            createdDate = new Date(Long.parseLong(jsonObject.getString("datecreated")) * 1000);
        } catch (Exception e) {
            createdDate = null;
        }

        try {
            updatedDate = new Date(Long.parseLong(jsonObject.getString("dateupdated")) * 1000);
        } catch (Exception e) {
            updatedDate = null;
        }

        try {
            expiredDate = new Date(Long.parseLong(jsonObject.getString("dateexpire")) * 1000);
        } catch (Exception e) {
            expiredDate = null;
        }

        adHasChat = jsonObject.optBoolean("adhaschat");
        userHasChat = jsonObject.optBoolean("userhaschat");
        userId = jsonObject.optString("userid");



        usdPrice = jsonObject.optInt("usdprice");
        usdRent = jsonObject.optInt("usdrent");
        // optDouble returns NaN for a missing key, so after this constructor the coordinates are
        // never null but may be NaN, which hasValidLocation rejects.
        lat = jsonObject.optDouble("lat");
        lng = jsonObject.optDouble("lon");
        zoom = jsonObject.optInt("zoom");
        contactEmail = jsonObject.optBoolean("contactemail");

        c2cenabled = jsonObject.optBoolean("c2cenabled");
        c2cbuyurl = jsonObject.optString("c2cbuyurl");

        // Each counter keeps its default of 0 when its sub-object or its "count" entry is absent.
        if (jsonObject.has("statistics")) {
            JSONObject statistics = jsonObject.optJSONObject("statistics");
            if (statistics != null) {
                JSONObject adView = statistics.optJSONObject("adview");
                if (adView != null) {
                    this.adviews = adView.optInt("count");
                }
                JSONObject favorite = statistics.optJSONObject("favorite");
                if (favorite != null) {
                    this.adfavorites = favorite.optInt("count");
                }
                JSONObject chat = statistics.optJSONObject("chat");
                if (chat != null) {
                    this.adChats = chat.optInt("count");
                }
                JSONObject call = statistics.optJSONObject("call");
                if (call != null) {
                    this.adCalls = call.optInt("count");
                }
                JSONObject message = statistics.optJSONObject("message");
                if (message != null) {
                    this.adMessages = message.optInt("count");
                }
            }
        }
        // Only the "make" entry of the nested object is kept. A value that is not an object leaves
        // the field null.
        if (jsonObject.has("inspection")) {
            JSONObject inspection = jsonObject.optJSONObject("inspection");
            if (inspection != null) {
                this.inspection = inspection.optString("make");
            }
        }
        if (jsonObject.has("valuation")) {
            JSONObject valuation = jsonObject.optJSONObject("valuation");
            if (valuation != null) {
                this.valuation = valuation.optString("make");
            }
        }
        approvedUser = jsonObject.optBoolean("approveduser");
        // The image limit arrives as a string and stays 0 when the key is absent or empty.
        String maximages = jsonObject.optString("maximages");
        if (maximages != null && !maximages.isEmpty()) {
            this.maxImages = Integer.valueOf(maximages);
        }

        // The pending items list is created only here, so an ad without a "pending" object keeps a
        // null list.
        if (jsonObject.has("pending")) {
            JSONObject pending = jsonObject.optJSONObject("pending");
            if (pending != null) {
                pendingPaymentUrl = pending.optString("link");
                pendingPaymentAmount = pending.optDouble("amount");
                JSONArray details = pending.optJSONArray("details");

                pendingItems = new ArrayList<>();
                for (int i = 0; details != null && i < details.length(); i++) {
                    JSONObject item = details.optJSONObject(i);
                    pendingItems.add(new PayItem(item.optString("id"), item.optString("descr"), item.optDouble("fee")));
                }

            }
        }
        // Runs after the pending block, so a non-null "draft" object overwrites the payment link
        // and amount taken from "pending". The isNull check is needed because getJSONObject throws
        // on a JSON null.
        if(jsonObject.has("draft")) {
            if(!jsonObject.isNull("draft")) {
                JSONObject draft = jsonObject.getJSONObject("draft");
                pendingPaymentUrl = draft.optString("link");
                pendingPaymentAmount = draft.optDouble("amount");
            }
        }
        // Copies every top-level key into fieldsets, nested objects included, which are stored as
        // their JSON text. This must finish before the title, description and sold steps below,
        // because they read from the map.
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.opt(key);
            // Arrays keep only their non-empty string entries. An array whose entries are all
            // empty is not stored at all, so hasFieldset returns false for it.
            if (value instanceof JSONArray) {
                //It's an array!!

                ArrayList<String> newValues = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    String opt = ((JSONArray) value).optString(i);
                    if (!StringUtils.isEmpty(opt)) {
                        newValues.add(opt);
                    }
                }
                if (!newValues.isEmpty()) {
                    fieldsets.put(key, newValues);
                }

            } else {
                // Scalars are stored as optString text, so a JSON boolean true becomes the string
                // "true", which is what the featured checks compare against.
                if (!StringUtils.isEmpty(String.valueOf(value))) {
                    fieldsets.put(key, jsonObject.optString(key));
                }
            }
        }

        // Vehicle fieldsets build the title from make and model, so "Ford" and "Focus" give "Ford
        // Focus". Other fieldsets use f_title. In both cases fromHtml turns markup into plain
        // text.
        switch (getFieldsetType()) {
            case "auto":
            case "Moto":
            case "Truck1":
                setTitle(GenericUtils.fromHtml(getFieldsetString("f_make") + " " +
                        getFieldsetString("f_model")).toString());
                break;
            default:
                setTitle(GenericUtils.fromHtml(getFieldsetString("f_title")).toString());
                break;
        }

        // Falls back to f_descr1 only when f_descr renders to empty plain text, for example when
        // it is absent or contains nothing but markup.
        if (!GenericUtils.fromHtml(StringUtils.nullToEmpty(getFieldsetString("f_descr"))).toString().isEmpty()) {
            setDescription(GenericUtils.fromHtml(StringUtils.nullToEmpty(getFieldsetString("f_descr"))).toString());
        } else {
            setDescription(GenericUtils.fromHtml(StringUtils.nullToEmpty(getFieldsetString("f_descr1"))).toString());
        }
        adStatus = jsonObject.optString("adstatus");
        // Sold covers four f_sold values. These are the same values that getSoldTag turns into
        // labels.
        sold = "sold".equals(getFieldsetString("f_sold")) || "rented".equals(getFieldsetString("f_sold")) || "hired".equals(getFieldsetString("f_sold")) || "unavailable".equals(getFieldsetString("f_sold"));

        // getAdStatus maps the raw server value "ad expired" to "expired", so only that raw value
        // sets the expired flag here.
        if (getAdStatus().equals("expired")) setExpired(true);

        repost = jsonObject.optString("repost");
        caninspectcar = jsonObject.optString("caninspectcar");
        canvaluate = jsonObject.optString("canvaluate");

            // getString turns a JSON null into the text "null", so that text is filtered out and
            // the field stays null.
            if (jsonObject.has("biurl")) {
                if (jsonObject.getString("biurl") != null && !jsonObject.getString("biurl").equals("null")) {
                    biurl = jsonObject.getString("biurl");
                }
            }

            // getJSONArray throws JSONException out of the constructor when "vrimages" is present
            // but is not an array.
            if (jsonObject.has("vrimages")) {
                JSONArray mImages = jsonObject.getJSONArray("vrimages");
                if (mImages != null) {
                    for (int i = 0; i < mImages.length(); i++) {
                        vrImages.add(new VRImageVideo(mImages.getJSONObject(i)));
                    }
                }
            }

            if (jsonObject.has("banner")) {
                if (jsonObject.getString("banner") != null && !jsonObject.getString("banner").equals("null")) {
                    banner = jsonObject.getString("banner");
                }
            }

            // When the key is absent, the first phone counts as mobile and the second does not.
            // The isMobile getters also require a number to be present.
            if(jsonObject.has("f_phone_ismobile") ) {
                isMobile = jsonObject.getBoolean("f_phone_ismobile");
            } else {
                isMobile = true;
            }
        if(jsonObject.has("f_phone2_ismobile") ) {
            isMobile2 = jsonObject.getBoolean("f_phone2_ismobile");
        } else {
            isMobile2 = false;
        }
        if(jsonObject.has("mainvideo") ) {
            // A JSON null gives the text "null" here, which hasMainVideo treats as having no
            // video.
            mainVideo = jsonObject.getString("mainvideo");
        }

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the live list, so changes made by callers are visible to this ad and are parcelled
     * with it.
     */
    public ArrayList<VRImageVideo> getVrImages() {
        return vrImages;
    }

    public void setVrImages(ArrayList<VRImageVideo> vrImages) {
        this.vrImages = vrImages;
    }

    public String getCaninspectcar() {
        return caninspectcar;
    }

    public String getCanvaluate() {
        return canvaluate;
    }

    public String getRepost() {
        return repost;
    }

    public void setRepost(String repost) {
        this.repost = repost;
    }

    public String getInspection() {return inspection;}

    public String getValuation() {
        return valuation;
    }

    public int getAdChats() {
        return adChats;
    }

    public int getAdCalls() {
        return adCalls;
    }

    public int getAdMessages() {
        return adMessages;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public boolean isAdHasChat() {
        return adHasChat;
    }

    public boolean isUserHasChat() {
        return userHasChat;
    }

    public String getUserId() {
        return userId;
    }

    public ArrayList<PayItem> getPendingItems() {
        return pendingItems;
    }

    /**
     * Empties the list returned by getPendingItems in place, so earlier callers holding that list
     * see it emptied.
     */
    public void clearPendingItems() {
        pendingItems.clear();
    }

    public int getMaxImages() {
        return maxImages;
    }

    public long getId() {
        return id;
    }

    public String getAdPlan() {
        return adPlan;
    }

    public String getCategoryName() {
        return getFieldsetString("categoryname");
    }

    public String getCategorySlug() {
        return getFieldsetString("categoryslug");
    }

    /**
     * Substring match on the slug, so any subcategory containing either fragment counts. A missing
     * slug reads as "" and gives false.
     */
    public boolean isRealEstate(){
        return getFieldsetString("categoryslug").contains("bienes-raices") ||
                getFieldsetString("categoryslug").contains("real-estate");
    }
    public boolean isCars(){
        return getFieldsetString("categoryslug").contains("autos") ||
                getFieldsetString("categoryslug").contains("cars-auto-trucks");
    }
    public boolean isJobs(){
        return getFieldsetString("categoryslug").contains("empleos") ||
                getFieldsetString("categoryslug").contains("jobs-work-employ");
    }

    public boolean hasRealEstateGraph(){
        return setRealEstateGraphCategorySlugsRequirement.contains(getFieldsetString("categoryslug"));
    }

    /**
     * Unlike isJobs, this needs an exact slug match, so a deeper subcategory of job offers does
     * not count.
     */
    public boolean isJobsOffer(){
        return getFieldsetString("categoryslug").equals("empleos-ofertas-de-trabajos") ||
                getFieldsetString("categoryslug").equals("jobs-work-employ-job-offers");
    }

    public boolean isJobsISearch() {
        return getFieldsetString("categoryslug").equals("empleos-yo-busco") ||
                getFieldsetString("categoryslug").equals("jobs-work-employ-job-searchers");
    }

    public String getFieldsetType() {
        return getFieldsetString("fieldset");
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getCountryId() {
        return getFieldsetString("countryid");
    }

    public String getRegionName() {
        return getFieldsetString("regionname");
    }

    public int getUsdPrice() {
        return usdPrice;
    }

    public int getUsdRent() {
        return usdRent;
    }

    public String getCompanyLogo() {
        return getFieldsetString("companyphoto");
    }

    public String getContactPhoto() {
        return getFieldsetString("userimage");
    }

    public ArrayList<String> getImages() {
        return getFieldsetStringList("images");
    }

    /**
     * Stores the list under the same key that getImages reads.
     */
    public void setImages(ArrayList<String> images) {
        fieldsets.put("images", images);
    }

    public String getBiurl() {
        return biurl;
    }

    public void setBiurl(String biurl) {
        this.biurl = biurl;
    }

    public boolean isBiSent() {
        return biSent;
    }

    public void setBiSent(boolean biSent) {
        this.biSent = biSent;
    }

    public int getAdfavorites() {
        return adfavorites;
    }

    public String getBanner() {
        return banner;
    }

    public boolean isMobile() {
        // The flag alone is not enough: the decoded f_phone value must also be non-empty.
        return !PhoneUtils.decodePhone(getFieldsetString("f_phone")).isEmpty() && isMobile;
    }
    public boolean isMobile2() {
        return !PhoneUtils.decodePhone(getFieldsetString("f_phone2")).isEmpty() && isMobile2;
    }

    public boolean isSold() {
        return sold;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    /**
     * True when at least one pending item is a plan purchase. A null list gives false.
     */
    public boolean hasPlanInPending() {
        boolean hasPlanInPending = false;
        if(getPendingItems()!=null){
            for (PayItem item : getPendingItems()) {
                if(item.isAdPlan()){
                    hasPlanInPending= true;
                }
            }
        }
        return hasPlanInPending;
    }

    /**
     * Maps raw server status text to short UI states, with "ad abused" becoming "review". Unknown
     * or null values fall back to "active".
     */
    public String getAdStatus() {
        if("ad disabled".equals(adStatus)) {
            return "disabled";
        }
        if("ad abused".equals(adStatus)) {
            return "review";
        }
        if("ad expired".equals(adStatus)) {
            return "expired";
        }
        if("ad draft".equals(adStatus)) {
            return "draft";
        }
        if("ad active".equals(adStatus)) {
            return "active";
        }
        if("payment pending".equals(adStatus)) {
            return "pending";
        }
        return "active";
    }

    /**
     * Only the abused status selects the under-review message; every other status gets the
     * published message.
     */
    public int getAdStatusStringResource() {
        if("ad abused".equals(adStatus)) {
            return R.string.TR_ANUNCIO_PUBLICADO_REVISION;
        }
        return R.string.TR_ANUNCIO_PUBLICADO_CORRECTAMENTE;
    }

    /**
     * Returns a localized label for the f_sold values that also set the sold flag, and "" for
     * anything else.
     */
    public String getSoldTag() {
        String estado = getFieldsetString("f_sold");
        if("sold".equals(estado)) {
            return ResourceUtils.getString(R.string.TR_VENDIDO);
        }
        if("rented".equals(estado)) {
            return ResourceUtils.getString(R.string.TR_ALQUILADO);
        }
        if("hired".equals(estado)) {
            return ResourceUtils.getString(R.string.TR_ENCONTRADO);
        }
        if("unavailable".equals(estado)) {
            return ResourceUtils.getString(R.string.TR_AGOTADO);
        }
        return "";
    }

    /**
     * Checks tiers from highest to lowest: featuredsuper, then featuredplat, featuredgold and
     * featured. Each flag must be the exact string "true". The detail argument picks the detail
     * icon or the list icon, and 0 means no tier. For featuredsuper, the icon also depends on the
     * category, so the result differs by category even within one tier.
     */
    public int getAdOption(boolean detail) {
        if ("true".equals(getFieldset("featuredsuper"))) {
            if(isRealEstate()) {
                return detail ? R.drawable.ic_plat_plus_real_estate
                        : R.drawable.ic_oval_plat_plus_real_estate;
            } else if (isCars()) {
                return detail ? R.drawable.ic_plat_plus_car : R.drawable.ic_oval_plat_plus_cars;
            } else  {
                return R.drawable.ic_plat_plus_car;
            }
        }

        if ("true".equals(getFieldset("featuredplat"))) {
            return detail ? R.drawable.ad_option_platinum : R.drawable.ad_option_platinum_list;
        } else if ("true".equals(getFieldset("featuredgold"))) {
            return detail ? R.drawable.ad_option_gold : R.drawable.ad_option_gold_list;
        }
        if ("true".equals(getFieldset("featured"))) {
            return detail ? R.drawable.ad_option_silver : R.drawable.ad_option_silver_list;
        } else {
            return 0;
        }
    }

    /**
     * Uses the same tier order as getAdOption but returns the icon set shown in the user's own ad
     * list.
     */
    public int getAdOptionMyAd() {
        if ("true".equals(getFieldset("featuredsuper"))) {
            if(isRealEstate()) {
                return R.drawable.ic_plat_plus_real_estate;
            } else if (isCars()) {
                return R.drawable.ic_plat_plus_car;
            } else
                return R.drawable.ic_plat_plus_car;

        }

        if ("true".equals(getFieldset("featuredplat"))) {
            return R.drawable.ic_my_ad_platinum;
        } else if ("true".equals(getFieldset("featuredgold"))) {
            return R.drawable.ic_my_ad_gold;
        }
        if ("true".equals(getFieldset("featured"))) {
            return R.drawable.ic_my_ad_silver;
        } else {
            return 0;
        }
    }

    public boolean hasImages() {
        // True only when the first image differs from one fixed path string. An ad whose first
        // image is that path counts as having no images.
        return getImages() != null && getImages().size() > 0 && !getImages().get(0).equals("//static.classifieds.example/images/temp/img1.jpg");
    }

    public boolean isFeaturedPlatPlus() {
        return "true".equals(getFieldset("featuredsuper"));
    }
    public boolean isFeaturedPlatinium() {
        return "true".equals(getFieldset("featuredplat"));
    }

    public boolean isFeaturedSilver() {
        return "true".equals(getFieldset("featured"));
    }

    public boolean isFeaturedGold() {
        return "true".equals(getFieldset("featuredgold"));
    }

    public boolean isPending() {
        // optString gives "" for missing keys, so an ad counts as pending only when a "pending" or
        // "draft" object supplied a non-empty link.
        return !StringUtils.isEmpty(pendingPaymentUrl);
    }

    public double getPendingPaymentAmount() {
        return pendingPaymentAmount;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public LatLng getLatLng() {
        // Returns null only when a coordinate is null. NaN coordinates from a JSON ad still
        // produce a LatLng.
        if (lat != null && lng != null) {
            return new LatLng(lat, lng);
        }
        return null;
    }

    public boolean hasValidLocation() {
        // Rejects null, NaN and zero for either coordinate, so lat 0 with lng 5 is not a valid
        // location.
        return lat != null && lng != null && !lat.isNaN() && !lng.isNaN() && lat != 0 && lng != 0;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLink() {
        return getFieldsetString("link");
    }

    public String getUsed() {
        return getFieldsetString("used");
    }

    public String getShoperiaUlr() {
        return getFieldsetString("f_shoperialink");
    }

    public HashMap<String, Object> getFieldsets() {
        // Returns the live map, so writes from callers change what every fieldset getter returns.
        return fieldsets;
    }

    public String getDefaultImage(String blurMode) {
        String image = null;
        ArrayList<String> images = getImages();
        // Returns the first image, or null when there is none. The argument does not affect the
        // result.
        if (images != null && !images.isEmpty()) {
            image = images.get(0);
        }
        return image;
    }

    public Object getFieldset(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        if (fieldsets.containsKey(key)) {
            return fieldsets.get(key);
        } else {
            return null;
        }
    }

    public boolean hasFieldsets() {
        return fieldsets != null;
    }

    public ArrayList<String> getFieldsetStringList(String key) {
        ArrayList<String> result = new ArrayList<>();
        if (hasFieldset(key)) {
            final Object fieldset = getFieldset(key);
            if (fieldset instanceof String) {
                // A stored string is split on commas, so "a.jpg,b.jpg" yields two entries. A list
                // built from a JSON array is returned as the same object held in the map, not a
                // copy.
                result.addAll(Arrays.asList(((String) fieldset).split(",")));
            } else {
                try {
                    result = (ArrayList<String>) fieldset;
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public String getFieldsetString(String key) {
        // Returns "" for a null key, a missing key, or a value stored as a list. Callers can
        // therefore call String methods on the result without a null check.
        if (key != null && hasFieldset(key)) {
            final Object fieldset = getFieldset(key);
            if (fieldset instanceof String) {
                return StringUtils.nullToEmpty((String) fieldset);
            }
        }
        return "";
    }

    public boolean hasFieldset(String key) {
        return fieldsets.containsKey(key);
    }

    public int getAdviews() {
        return adviews;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public boolean isApprovedUser() {
        return approvedUser;
    }

    public String getRegionSlug() {
        // Returns null when the key is absent, unlike getFieldsetString, which returns "".
        return hasFieldset("regionslug") ? (String) getFieldset("regionslug") : null;
    }

    public Spanned getFormattedPriceWithCurrency() {
        String currencyAux = AppPreferences.getInstance().getCurrencyName(getFieldsetString("f_currency"));
        // The fieldsets "vacationes", "rent" and "comercial" show f_rent; every other fieldset
        // shows f_price.
        String number = !"vacationes".equals(getFieldsetType()) && !"rent".equals(getFieldsetType()) && !"comercial".equals(getFieldsetType()) ? getFieldsetString("f_price") : (String) getFieldset("f_rent");
        if (!StringUtils.isEmpty(number)) {
            // A numeric value is reformatted with the shared price format. A non-numeric value is
            // kept as it is, and the currency name is still placed before it with a space.
            try {
                Double price = Double.valueOf(number);
                number = StaticResources.getInstance().getPriceFormat().format(price);
            } catch (NumberFormatException e) {
            }
            String formatted = currencyAux+" "+number;
            return GenericUtils.fromHtml(formatted);
        }
        // Returns null when there is no price text at all.
        return null;
    }

    public String getCreateExpiredDateFormatted() {
        // Joins the created and expiry dates with "-" only when both exist. When only one exists
        // it appears alone, and when neither exists the result is "".
        StringBuilder sb = new StringBuilder();
        if (getCreatedDate() != null) {
            sb.append(StaticResources.DAY_MONTH_FORMAT.format(getCreatedDate()));
        }

        if (getExpiredDate() != null) {
            if (sb.length() > 0) sb.append("-");
            sb.append(StaticResources.DAY_MONTH_FORMAT.format(getExpiredDate()));
        }

        return sb.toString();
    }

    /**
     * Orders by promotion tier, then newest first within a tier. Ads missing a created date sort
     * first.
     */
    @Override
    public int compareTo(Ad other) {
        // Also treats an ad with a null fieldset map as undated. Two such ads compare as equal,
        // and an undated ad is placed before a dated one.
        if (!this.hasFieldsets() || this.createdDate == null) {
            return (other.hasFieldsets() && other.createdDate != null) ? -1 : 0;
        } else if (!other.hasFieldsets() || other.createdDate == null) {
            return 1;
        }

        // Ads in the same list-icon tier, or two plat-plus ads whose icons differ by category, are
        // sorted by the negated date comparison so the newer ad comes first.
        if (getAdOption(false) == other.getAdOption(false) || (isFeaturedPlatPlus() && other.isFeaturedPlatPlus())) {
            return createdDate.compareTo(other.createdDate) * -1;
        } else if (isFeaturedPlatPlus() != other.isFeaturedPlatPlus()) {
            return isFeaturedPlatPlus() ? -1 : 1;
        } else if (getAdOption(false) == R.drawable.ad_option_gold_list && other.getAdOption(false) == R.drawable.ad_option_platinum_list) {
            return 1;
        } else if (getAdOption(false) == R.drawable.ad_option_silver_list && other.getAdOption(false) == R.drawable.ad_option_platinum_list) {
            return 1;
        } else if (getAdOption(false) == 0) {
            return 1;
        } else if (getAdOption(false) == R.drawable.ad_option_silver_list && other.getAdOption(false) == R.drawable.ad_option_gold_list) {
            return 1;
        } else if (getAdOption(false) == R.drawable.ad_option_platinum_list) {
            return -1;
        } else if (getAdOption(false) == R.drawable.ad_option_gold_list) {
            return -1;
        }

        // Reached when this ad outranks the other, for example gold against silver, which falls
        // through every branch above and returns -1, so gold comes first.
        return -1;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves. This matches equals,
        // which compares only ids.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Ad) {
            // Ads with the same id are equal whatever their other fields, so a refreshed copy of
            // an ad replaces the old one in sets and lists.
            return ((Ad) obj).id == id;
        } else {
            return false;
        }
    }

    /**
     * Android uses this to rebuild Ad objects and arrays from a Parcel through the protected
     * Parcel constructor.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(adPlan);
        // Writes -1 in place of a null Date. The Parcel constructor turns -1 back into null.
        dest.writeLong(createdDate != null ? createdDate.getTime() : -1);
        dest.writeLong(updatedDate != null ? updatedDate.getTime() : -1);
        dest.writeLong(expiredDate != null ? expiredDate.getTime() : -1);

        dest.writeInt(usdPrice);
        dest.writeInt(usdRent);
        dest.writeValue(lat);
        dest.writeValue(lng);
        dest.writeInt(zoom);
        dest.writeByte((byte) (contactEmail ? 1 : 0));
        dest.writeInt(adviews);
        dest.writeInt(adfavorites);
        dest.writeInt(adChats);
        dest.writeInt(adCalls);
        dest.writeInt(adMessages);
        dest.writeByte((byte) (approvedUser ? 1 : 0));
        // Written as Serializable because the map holds a mix of Strings and lists of Strings.
        dest.writeSerializable(fieldsets);
        dest.writeString(pendingPaymentUrl);
        dest.writeDouble(pendingPaymentAmount);
        // writeTypedList accepts a null list, and the reading side then restores null.
        dest.writeTypedList(pendingItems);
        dest.writeInt(maxImages);

        dest.writeString(userId);
        dest.writeByte((byte) (adHasChat ? 1 : 0));
        dest.writeByte((byte) (userHasChat ? 1 : 0));
        dest.writeByte((byte) (sold ? 1 : 0));
        dest.writeByte((byte) (isDraft ? 1 : 0));
        dest.writeByte((byte) (isExpired ? 1 : 0));

        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(adStatus);
        dest.writeString(inspection);
        dest.writeString(valuation);
        dest.writeString(repost);
        dest.writeString(caninspectcar);
        dest.writeString(canvaluate);
        dest.writeString(biurl);
        dest.writeByte((byte) (biSent ? 1 : 0));
        dest.writeTypedList(vrImages);
        dest.writeString(banner);
        dest.writeByte((byte) (isMobile ? 1 : 0));
        dest.writeByte((byte) (isMobile2 ? 1 : 0));
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeByte((byte) (c2cenabled ? 1 : 0));
        dest.writeString(c2cbuyurl);
        dest.writeString(mainVideo);
    }

    public boolean hasSafeShopping() {
        // Reports the c2cenabled flag read from JSON, which is false when the key is absent.
        return c2cenabled;
    }

    public String getSafeShoppingURL() {
        return c2cbuyurl;
    }

    public String getMainVideo() { return mainVideo; }
    public boolean hasMainVideo() {
        // False for null, for "", and for the text "null" that a JSON null produces in the JSON
        // constructor.
        return Optional.ofNullable(mainVideo)
                .filter(Predicate.not(Objects::isNull))
                .filter(Predicate.not(String::isEmpty))
                .filter(Predicate.not(this::isNullLiteral))
                .isPresent();
    }

    private boolean isNullLiteral(final String value) {
        return "null".equals(value);
    }

    public boolean hasDescription() {
        // Only null and the text "null" count as missing. An empty description still counts as
        // present, and an ad built without JSON has a null description, so it gives false.
        return Optional.ofNullable(getDescription())
                .filter(Predicate.not(this::isNullLiteral))
                .isPresent();
    }
}
