/*
 * A singleton that holds the app's persisted settings and state on top of the Preferences base
 * class: tokens, pending deep links and chats, onboarding and alert flags, the current country,
 * login data, categories, favorites, the add-ad draft, feature flags, rating prompt data, saved
 * searches and plan renewal times. Simple values go through the base class's typed put and get
 * helpers. Objects and generic collections are turned into JSON strings with one Gson instance and
 * parsed back on each read, and a null string read back is treated as nothing stored. Toggling a
 * favorite updates the local ID list, loads a tracking URL through Glide, logs an analytics event
 * and, when logged in, sends an async API call with this instance as a listener that ignores the
 * result. A separate map of HTTP response bodies is kept in a Java-serialized file in the app's
 * cache directory, outside the preferences.
 */
package com.renvarix.encuentra24;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.BaseApplication;
import com.zenmeren.commons.Preferences;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Certification;
import com.renvarix.encuentra24.model.CertificationForm;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Currency;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.model.NotificationAction;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.favorite.DeleteFavoriteRequest;
import com.renvarix.encuentra24.favorite.GetFavoritesRequest;
import com.renvarix.encuentra24.favorite.PostFavoriteRequest;
import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.search.SearchItem;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java9.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.norvevik.g.maps.model.LatLng;

/**
 * Storage is done by the Preferences helpers (putString, getLong, putLongList and the rest).
 * CallListener is implemented only so this object can be handed to the favorite add and remove
 * calls, whose outcomes the empty callbacks below discard.
 */
public class AppPreferences extends Preferences implements CallListener {
    /**
     * The single instance. It is built on the first getInstance call, and the private constructor
     * stops any other code from creating another.
     */
    private static AppPreferences self = null;

    /**
     * Shared by every object-valued setting: setters store toJson output as a string, and getters
     * parse it back, using a TypeToken wherever the target type is generic.
     */
    private final Gson gson = new Gson();


    public static AppPreferences getInstance() {

        // Built with the application context rather than a caller's context, so the long-lived
        // instance does not keep a screen's context alive.
        if (self == null) {
            self = new AppPreferences(Encuentra24Application.getAppContext());
        }
        return self;
    }

    private AppPreferences(Context c) {
        super(c);
    }

    /**
     * Always true; no stored flag backs this.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Receives responses from sendAddFavorite and sendRemoveFavorite. They are ignored, so the
     * local favorites list is never adjusted from the server's answer here.
     */
    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        // Do nothing
    }

    /**
     * Errors from those calls are dropped as well. A failed add is only re-sent indirectly, when
     * syncFavoritesFromServer later finds a local favorite missing from the server list.
     */
    @Override
    public void onError(ServiceError serviceError) {
        // Do nothing
    }

    private final static String KEY_SEARCH_SUGGESTIONS = "KEY_SEARCH_SUGGESTIONS";

    /**
     * Uses the base class's string-list helper rather than Gson, unlike the object-valued settings
     * below.
     */
    public void setSearchSuggestions(ArrayList<String> suggestions) {
        putStringList(KEY_SEARCH_SUGGESTIONS, suggestions);
    }

    public ArrayList<String> getSearchSuggestions() {
        return getStringList(KEY_SEARCH_SUGGESTIONS);
    }

    private final static String KEY_JWT_TOKEN = "KEY_JWT_TOKEN";

    public void setJwtToken(String token) {
        putString(KEY_JWT_TOKEN, token);
    }

    public String getJwtToken() {
        return getString(KEY_JWT_TOKEN);
    }

    /**
     * Kept under its own key beside the token. setJwtToken does not touch it, so a caller that
     * saves a new token must set the timestamp separately for the two to match.
     */
    private final static String KEY_JWT_TIMESTAMP = "KEY_JWT_TIMESTAMP";

    public void setJwtTimestamp(long timestamp) {
        putLong(KEY_JWT_TIMESTAMP, timestamp);
    }

    public Long getJwtTimestamp() {
        return getLong(KEY_JWT_TIMESTAMP);
    }

    private final static String KEY_FCM_TOKEN = "KEY_FCM_TOKEN";

    public void setFcmToken(String token) {
        putString(KEY_FCM_TOKEN, token);
    }

    public String getFcmToken() {
        return getString(KEY_FCM_TOKEN);
    }

    private final static String KEY_PENDING_DEEP_LINK = "KEY_PENDING_DEEP_LINK";

    public void setPendingDeepLink(String deepLinkUrl) {
        putString(KEY_PENDING_DEEP_LINK, deepLinkUrl);
    }

    public String getPendingDeepLink() {
        return getString(KEY_PENDING_DEEP_LINK);
    }

    private final static String KEY_PENDING_CHAT = "KEY_PENDING_CHAT";

    /**
     * The whole Ad is serialized, so the stored value is a snapshot: changes made to the Ad object
     * afterwards are not seen until this is called again.
     */
    public void setPendingChat(Ad ad) {
        String strAd = gson.toJson(ad);
        putString(KEY_PENDING_CHAT, strAd);
    }

    /**
     * Returns null when nothing was stored. Otherwise Gson builds a new Ad from the snapshot on
     * every call.
     */
    public Ad getPendingChat() {
        String strAd = getString(KEY_PENDING_CHAT);
        if (strAd != null) {
            return gson.fromJson(strAd, Ad.class);
        } else {
            return null;
        }
    }

    private final static String KEY_PENDING_BI_SOURCETYPE = "KEY_PENDING_BI_SOURCETYPE";

    public void setPendingBiSourceType(String pendingBiSourceType) {
        putString(KEY_PENDING_BI_SOURCETYPE, pendingBiSourceType);
    }

    public String getPendingBiSourceType() {
        return getString(KEY_PENDING_BI_SOURCETYPE);
    }

    private final static String KEY_AUTOCERTIFICATION = "KEY_AUTOCERTIFICATION";

    /**
     * The map is stored as one JSON object whose member names are the map keys.
     */
    public void setAutoCertification(Map<String, Certification> notificationActions) {
        String strCertifications = gson.toJson(notificationActions);
        putString(KEY_AUTOCERTIFICATION, strCertifications);
    }

    public Map<String, Certification> getAutoCertification() {
        String strCertifications = getString(KEY_AUTOCERTIFICATION);
        if (strCertifications != null) {
            // The TypeToken keeps the generic value type. Parsing with a plain Map class would
            // give Gson's own map objects as values instead of Certification instances.
            Type type = new TypeToken<Map<String, Certification>>() {
            }.getType();
            return gson.fromJson(strCertifications, type);
        } else {
            return null;
        }
    }

    private final static String KEY_AUTOCERTIFICATION_FORM = "KEY_AUTOCERTIFICATION_FORM";

    /**
     * Same pattern as the certification map, with CertificationForm values under a separate key.
     */
    public void setAutoCertificationForm(Map<String, CertificationForm> notificationActions) {
        String strCertificationForm = gson.toJson(notificationActions);
        putString(KEY_AUTOCERTIFICATION_FORM, strCertificationForm);
    }

    public Map<String, CertificationForm> getAutoCertificationForm() {
        String strCertificationsForm = getString(KEY_AUTOCERTIFICATION_FORM);
        if (strCertificationsForm != null) {
            Type type = new TypeToken<Map<String, CertificationForm>>() {
            }.getType();
            return gson.fromJson(strCertificationsForm, type);
        } else {
            return null;
        }
    }

    private final static String KEY_CHECK_SYNC_FAVORITES = "KEY_CHECK_SYNC_FAVORITES";

    public void setCheckSyncFavorites(boolean isFavoritesSync) {
        putBoolean(KEY_CHECK_SYNC_FAVORITES, isFavoritesSync);
    }

    /**
     * The flag defaults to false, so every call starts a server sync until one succeeds and the
     * sync listener stores true. A failed sync leaves it false, so the next call tries again.
     */
    public void syncFavoritesIfNeeded() {
        boolean isFavoritesSync = getBoolean(KEY_CHECK_SYNC_FAVORITES, false);
        // Only setCheckSyncFavorites(false) from outside makes a sync run again after a success.
        if (!isFavoritesSync) syncFavoritesFromServer();
    }

    private final static String KEY_FORCE_RELOAD_FAVORITES = "KEY_FORCE_RELOAD_FAVORITES";

    public void setForceReloadFavorites(boolean forceReload) {
        putBoolean(KEY_FORCE_RELOAD_FAVORITES, forceReload);
    }

    /**
     * Defaults to true, so the first read asks for a reload. The server sync sets it back to true
     * after each successful merge.
     */
    public boolean isForceReloadFavorites() {
        return getBoolean(KEY_FORCE_RELOAD_FAVORITES, true);
    }

    private final static String KEY_SHOW_TUTORIAL = "KEY_SHOW_TUTORIAL";

    /**
     * Write-only in this class; no getter for this flag appears here.
     */
    public void setShowTutorial(boolean showTutorial) {
        putBoolean(KEY_SHOW_TUTORIAL, showTutorial);
    }

    private final static String KEY_IS_HUAWEY_PROTECTED = "KEY_IS_HUAWEY_PROTECTED";

    /**
     * Both alert flags are only ever set to true through these methods and default to false, so an
     * alert counts as enabled until its disable method runs, and nothing here enables it again.
     */
    public void disableHuaweiProtectedAppsAlert() {
        putBoolean(KEY_IS_HUAWEY_PROTECTED, true);
    }

    public boolean isHuaweiProtectedAppsAlertDisabled() {
        return getBoolean(KEY_IS_HUAWEY_PROTECTED, false);
    }

    private final static String KEY_IS_HUAWEY_NOTIFICATIONS = "KEY_IS_HUAWEY_NOTIFICATIONS";

    public void disableHuaweiNotificationsAlert() {
        putBoolean(KEY_IS_HUAWEY_NOTIFICATIONS, true);
    }

    public boolean isHuaweiNotificationsAlertDisabled() {
        return getBoolean(KEY_IS_HUAWEY_NOTIFICATIONS, false);
    }

    private final static String KEY_PERMISSION_LOCATION = "KEY_PERMISSION_LOCATION";

    /**
     * The permission flags only record what a caller stores, defaulting to false. They do not
     * query the system's actual permission state.
     */
    public void setPermissionLocation(boolean permissionLocation) {
        putBoolean(KEY_PERMISSION_LOCATION, permissionLocation);
    }

    public boolean isPermissionLocation() {
        return getBoolean(KEY_PERMISSION_LOCATION, false);
    }

    private final static String KEY_PERMISSION_STORAGE = "KEY_PERMISSION_STORAGE";


    public void setPermissionStorage(boolean permissionStorage) {
        putBoolean(KEY_PERMISSION_STORAGE, permissionStorage);
    }

    public boolean isPermissionStorage() {
        return getBoolean(KEY_PERMISSION_STORAGE, false);
    }

    private final static String KEY_PERMISSION_PHONE_CALL = "KEY_PERMISSION_PHONE_CALL";


    public void setPermissionPhoneCall(boolean permissionPhoneCall) {
        putBoolean(KEY_PERMISSION_PHONE_CALL, permissionPhoneCall);
    }

    public boolean isPermissionPhoneCall() {
        return getBoolean(KEY_PERMISSION_PHONE_CALL, false);
    }

    private final static String KEY_FIRST_TIME_PUBLISH = "KEY_FIRST_TIME_PUBLISH";

    /**
     * The first-time flags default to true, so each one reads as a first visit until a caller
     * stores false.
     */
    public void setFirstTimePublish(boolean firstTime) {
        putBoolean(KEY_FIRST_TIME_PUBLISH, firstTime);
    }

    public boolean isFirstTimePublish() {
        return getBoolean(KEY_FIRST_TIME_PUBLISH, true);
    }



    private final static String KEY_FIRST_TIME_FILTER = "KEY_FIRST_TIME_FILTER";

    public void setFirstTimeFilter(boolean firstTime) {
        putBoolean(KEY_FIRST_TIME_FILTER, firstTime);
    }

    public boolean isFirstTimeFilter() {
        return getBoolean(KEY_FIRST_TIME_FILTER, true);
    }

    private final static String KEY_FIRST_TIME_PROFILE = "KEY_FIRST_TIME_PROFILE";

    public void setFirstTimeProfile(boolean firstTime) {
        putBoolean(KEY_FIRST_TIME_PROFILE, firstTime);
    }

    public boolean isFirstTimeProfile() {
        return getBoolean(KEY_FIRST_TIME_PROFILE, true);
    }



    private final static String KEY_FIRST_TIME_AD_ADD_PHOTOS = "KEY_FIRST_TIME_AD_ADD_PHOTOS";

    public void setFirstTimeAdAddPhotos(boolean firstTime) {
        putBoolean(KEY_FIRST_TIME_AD_ADD_PHOTOS, firstTime);
    }

    public boolean isFirstTimeAdAddPhotos() {
        return getBoolean(KEY_FIRST_TIME_AD_ADD_PHOTOS, true);
    }

    private final static String KEY_FIRST_TIME_AD_EDIT = "KEY_FIRST_TIME_AD_EDIT";

    public void setFirstTimeAdEdit(boolean firstTime) {
        putBoolean(KEY_FIRST_TIME_AD_EDIT, firstTime);
    }

    public boolean isFirstTimeAdEdit() {
        return getBoolean(KEY_FIRST_TIME_AD_EDIT, true);
    }

    private final static String KEY_AD_DETAIL_FIRST_TIME = "KEY_AD_DETAIL_FIRST_TIME";

    public void setAdDetailFirstTime(boolean firstTime) {
        putBoolean(KEY_AD_DETAIL_FIRST_TIME, firstTime);
    }

    public boolean isAdDetailFirstTime() {
        return getBoolean(KEY_AD_DETAIL_FIRST_TIME, true);
    }

    private final static String KEY_NOTIFICATION_ACTIONS_LIST = "KEY_NOTIFICATION_ACTIONS_LIST";

    /**
     * Builds the entry from the three strings, starts from an empty list when none is stored, then
     * writes the whole list back as JSON.
     */
    public void addNotificationAction(String group, String item, String reject) {
        NotificationAction newNotificationAction = new NotificationAction(group, item, reject);
        ArrayList<NotificationAction> notificationActions = getNotificationActions();
        if (notificationActions == null) {
            notificationActions = new ArrayList<>();
        }

        // Add Notification Action if not exists
        if (!notificationActions.contains(newNotificationAction)) {
            // Duplicates are detected with NotificationAction's equals. The list is rewritten even
            // when no entry was added.
            notificationActions.add(newNotificationAction);
        }
        // Replaces the stored JSON entirely; no other key holds part of this list.
        String strNotificationActions = gson.toJson(notificationActions);
        putString(KEY_NOTIFICATION_ACTIONS_LIST, strNotificationActions);
    }

    public ArrayList<NotificationAction> getNotificationActions() {
        String strNotificationActions = getString(KEY_NOTIFICATION_ACTIONS_LIST);
        if (strNotificationActions != null) {
            // For a List target Gson builds an ArrayList, which is what allows the result to be
            // returned as ArrayList.
            Type type = new TypeToken<List<NotificationAction>>() {
            }.getType();
            return gson.fromJson(strNotificationActions, type);
        } else {
            return null;
        }
    }

    /**
     * Overwrites the stored list as given, with none of the duplicate check that
     * addNotificationAction applies.
     */
    public void setNotificationActions(ArrayList<NotificationAction> notificationActions) {
        String strNotificationActions = gson.toJson(notificationActions);
        putString(KEY_NOTIFICATION_ACTIONS_LIST, strNotificationActions);
    }

    private final static String KEY_SYSTEM_MESSAGES_LIST = "KEY_SYSTEM_MESSAGES_LIST";

    /**
     * Same JSON round trip as the notification actions, under a separate key.
     */
    public void setSystemMessages(ArrayList<Message> systemMessages) {
        String strSystemMessages = gson.toJson(systemMessages);
        putString(KEY_SYSTEM_MESSAGES_LIST, strSystemMessages);
    }

    public ArrayList<Message> getSystemMessages() {
        String strSystemMessages = getString(KEY_SYSTEM_MESSAGES_LIST);
        if (strSystemMessages != null) {
            Type type = new TypeToken<List<Message>>() {
            }.getType();
            return gson.fromJson(strSystemMessages, type);
        } else {
            return null;
        }
    }

    private final static String KEY_COUNTRY_ID = "KEY_COUNTRY_ID";

    private final static String KEY_CURRENT_COUNTRY = "KEY_CURRENT_COUNTRY";

    /**
     * The ID and the full JSON are written together, so getCountryId and getCountry describe the
     * same country.
     */
    public void setCountry(Country country) {
        if (country != null) {
            putLong(KEY_COUNTRY_ID, country.getId());
            String strCountry = gson.toJson(country);
            putString(KEY_CURRENT_COUNTRY, strCountry);
        } else {
            // Null clears both keys, so both getters read back nothing stored.
            putLong(KEY_COUNTRY_ID, null);
            putString(KEY_CURRENT_COUNTRY, null);
        }
        // Runs on every call, even when the same country is set again: the ad draft is cleared and
        // the local favorites list is emptied.
        clearAdAddDraft();
        clearAdFavorites();
    }

    public Long getCountryId() {
        return getLong(KEY_COUNTRY_ID);
    }

    private final static String KEY_COUNTRY_LIST = "KEY_COUNTRY_LIST";

    /**
     * Returns an empty string rather than null when the ID is blank or matches no currency of the
     * current country.
     */
    public String getCurrencyName(String id) {
        Currency myCurrency = findCurrency(id);
        if (myCurrency != null) {
            return myCurrency.getName();
        }
        return "";
    }

    /**
     * Returns the same value as getCurrencyName; no separate symbol is looked up.
     */
    public String getCurrencySymbol(String id) {
        return getCurrencyName(id);
    }

    /**
     * Each call parses the stored country again and scans its currencies in order, returning the
     * first match.
     */
    public Currency findCurrency(String id) {
        // A null or empty ID returns null without reading the country.
        if (!StringUtils.isEmpty(id)) {
            Country currentCountry = getCountry();
            if (currentCountry != null && currentCountry.hasCurrencies()) {
                try {
                    for (Currency currency : currentCountry.getCurrencies()) {
                        // Case-insensitive match: an ID of "usd" finds a currency whose ID is
                        // "USD".
                        if (id.toLowerCase().equals(currency.getId().toLowerCase())) {
                            return currency;
                        }
                    }
                } catch (ClassCastException cce) {
                    // A ClassCastException raised while walking the currencies is printed, and the
                    // lookup falls through to null.
                    cce.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A non-null list is stored as a JSON string. Null is passed through the string-list helper
     * instead.
     */
    public void setCountryList(List<Country> countries) {
        if (countries != null) {
            String strCountries = gson.toJson(countries);
            putString(KEY_COUNTRY_LIST, strCountries);
        } else {
            putStringList(KEY_COUNTRY_LIST, null);
        }
    }

    /**
     * Parses the JSON saved by setCountry, so each call returns a new Country instance.
     */
    public Country getCountry() {
        String strCountry = getString(KEY_CURRENT_COUNTRY);
        if (strCountry != null) {
            Type type = new TypeToken<Country>() {
            }.getType();
            return gson.fromJson(strCountry, type);
        } else {
            return null;
        }
    }

    /**
     * Alias of getCountry, with the same null case.
     */
    public Country getSelectedCountry() {
        return getCountry();
    }

    /**
     * "es" or "en", the language part of the web site's country slugs: the chosen language, else
     * the device's.
     */
    public String getLangVersion() {
        String language = getLanguage() != null ? getLanguage() : BaseApplication.getDeviceLanguage();
        // Only "es" is kept. Any other language, such as "pt", gives "en", and a null chosen
        // language falls back to the device language first.
        return "es".equals(language) ? "es" : "en";
    }

    // Persistencia para login

    private final static String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    private final static String KEY_USER_PASSWORD = "KEY_USER_PASSWORD";
    private final static String KEY_USER_FACEBOOK_LOGIN = "KEY_USER_FACEBOOK_LOGIN";
    private final static String KEY_USER_GOOGLE_LOGIN = "KEY_USER_GOOGLE_LOGIN";

    public void setUserEmail(String userEmail) {
        putString(KEY_USER_EMAIL, userEmail);
    }

    public String getUserEmail() {
        return getString(KEY_USER_EMAIL);
    }

    public void setUserPassword(String userPassword) {
        putString(KEY_USER_PASSWORD, userPassword);
    }

    public String getUserPassword() {
        return getString(KEY_USER_PASSWORD);
    }

    /**
     * The two social-login entries differ in type: one keeps a string, the other only a boolean
     * that defaults to false.
     */
    public void setUserFacebookLogin(String userFacebookLogin) {
        putString(KEY_USER_FACEBOOK_LOGIN, userFacebookLogin);
    }

    public String getUserFacebookLogin() {
        return getString(KEY_USER_FACEBOOK_LOGIN);
    }

    public void setUserGoogleLogin(boolean userGoogleLogin) {
        putBoolean(KEY_USER_GOOGLE_LOGIN, userGoogleLogin);
    }

    public boolean isUserGoogleLogin() {
        return getBoolean(KEY_USER_GOOGLE_LOGIN, false);
    }

    // Se mantiene la lista de categorias como mapa de clave->list
    private final static String KEY_CATEGORY_LIST = "KEY_CATEGORY_LIST";

    /**
     * Stored as one JSON object whose member names are the map keys.
     */
    public void setCategoryList(Map<String, List<Category>> categoryList) {
        String strCategoryList = gson.toJson(categoryList);
        putString(KEY_CATEGORY_LIST, strCategoryList);
    }

    public Map<String, List<Category>> getCategoryList() {
        String strCategoryList = getString(KEY_CATEGORY_LIST);
        if (strCategoryList != null) {
            // The nested TypeToken makes Gson fill each inner list with Category objects.
            Type type = new TypeToken<Map<String, List<Category>>>() {
            }.getType();
            return gson.fromJson(strCategoryList, type);
        } else {
            return null;
        }
    }

    // Persistencia de Anuncios Favoritos

    private final static String KEY_AD_FAVORITES_LIST = "KEY_AD_FAVORITES_LIST";

    /**
     * IDs are stored through the base class's long-list helper.
     */
    public void setAdFavorites(ArrayList<Long> adFavoritesList) {
        putLongList(KEY_AD_FAVORITES_LIST, adFavoritesList);
    }

    public ArrayList<Long> getAdFavorites() {
        return getLongList(KEY_AD_FAVORITES_LIST);
    }

    /**
     * Returns false when no list is stored. contains compares by Long.equals, so matching is by
     * value.
     */
    public boolean isAdFavorite(Long id) {
        ArrayList<Long> adFavoritesList = getAdFavorites();
        return (adFavoritesList != null && adFavoritesList.contains(id));
    }

    /**
     * These primitive-long overloads autobox the ID and delegate to the Long versions.
     */
    public boolean isFavorite(long id) {
        return isAdFavorite(id);
    }

    public void toggleFavorite(long id, Context context, String favUrl, String sourceType) {
        toggleAdFavorite(id, context, favUrl, sourceType);
    }

    /**
     * Changes only the local list: no tracking URL, no analytics event and no server call. The
     * isAdFavorite guard keeps an ID from being added twice.
     */
    public void addAdFavorite(Long id) {
        if (!isAdFavorite(id)) {
            ArrayList<Long> adFavoritesList = getAdFavorites();
            if (adFavoritesList == null) {
                adFavoritesList = new ArrayList<>();
            }
            adFavoritesList.add(id);
            setAdFavorites(adFavoritesList);
        }
    }

    /**
     * Flips the local state of the ad and reports the change to the tracking URL, analytics and,
     * when logged in, the server. The list is saved once at the end.
     */
    public void toggleAdFavorite(Long id, Context context, String favUrl, String sourceType) {
        ArrayList<Long> adFavoritesList = getAdFavorites();
        if (adFavoritesList == null) {
            adFavoritesList = new ArrayList<>();
        }

        boolean isFavorite = adFavoritesList.contains(id);

        String trackName;
        if (isFavorite) {
            trackName = "AD_FAVORITE_REMOVE";
            // Because id is a Long, this calls remove(Object), which removes the matching value
            // rather than the element at index id.
            adFavoritesList.remove(id);
            // Reports the removal with favorite=0; the add branch below uses favorite=1.
            pingFavoriteUrl(context, favUrl, sourceType, false);

            AnalyticsTracker.getInstance().trackEvent("AD", trackName, StringUtils.valueOf(id));

            // Enviar delete a la api.
            if (LoginUtils.getInstance().isLoged()) {
                // A logged-out removal stays local, and the server sync below only re-sends adds,
                // never removals.
                sendRemoveFavorite(id);
            }
        } else {
            trackName = "AD_FAVORITE_ADD";
            AnalyticsTracker.getInstance().trackEvent("AD", trackName, StringUtils.valueOf(id));

            adFavoritesList.add(id);
            pingFavoriteUrl(context, favUrl, sourceType, true);

            // Enviar add a la api.
            if (LoginUtils.getInstance().isLoged()) {
                sendAddFavorite(id);
            }
        }
        // Saved after either branch, so the new state persists even when the tracking ping or the
        // server call is skipped.
        setAdFavorites(adFavoritesList);
    }


    /**
     * Reports a favorite change by loading a rewritten tracking URL as an image that is never
     * shown.
     */
    private void pingFavoriteUrl(Context context, String favUrl, String sourceType, boolean favorite) {

        String url;
        // With no URL nothing is requested, but the caller's local list and server update still go
        // ahead.
        if (favUrl == null || favUrl.isEmpty()) {
            return;
        }

        // Nuevo url:
        String separator = "/lists";
        String newReplacer = "/favorites";

        // Example: "/lists/9?a=1&source_type=old&x=2" becomes
        // "/favorites/9?a=1&source_type=old&x=2"; only the first "/lists" is replaced.
        String l = favUrl.replaceFirst(separator, newReplacer);
        // 13 is the length of "&source_type=", so i points just past its '=' and the old source
        // type and every later parameter are cut off.
        int i = l.indexOf("&source_type=") + 13;
        String urlBase = l.substring(0, i);
        // Continuing the example with sourceType "feed" and an add, the request path is
        // "/favorites/9?a=1&source_type=feed&favorite=1".
        url = urlBase + sourceType + "&favorite=" + (favorite ? "1" : "0");

        // Se carga la url con Glide en una vista sin mostrar para notificar el favorito
        RequestOptions requestOptions = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
        // The 1x1 size, the skipped memory cache and DiskCacheStrategy.NONE make each toggle send
        // a fresh request instead of being served from Glide's caches, at low priority.
        Glide.with(context).asDrawable().load(url).apply(requestOptions).into(new ImageView(context));
    }

    private void sendAddFavorite(Long id) {
        // The ad ID travels as a string, and this instance is the listener, so the parsed result
        // is ignored. sendRemoveFavorite follows the same pattern with a delete request.
        ApiRequest call = new PostFavoriteRequest(String.valueOf(id));
        FlagAdResponseParser parser = new FlagAdResponseParser();
        executeCall(call, parser, this);
    }

    private void sendRemoveFavorite(Long id) {
        ApiRequest call = new DeleteFavoriteRequest(String.valueOf(id));
        FlagAdResponseParser parser = new FlagAdResponseParser();
        executeCall(call, parser, this);
    }

    /**
     * Runs a request asynchronously through CachedCallService with the given parser and listener.
     */
    private <E> void executeCall(ApiRequest request, ResponseParser<E> parser, CallListener listener) {
        // With no context or no network the call is dropped silently and the listener is never
        // called.
        if (this.getContext() != null && NetworkUtils.isNetworkAvailable(this.getContext())) {
            CachedCallService<E> service = new CachedCallService<>(parser);
            service.executeAsync(request, listener);
        }
    }

    /**
     * Merges the local favorite IDs with the first page of the user's server favorites and stores
     * the union. Unlike executeCall, it does not check the network first.
     */
    public void syncFavoritesFromServer() {

        GetFavoritesRequest call = new GetFavoritesRequest();
        // Only page 1 is requested, so server favorites beyond that page are not merged here.
        call.setPage(1);

        AdListParser parser = new AdListParser();

        CachedCallService<AdListResult> service = new CachedCallService<>(parser);

        CallListener listener = new CallListener() {
            @Override
            public void onCallObtained(String tag, ServiceResponse response) {
                // A failed response, like onError, leaves the sync flag false, so
                // syncFavoritesIfNeeded will try again later.
                if (response.isSuccess()) {
                    AdListResult result = (AdListResult) response;
                    List<Ad> serverFavorites = result.getAds();
                    ArrayList<Long> persistFavorites = new ArrayList<>();

                    // Example: local [1, 2] and server [2, 3]. ID 1 is not on the server, so it is
                    // re-sent and kept, and the saved list becomes [1, 2, 3].
                    if (getAdFavorites() != null) {
                        for (Long localFavorite : getAdFavorites()) {
                            boolean isSyncData = false;

                            for (Ad favorite : serverFavorites) {
                                if (favorite.getId() == localFavorite) {
                                    isSyncData = true;
                                }
                            }

                            if (!isSyncData) {
                                // Each local-only favorite is posted again through executeCall,
                                // with the response ignored by this instance.
                                getInstance().sendAddFavorite(localFavorite);
                                persistFavorites.add(localFavorite);
                            }
                        }
                    }

                    // Server IDs come after the local-only ones. Local IDs also found on the
                    // server are added only here, so they are not listed twice.
                    for (Ad favorite : serverFavorites) {
                        persistFavorites.add(favorite.getId());
                    }
                    setAdFavorites(persistFavorites);
                    // Marks the sync as done so syncFavoritesIfNeeded stops calling the server,
                    // and asks screens to reload favorites.
                    setCheckSyncFavorites(true);
                    setForceReloadFavorites(true);
                }
            }

            @Override
            public void onError(ServiceError serviceError) {
            }
        };

        service.executeAsync(call, listener);
    }

    /**
     * Stores an empty list rather than null, so isAdFavorite gives false for every ID.
     */
    public void clearAdFavorites() {
        setAdFavorites(new ArrayList<>());
    }

    // Logo personalizado
    private final static String KEY_USER_BACKGROUND_LOGO = "KEY_USER_BACKGROUND_LOGO";

    public void setUserBackgroundLogo(String userBackgroundLogo) {
        putString(KEY_USER_BACKGROUND_LOGO, userBackgroundLogo);
    }

    // Borrador del proceso de Agregar Anuncio

    private final static String KEY_AD_ADD_IMAGELIST = "KEY_AD_ADD_IMAGELIST";

    /**
     * Image entries are kept as a plain string list, separate from the JSON-encoded draft fields.
     */
    public void setAdAddImages(ArrayList<String> imgList) {
        putStringList(KEY_AD_ADD_IMAGELIST, imgList);
    }

    public ArrayList<String> getAdAddImages() {
        return getStringList(KEY_AD_ADD_IMAGELIST);
    }

    private final static String KEY_AD_ADD_CATEGORY = "KEY_AD_ADD_CATEGORY";

    /**
     * Null clears the key, and getAdAddCategory then returns null.
     */
    public void setAdAddCategory(Category category) {
        if (category != null) {
            String strCategory = gson.toJson(category);
            putString(KEY_AD_ADD_CATEGORY, strCategory);
        } else {
            putString(KEY_AD_ADD_CATEGORY, null);
        }
    }

    public Category getAdAddCategory() {
        String strCategory = getString(KEY_AD_ADD_CATEGORY);
        // isEmpty treats both a missing value and an empty string as no category.
        if (StringUtils.isEmpty(strCategory)) {
            return null;
        } else {
            return gson.fromJson(strCategory, Category.class);
        }
    }

    private final static String KEY_AD_ADD_ADDRESS = "KEY_AD_ADD_ADDRESS";

    public void setAdAddAddress(String address) {
        putString(KEY_AD_ADD_ADDRESS, address);
    }

    public String getAdAddAddress() {
        return getString(KEY_AD_ADD_ADDRESS);
    }

    private final static String KEY_AD_ADD_REGION = "KEY_AD_ADD_REGION";

    /**
     * Same clearing and reading rules as the draft category.
     */
    public void setAdAddRegion(Region region) {
        if (region != null) {
            String strRegion = gson.toJson(region);
            putString(KEY_AD_ADD_REGION, strRegion);
        } else {
            putString(KEY_AD_ADD_REGION, null);
        }
    }

    public Region getAdAddRegion() {
        String strRegion = getString(KEY_AD_ADD_REGION);
        if (StringUtils.isEmpty(strRegion)) {
            return null;
        } else {
            return gson.fromJson(strRegion, Region.class);
        }
    }

    private final static String KEY_AD_ADD_LOCATION = "KEY_AD_ADD_LOCATION";

    /**
     * Stored as a map with "latitude" and "longitude" keys rather than as a serialized LatLng, so
     * reading depends only on those two keys.
     */
    public void setAdAddLocation(LatLng locationLatLng) {
        if (locationLatLng != null) {
            Map<String, Double> latLng = new HashMap<>();
            latLng.put("latitude", locationLatLng.getLatitude());
            latLng.put("longitude", locationLatLng.getLongitude());
            String strLatLng = gson.toJson(latLng);
            putString(KEY_AD_ADD_LOCATION, strLatLng);
        } else {
            putString(KEY_AD_ADD_LOCATION, null);
        }
    }

    public LatLng getAdAddLocation() {
        String strLocation = getString(KEY_AD_ADD_LOCATION);
        if (StringUtils.isEmpty(strLocation)) {
            return null;
        } else {
            Type type = new TypeToken<Map<String, Double>>() {
            }.getType();

            // Example: a stored {"latitude":9.0} lacks longitude, so the null branch below runs.
            Map<String, Double> latLng = gson.fromJson(strLocation, type);
            Double latitude = latLng.get("latitude");
            Double longitude = latLng.get("longitude");
            if (latitude != null && longitude != null) {
                return new LatLng(latitude, longitude);
            } else {
                // Clears the incomplete value so later reads return null without parsing it again.
                setAdAddLocation(null);
            }
        }
        return null;
    }

    private final static String KEY_AD_ADD_DESCRIPTION_FIELDS = "KEY_AD_ADD_DESCRIPTION_FIELDS";

    /**
     * Null goes through the string-list helper, and the getter treats a null string read as no
     * fields. The contact field and plan setters below follow the same pattern.
     */
    public void setAdAddDescriptionFields(ArrayList<AdField> descFields) {
        if (descFields != null) {
            String strDescFields = gson.toJson(descFields);
            putString(KEY_AD_ADD_DESCRIPTION_FIELDS, strDescFields);
        } else {
            putStringList(KEY_AD_ADD_DESCRIPTION_FIELDS, null);
        }
    }

    public ArrayList<AdField> getAdAddDescriptionFields() {
        String strDescFields = getString(KEY_AD_ADD_DESCRIPTION_FIELDS);
        if (strDescFields != null) {
            Type type = new TypeToken<List<AdField>>() {
            }.getType();
            return gson.fromJson(strDescFields, type);
        } else {
            return null;
        }
    }

    private final static String KEY_AD_ADD_CONTACT_FIELDS = "KEY_AD_ADD_CONTACT_FIELDS";

    public void setAdAddContactFields(ArrayList<AdField> contactFields) {

        if (contactFields != null) {
            String strContactFields = gson.toJson(contactFields);
            putString(KEY_AD_ADD_CONTACT_FIELDS, strContactFields);
        } else {
            putStringList(KEY_AD_ADD_CONTACT_FIELDS, null);
        }
    }

    public ArrayList<AdField> getAdAddContactFields() {
        String strContactFields = getString(KEY_AD_ADD_CONTACT_FIELDS);
        if (strContactFields != null) {
            Type type = new TypeToken<List<AdField>>() {
            }.getType();
            return gson.fromJson(strContactFields, type);
        } else {
            return null;
        }
    }

    private final static String KEY_AD_ADD_PLANS = "KEY_AD_ADD_PLANS";

    public void setAdAddPlans(ArrayList<AdPlan> contactFields) {

        if (contactFields != null) {
            String strPlans = gson.toJson(contactFields);
            putString(KEY_AD_ADD_PLANS, strPlans);
        } else {
            putStringList(KEY_AD_ADD_PLANS, null);
        }
    }

    public ArrayList<AdPlan> getAdAddPlans() {
        String strPlans = getString(KEY_AD_ADD_PLANS);
        if (strPlans != null) {
            Type type = new TypeToken<List<AdPlan>>() {
            }.getType();
            return gson.fromJson(strPlans, type);
        } else {
            return null;
        }
    }

    /**
     * Called by setCountry. Images, category, description fields, contact fields and plans are
     * cleared, while address, region and location are not touched and survive.
     */
    public void clearAdAddDraft() {
        setAdAddImages(null);
        setAdAddCategory(null);
        setAdAddDescriptionFields(null);
        setAdAddContactFields(null);
        setAdAddPlans(null);
    }

    // *************
    // Feature Flags
    // *************

    // | Login en modo mobile

    private final static String KEY_FEATURE_USER_MOBILE_LOGIN = "KEY_FEATURE_USER_MOBILE_LOGIN";

    /**
     * Feature flags default to false until a caller stores a value.
     */
    public void setFeatureMobileLogin(boolean status) {
        putBoolean(KEY_FEATURE_USER_MOBILE_LOGIN, status);
    }

    public boolean isFeatureMobileLogin() {
        return getBoolean(KEY_FEATURE_USER_MOBILE_LOGIN, false);
    }

    // | Habilitar la funcionalidad de Chat

    private final static String KEY_FEATURE_CHAT_ENABLED = "KEY_FEATURE_CHAT_ENABLED";

    /**
     * Write-only in this class; no getter for this flag appears here.
     */
    public void setFeatureChatEnabled(boolean status) {
        putBoolean(KEY_FEATURE_CHAT_ENABLED, status);
    }

    private final static String KEY_FEATURE_OLX_TEXT = "KEY_FEATURE_OLX_TEXT";

    public void setFeatureOlxText(String url) {
        putString(KEY_FEATURE_OLX_TEXT, url);
    }

    public String getFeatureOlxText() {
        return getString(KEY_FEATURE_OLX_TEXT);
    }

    // Pedir al usuario calificar la app
    private final static String KEY_RATE_APP_SHOW_DIALOG = "KEY_RATE_APP_SHOW_DIALOG";

    /**
     * Defaults to true, so the rating dialog counts as wanted until a caller stores false.
     */
    public void setRateAppShowDialog(boolean showDialog) {
        putBoolean(KEY_RATE_APP_SHOW_DIALOG, showDialog);
    }

    public boolean isRateAppShowDialog() {
        return getBoolean(KEY_RATE_APP_SHOW_DIALOG, true);
    }

    private final static String KEY_RATE_APP_SHOW_DIALOG_ATTEMPTS = "KEY_RATE_APP_SHOW_DIALOG_ATTEMPTS";

    public void setRateAppShowDialogAttempts(int attempts) {
        putInteger(KEY_RATE_APP_SHOW_DIALOG_ATTEMPTS, attempts);
    }

    public int getRateAppShowDialogAttempts() {
        int attempts = getInteger(KEY_RATE_APP_SHOW_DIALOG_ATTEMPTS);
        // Any negative value read back is clamped to 0, so -1 returns 0.
        if (attempts < 0) {
            return 0;
        } else {
            return attempts;
        }
    }

    private final static String KEY_RATE_APP_LAST_SHOW_DIALOG_TIMESTAMP = "KEY_RATE_APP_LAST_SHOW_DIALOG_TIMESTAMP";

    /**
     * Records the current time. No reader for this key appears here.
     */
    public void markRateAppDialogShown() {
        putDate(KEY_RATE_APP_LAST_SHOW_DIALOG_TIMESTAMP, new Date());
    }

    /**
     * Reads the whole map, adds or replaces the entry for this URL, then rewrites the whole file,
     * so every put costs a full read and write of the cache.
     */
    public void putResponseCache(String url, String responseBody) {
        HashMap<String, String> cache = loadResponseCache();
        if (cache == null) {
            cache = new HashMap<>();
        }
        // The URL is the key, so a later response for the same URL replaces the earlier body.
        cache.put(url, responseBody);
        saveResponseCache(cache);
    }

    /**
     * Reads the file on every call and returns null when the URL has no entry.
     */
    public String getResponseCache(String url) {
        HashMap<String, String> cache = loadResponseCache();
        if (cache != null && cache.containsKey(url)) {
            return cache.get(url);
        } else {
            return null;
        }
    }

    /**
     * The map is written with Java serialization into the app's cache directory, which Android may
     * clear on its own. Any exception is swallowed, and the caller gets no signal.
     */
    private void saveResponseCache(HashMap<String, String> cache) {
        try {
            FileOutputStream fos = new FileOutputStream(Encuentra24Application.getAppContext().getCacheDir().getAbsolutePath() + "/ResponseCache.dat");
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(cache);
            out.close();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Starts from an empty map, so a missing or unreadable file gives an empty cache instead of an
     * exception.
     */
    private HashMap<String, String> loadResponseCache() {
        HashMap<String, String> cache = new HashMap<>();
        try {
            FileInputStream fis = new FileInputStream(Encuentra24Application.getAppContext().getCacheDir().getAbsolutePath() + "/ResponseCache.dat");
            ObjectInputStream in = new ObjectInputStream(fis);
            cache = (HashMap<String, String>) in.readObject();
            in.close();
        } catch (Exception e) {
            // Do nothing
        }
        // Holds the deserialized map when reading succeeded, otherwise the empty map created
        // above.
        return cache;
    }

    /**
     * Deletes the cache file, and the following put starts again from an empty map.
     */
    public void clearResponseCache() {
        File file = new File(Encuentra24Application.getAppContext().getCacheDir().getAbsolutePath() + "/ResponseCache.dat");
        if (file.exists()) {
            if (file.exists()) {
                // Logs the boolean from File.delete, which tells whether the file was actually
                // removed.
                AppLogger.debug("CACHE RESPONSE CLEAR: " + file.delete());
            }
        }
    }

    /**
     * Each search's JSON is stored under a key built from its ID, and the IDs are kept in order
     * under "KEY_LIST_ID".
     */
    public void saveSearch(SearchItem searchItem) throws JSONException {
        ArrayList<Long> idsSearchs = getLongList("KEY_LIST_ID");
        if (idsSearchs == null) {
            idsSearchs = new ArrayList<>();
        }

        String key = "KEY_SAVED_SEARCH_" + searchItem.getId();
        // toJson runs before either write, so its JSONException reaches the caller with nothing
        // stored.
        putJson(key, searchItem.toJson());
        // There is no duplicate check: saving the same ID twice overwrites its JSON but lists the
        // ID twice, so getSavedSearches returns that search twice.
        idsSearchs.add(searchItem.getId());
        putLongList("KEY_LIST_ID", idsSearchs);
    }

    /**
     * Returns searches in the order their IDs were saved, and an empty list when none are stored.
     */
    public List<SearchItem> getSavedSearches() {
        List<SearchItem> savedSearches = new ArrayList<>();
        ArrayList<Long> idsSearchs = getLongList("KEY_LIST_ID");
        if (idsSearchs == null) {
            idsSearchs = new ArrayList<>();
        }

        for (long l : idsSearchs) {
            try {
                String key = "KEY_SAVED_SEARCH_" + l;
                // An entry whose JSON fails to parse is printed and skipped, and the rest are
                // still returned.
                savedSearches.add(new SearchItem(getJson(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return savedSearches;
    }

    /**
     * Removes the search ID from the ordered list and clears its stored JSON.
     */
    public void removeSavedSearch(long idSearch) {
        ArrayList<Long> idsSearchs = getLongList("KEY_LIST_ID");
        if (idsSearchs == null) {
            idsSearchs = new ArrayList<>();
        }

        String myKey = "KEY_SAVED_SEARCH_" + idSearch;
        // Nothing happens when the ID is not listed, even if JSON exists under its key.
        if (idsSearchs.contains(idSearch)) {
            idsSearchs.remove(Long.valueOf(idSearch));
            putLongList("KEY_LIST_ID", idsSearchs);

            // Runs only after the ID was removed from the list. Only its first occurrence is
            // removed, so a duplicated ID stays listed once more.
            putJson(myKey, null);
        }
    }

    /**
     * Holds one JSON object mapping each user ID, as a string, to the epoch milliseconds of that
     * user's last renewal.
     */
    private final static String KEY_RECENTLY_RENEWED_SUBSCRIPTION_USER_IDS = "KEY_RECENTLY_RENEWED_SUBSCRIPTION_USER_IDS";

    /**
     * optLong returns 0 when the user has no entry. Measured from now, that is far outside the
     * window, so the check below reads false.
     */
    private static Long getRenewedTimestamp(long userId, JSONObject json) {
        return json.optLong(String.valueOf(userId));
    }

    /**
     * Returns false when no renewal object is stored.
     */
    public boolean isPendingPlanActivation(long userId) {
        return Optional.ofNullable(getJson(KEY_RECENTLY_RENEWED_SUBSCRIPTION_USER_IDS))
                .map(json -> getRenewedTimestamp(userId, json))
                .map(AppPreferences::isWithinFiveMinutes)
                .orElse(false);
    }

    /**
     * toMinutes truncates, so 5 minutes 59 seconds after the renewal counts as 5 and passes, while
     * 6 minutes fails.
     */
    private static Boolean isWithinFiveMinutes(Long timestamp) {
        return TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - timestamp) <= 5;
    }

    /**
     * Adds or overwrites this user's entry and keeps the other users' entries. Nothing here prunes
     * old entries.
     */
    public void markRecentlyRenewed(long userId) {
        try {
            // JSONObject.put returns the same object, so the merged object is what gets stored. If
            // a JSONException occurs it is printed and nothing is written.
            putJson(KEY_RECENTLY_RENEWED_SUBSCRIPTION_USER_IDS, Optional.ofNullable(getJson(KEY_RECENTLY_RENEWED_SUBSCRIPTION_USER_IDS)).orElse(new JSONObject()).put(String.valueOf(userId), System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
