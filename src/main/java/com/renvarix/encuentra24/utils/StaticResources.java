/*
 * Gathers the app's shared constants in one place: intent extra keys, activity request and
 * permission codes, service names and URL paths, chat node names, analytics fragments,
 * notification channels and broadcast actions. Alongside them sits a lazily built singleton that
 * holds localized lookup data. getInstance creates the single StaticResources on its first call,
 * and the constructor fills two collections: a map from ad-status strings to localized section
 * titles, and a list of accepted document MIME types. getMyAdTitles and isMimeTypeAllowed read
 * those collections and refill them through populateHashes if they are found empty. getPriceFormat
 * and getDateFormatted turn numbers and calendars into display text.
 */
package com.renvarix.encuentra24.utils;

import android.text.format.DateFormat;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds both static constants, which need no instance, and per-instance lookup data, which must be
 * reached through getInstance because the constructor is private.
 */
public class StaticResources
{
	//region Variables
	private static StaticResources _INSTANCE;

	public static final String WEBSERVICE_API_VERSION = "201126-8950";
	/**
	 * The three TTL values are in milliseconds. 60 * 60 gives 3,600 seconds per hour, and
	 * multiplying by 2,000 gives two hours, 7,200,000 ms. They are int, so the 72-hour value of
	 * 259,200,000 fits well under the int maximum of 2,147,483,647. A multiplier for more than
	 * about 596 hours would overflow and turn negative.
	 */
	public static final int    SERVICE_TTL_DEFAULT    = 60 * 60 * 2000; //2h
	public static final int    SERVICE_TTL_24H        = 60 * 60 * 24000; //24h
	public static final int    SERVICE_TTL_72H        = 60 * 60 * 72000; //72h

	/**
	 * 1024 * 5 is evaluated in int arithmetic and then widened to long, giving 5,120. No unit is
	 * attached to the value here, so callers must agree on how it is compared.
	 */
	public static final long                     FILE_MAX_SIZE          = 1024 * 5;
	public static final int                      MAX_PHOTOS             = 999;
	public static final int                      DEFAULT_MAP_ZOOM       = 12;
	/**
	 * The two login selector values, 0 and 1, are distinct, so a single int can record which login
	 * mode was chosen.
	 */
	public static final int                      SELECT_LOGIN_EMAIL     = 0;
	public static final int                      SELECT_LOGIN_PHONE     = 1;
	/**
	 * Both date formatters are built once, when the class loads, with the default locale at that
	 * moment. A later change of device locale is not reflected. They are single shared instances,
	 * so a pattern or time-zone change made by one caller affects every other caller. As an
	 * example, day 5 of month 3 prints as "05/03" here and "05/03/" plus the four-digit year
	 * below.
	 */
	public static final SimpleDateFormat         DAY_MONTH_FORMAT       = new SimpleDateFormat("dd/MM", Locale.getDefault());
	public static final SimpleDateFormat         DAY_MONTH_YEAR_FORMAT  = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	/**
	 * Holds five string resource ids. Array index is the position each one is read in, so
	 * reordering the entries reorders whatever is built from this array.
	 */
	public static final int[]                    BOTTOM_BAR_TRS_SORTED  = {R.string.TR_PUBLICADO, R.string.TR_CATEGORIAS, R.string.TR_FAVORITOS, R.string.TR_MENSAJES, R.string.TR_PERFIL};
	public static final int                      NUMBER_ATTEMPS_TO_SHOW_AGAIN_DIALOG = 10;
	/**
	 * Stays null until the first getPriceFormat call, which creates it and caches it for every
	 * later call.
	 */
	private       DecimalFormat                  price_format;

	/**
	 * Keyed by the MyAdsType status strings and holding the localized title for each. It is filled
	 * by populateHashes and refilled whenever it is found empty.
	 */
	private final HashMap<String, String> hashMyAdsType = new HashMap<>();
	/**
	 * Whole MIME type strings that isMimeTypeAllowed accepts. It is filled by populateHashes.
	 */
	private final ArrayList<String> allowedMimeType = new ArrayList<>();
	//endregion

	//region Intent Constants
	public static final String EXTRA_KEY_INTENT_FILTER                   = "EXTRA_KEY_INTENT_FILTER";
	/**
	 * Except for EXTRA_KEY_INTENT_AD below, each extra key's value is the same text as its
	 * constant name. Senders and receivers must use the same constant to find the extra.
	 */
	public static final String EXTRA_KEY_INTENT_FILTER_FIELD             = "EXTRA_KEY_INTENT_FILTER_FIELD";
	public static final String EXTRA_KEY_INTENT_SEARCH_FIELD             = "EXTRA_KEY_INTENT_SEARCH_FIELD";
	public static final String EXTRA_KEY_INTENT_ADD_DROPDOWN_MODE        = "EXTRA_KEY_INTENT_ADD_DROPDOWN_MODE";
	public static final String EXTRA_KEY_INTENT_MULTISELECTION           = "EXTRA_KEY_INTENT_MULTISELECTION";
	public static final String EXTRA_KEY_INTENT_DROPDOWN_ITEM            = "EXTRA_KEY_INTENT_DROPDOWN_ITEM";
	public static final String EXTRA_KEY_INTENT_IMAGE_TRANSITION_NAME    = "EXTRA_KEY_INTENT_IMAGE_TRANSITION_NAME";
	public static final String EXTRA_KEY_INTENT_AD_POSITION              = "EXTRA_KEY_INTENT_AD_POSITION";
	public static final String EXTRA_KEY_INTENT_AD_PHOTO_POSITION        = "EXTRA_KEY_INTENT_AD_PHOTO_POSITION";
	public static final String EXTRA_KEY_INTENT_AD_FILTER                = "EXTRA_KEY_INTENT_AD_FILTER";
	/**
	 * This key's value is "AD", not its own name. A key written out from the constant's name would
	 * miss it, so both sides must reference the constant.
	 */
	public static final String EXTRA_KEY_INTENT_AD                       = "AD";
	public static final String EXTRA_KEY_INTENT_USER_ID                  = "EXTRA_KEY_INTENT_USER_ID";
	public static final String EXTRA_KEY_INTENT_AD_COUNT                 = "EXTRA_KEY_INTENT_AD_COUNT";
	public static final String EXTRA_KEY_INTENT_NODES_NAMES              = "EXTRA_KEY_INTENT_NODES_NAMES";
	public static final String EXTRA_KEY_INTENT_ISMODEL                  = "EXTRA_KEY_INTENT_ISMODEL";
	public static final String EXTRA_KEY_INTENT_MANAGE_PHOTOS            = "EXTRA_KEY_INTENT_MANAGE_PHOTOS";
	public static final String EXTRA_KEY_INTENT_ADD_AD_PLAN_LIST         = "EXTRA_KEY_INTENT_ADD_AD_PLAN_LIST";
	public static final String EXTRA_KEY_INTENT_PUBLISH_AD               = "EXTRA_KEY_INTENT_PUBLISH_AD";
	public static final String EXTRA_KEY_INTENT_USER_CHAT                = "EXTRA_KEY_INTENT_USER_CHAT";
	public static final String EXTRA_KEY_INTENT_NODE                     = "EXTRA_KEY_INTENT_NODE";
	public static final String EXTRA_KEY_INTENT_CHAT_SEND_PHOTO          = "EXTRA_KEY_INTENT_CHAT_SEND_PHOTO";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_ID            = "EXTRA_KEY_INTENT_CONTACT_AD_ID";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_EMAIL         = "EXTRA_KEY_INTENT_CONTACT_AD_EMAIL";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_PHONE         = "EXTRA_KEY_INTENT_CONTACT_AD_PHONE";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_NAME          = "EXTRA_KEY_INTENT_CONTACT_AD_NAME";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_MESSAGE       = "EXTRA_KEY_INTENT_CONTACT_AD_MESSAGE";
	public static final String EXTRA_KEY_INTENT_CONTACT_AD_FILE          = "EXTRA_KEY_INTENT_CONTACT_AD_FILE";
	public static final String EXTRA_KEY_INTENT_BUTTON_CLICKED           = "EXTRA_KEY_INTENT_BUTTON_CLICKED";
	public static final String EXTRA_KEY_INTENT_BUY_CREDITS              = "EXTRA_KEY_INTENT_BUY_CREDITS";
	public static final String EXTRA_KEY_INTENT_ITEMS_TO_PAY             = "EXTRA_KEY_INTENT_ITEMS_TO_PAY";
	public static final String EXTRA_KEY_INTENT_CHOICES_SELECTED         = "EXTRA_KEY_INTENT_CHOICES_SELECTED";
	public static final String EXTRA_KEY_INTENT_FROM_AD_MAIN             = "EXTRA_KEY_INTENT_FROM_AD_MAIN";
	public static final String EXTRA_KEY_INTENT_FROM_CARDBOARD           = "EXTRA_KEY_INTENT_FROM_CARDBOARD";
	public static final String EXTRA_KEY_INTENT_STRIPE_TOKEN             = "EXTRA_KEY_INTENT_STRIPE_TOKEN";
	public static final String EXTRA_KEY_INTENT_IS_ACCOUNT               = "EXTRA_KEY_INTENT_IS_ACCOUNT";
	public static final String EXTRA_KEY_INTENT_TOTAL_PRICE              = "EXTRA_KEY_INTENT_TOTAL_PRICE";
	public static final String EXTRA_KEY_INTENT_IS_BUSINESS              = "EXTRA_KEY_INTENT_IS_BUSINESS";
	public static final String EXTRA_KEY_INTENT_IS_USER_PAY              = "EXTRA_KEY_INTENT_IS_USER_PAY";
	public static final String EXTRA_KEY_INTENT_IS_USER_PLAN             = "EXTRA_KEY_INTENT_IS_USER_PLAN";
	public static final String EXTRA_KEY_INTENT_PAYMENT_METHOD           = "EXTRA_KEY_INTENT_PAYMENT_METHOD";
	public static final String EXTRA_KEY_INTENT_IS_CREDITS_HISTORY       = "EXTRA_KEY_INTENT_IS_CREDITS_HISTORY";
    public static final String EXTRA_KEY_INTENT_LACKSBASICINFO           = "EXTRA_KEY_INTENT_LACKSBASICINFO";
    public static final String EXTRA_KEY_INTENT_FRAGMENT_SELECTED        = "EXTRA_KEY_INTENT_FRAGMENT_SELECTED";
    public static final String EXTRA_KEY_INTENT_CHANGE_PASSWORD          = "EXTRA_KEY_INTENT_CHANGE_PASSWORD";
    public static final String EXTRA_KEY_INTENT_CATEGORY                 = "EXTRA_KEY_INTENT_CATEGORY";
    public static final String EXTRA_KEY_INTENT_KEYWORD                  = "EXTRA_KEY_INTENT_KEYWORD";
    public static final String EXTRA_KEY_INTENT_STAT_FIELD               = "EXTRA_KEY_INTENT_STAT_FIELD";
    public static final String EXTRA_KEY_INTENT_STAT_TYPE                = "EXTRA_KEY_INTENT_STAT_TYPE";
    public static final String EXTRA_KEY_INTENT_BI_URL                   = "EXTRA_KEY_INTENT_BI_URL";
    public static final String EXTRA_KEY_INTENT_BI_SOURCE_TYPE           = "EXTRA_KEY_INTENT_BI_SOURCE_TYPE";
    public static final String EXTRA_KEY_INTENT_DROPDOWN_REGION          = "EXTRA_KEY_INTENT_DROPDOWN_REGION";
    public static final String EXTRA_KEY_INTENT_MY_ADS_TYPE              = "EXTRA_KEY_INTENT_MY_ADS_TYPE";
    public static final String EXTRA_KEY_INTENT_MEMBER_PLAN              = "EXTRA_KEY_INTENT_MEMBER_PLAN";
    public static final String EXTRA_KEY_INTENT_ADD_AD_PLAN              = "EXTRA_KEY_INTENT_ADD_AD_PLAN";
    public static final String EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD    = "EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD";
    public static final String EXTRA_KEY_INTENT_ADD_DESCRIPTION_VALUES   = "EXTRA_KEY_INTENT_ADD_DESCRIPTION_VALUES";
    public static final String EXTRA_KEY_INTENT_ADD_CONTACT_VALUES       = "EXTRA_KEY_INTENT_ADD_CONTACT_VALUES";
    public static final String EXTRA_KEY_INTENT_ADD_DROPDOWN_PATH        = "EXTRA_KEY_INTENT_ADD_DROPDOWN_PATH";
	public static final String EXTRA_KEY_INTENT_ADD_PHOTO_LIST           = "EXTRA_KEY_INTENT_ADD_PHOTO_LIST";
	public static final String EXTRA_KEY_INTENT_REPOST                   = "EXTRA_KEY_INTENT_REPOST";
	public static final String EXTRA_KEY_INTENT_BUSINESS_IMAGES          = "EXTRA_KEY_INTENT_BUSINESS_IMAGES";
	public static final String EXTRA_KEY_INTENT_DELETED_TYPE             = "EXTRA_KEY_INTENT_DELETED_TYPE";
	public static final String EXTRA_KEY_INTENT_FROM_CHAT                = "EXTRA_KEY_INTENT_FROM_CHAT";
	public static final String EXTRA_KEY_INTENT_DEEP_LINK                = "EXTRA_KEY_INTENT_DEEP_LINK";
	public static final String EXTRA_KEY_INTENT_FROM_MAP                 = "EXTRA_KEY_INTENT_FROM_MAP";
	public static final String EXTRA_KEY_INTENT_CERTIFICATION            = "EXTRA_KEY_INTENT_CERTIFICATION";
	public static final String EXTRA_KEY_INTENT_CERTIFICATION_TYPE       = "EXTRA_KEY_INTENT_CERTIFICATION_TYPE";
	public static final String EXTRA_KEY_INTENT_CERTIFICATION_NAME       = "EXTRA_KEY_INTENT_CERTIFICATION_NAME";
	public static final String EXTRA_KEY_COMPANY_LOGO                    = "EXTRA_KEY_COMPANY_LOGO";
	public static final String EXTRA_KEY_COMPANY_FIELDS                  = "EXTRA_KEY_COMPANY_FIELDS";
	public static final String EXTRA_KEY_USER_EMAILS                     = "EXTRA_KEY_USER_EMAILS";
	public static final String EXTRA_KEY_INTENT_ADS_LIST_TYPE            = "EXTRA_KEY_INTENT_ADS_LIST_TYPE";
	public static final String EXTRA_KEY_INTENT_ADS_LIST                 = "EXTRA_KEY_INTENT_ADS_LIST";
	public static final String EXTRA_KEY_INTENT_AD_EDIT_MODE             = "EXTRA_KEY_INTENT_AD_EDIT_MODE";
	public static final String EXTRA_KEY_INTENT_FROM_EXTEND              = "EXTRA_KEY_INTENT_FROM_EXTEND";
	public static final String EXTRA_KEY_INTENT_IS_CANINSPECTCAR         = "EXTRA_KEY_INTENT_IS_CANINSPECTCAR";
	public static final String EXTRA_KEY_INTENT_IS_ONLY_ICONS            = "EXTRA_KEY_INTENT_IS_ONLY_ICONS";
    public static final String EXTRA_KEY_INTENT_AD_FIELD                 = "EXTRA_KEY_INTENT_AD_FIELD";
    public static final String EXTRA_KEY_INTENT_AD_PLAN_LIST             = "EXTRA_KEY_INTENT_AD_PLAN_LIST";
    public static final String EXTRA_KEY_INTENT_ADD_AD_FIELDSET          = "EXTRA_KEY_INTENT_ADD_AD_FIELDSET";
    public static final String EXTRA_KEY_INTENT_ADD_AD_OPTION            = "EXTRA_KEY_INTENT_ADD_AD_OPTION";
    public static final String EXTRA_KEY_INTENT_ADD_AD_CATEGORY          = "EXTRA_KEY_INTENT_ADD_AD_CATEGORY";
    public static final String EXTRA_KEY_INTENT_ADD_AD_REGION            = "EXTRA_KEY_INTENT_ADD_AD_REGION";
    public static final String EXTRA_KEY_INTENT_ADD_AD_LOCATION          = "EXTRA_KEY_INTENT_ADD_AD_LOCATION";
    public static final String EXTRA_KEY_INTENT_ADD_LOCATION             = "EXTRA_KEY_INTENT_ADD_LOCATION";
    public static final String EXTRA_KEY_INTENT_ADD_LOCATION_ZOOM        = "EXTRA_KEY_INTENT_ADD_LOCATION_ZOOM";
    public static final String EXTRA_KEY_INTENT_ADD_LOCATION_ADDRESS     = "EXTRA_KEY_INTENT_ADD_LOCATION_ADDRESS";
	//endregion

	//Region Permission Request
	public class Permission
	{
		/**
		 * Permission request codes run from 0 to 4, each distinct. They are compile-time
		 * constants, so they can be read as StaticResources.Permission.X even though the enclosing
		 * class is non-static and inner.
		 */
		public final static int REQUEST_APP_SETTINGS = 0;
		public final static int PERMISSION_REQUEST_LOCATION    = 1;
		public final static int PERMISSION_REQUEST_PICK_LOCATION    = 2;
		public final static int PERMISSION_REQUEST_WRITE_STORAGE = 3;
		public final static int PERMISSION_REQUEST_PHONE_CALL   = 4;
	}
	//endregion

	//region Request Codes
	public final static int REQUEST_SELECT_PICTURE                  = 1001;
	/**
	 * Request codes run consecutively from 1001 through 1031, each distinct and clear of the
	 * permission codes 0 to 4. A returned result is matched to its request only by equal value, so
	 * a new code must not reuse an existing number.
	 */
	public final static int REQUEST_TAKE_PICTURE                    = 1002;
	public final static int REQUEST_AD_ADD_PHOTOS                   = 1003;
	public final static int REQUEST_AD_ADD_REGION                   = 1004;
	public final static int REQUEST_AD_ADD_CATEGORY                 = 1005;
	public final static int REQUEST_AD_ADD_DESCRIPTION              = 1006;
	public final static int REQUEST_AD_ADD_CONTACT                  = 1007;
	public final static int REQUEST_AD_ADD                          = 1008;
	public final static int REQUEST_AD_EDIT                         = 1009;
	public final static int REQUEST_LOGIN                           = 1010;
	public final static int REQUEST_REGISTER                        = 1011;
	public final static int REQUEST_AD_ADD_OPTION                   = 1012;
	public final static int REQUEST_USER_SOCIAL                     = 1013;
	public final static int REQUEST_GOOGLE_SIGN_IN                  = 1014;
	public final static int REQUEST_AD_DETAIL_FILE                  = 1015;
	public final static int REQUEST_SELECT_MULTIPLE_PICTURES        = 1016;
	public final static int REQUEST_SEND_PHOTO_PREVIEW              = 1017;
	public final static int REQUEST_SEND_CHAT_LOCATION              = 1018;
	public final static int REQUEST_DROPDOWN_ITEM                   = 1019;
	public final static int REQUEST_EXTRAS_ITEM                     = 1020;
	public final static int REQUEST_FILTER                          = 1021;
	public final static int REQUEST_SEARCH_SUGGESTIONS              = 1022;
	public final static int REQUEST_EDIT_COMPANY                    = 1023;
	public final static int REQUEST_EDIT_PROFILE                    = 1024;
	public final static int REQUEST_AD_ADD_LOCATION                 = 1025;
	public final static int REQUEST_FULL_SCREEN                     = 1026;
	public final static int REQUEST_AD_DETAIL_MORE_INFO             = 1027;
	public final static int REQUEST_VIDEO_GALLERY                   = 1028;
	public final static int REQUEST_VIDEO_CAMERA                    = 1029;
	public final static int REQUEST_AD_REPOST                       = 1030;
    public final static int REQUEST_EDIT_BUSINESS_IMAGE             = 1031;
	//endregion

	//region Deleted Ad Fragment
	public class NoAdAvailableType
	{
		/**
		 * The "no ad available" kinds start at 1, so 0 is not one of them. Code that keeps an int
		 * of this type can use 0 to mean none was set.
		 */
		public static final int DELETED = 1;
		public static final int NO_EXIST = 2;
		public static final int NO_EXIST_EDIT_AD = 3;
		public static final int NO_ADS_WITH_FILTER = 4;
	}
	//endregion

	//region Service Names
	public static class ServiceName
	{
		/**
		 * Service names are opaque tags compared as whole strings. Some values carry a "SERVICE_"
		 * prefix and some do not, so a value cannot be rebuilt from its constant name.
		 */
		public static final String GET_CATEGORIES              = "SERVICE_GET_CATEGORIES";
		public static final String CHECK_REGISTER              = "SERVICE_CHECK_REGISTER";
		public static final String LOGIN                       = "SERVICE_LOGIN";
		public static final String GOOGLE_LOGIN                = "SERVICE_GOOGLE_LOGIN";
		public static final String FACEBOOK_LOGIN              = "SERVICE_FACEBOOK_LOGIN";
		public static final String LOGOUT                      = "SERVICE_LOGOUT";
		public static final String GET_AD_POSITION             = "SERVICE_GET_AD_POSITION";
		/**
		 * The value ends in "REGION", singular, while the constant name ends in "REGIONS". Code
		 * should reference the constant rather than a string derived from its name.
		 */
		public static final String GET_AD_REGIONS              = "SERVICE_GET_AD_REGION";
		public static final String POST_GEOCODE                = "POST_GEOCODE";
		public static final String GET_AD_OPTION               = "SERVICE_GET_AD_OPTION";
		public static final String GET_AD_PLAN                 = "SERVICE_GET_AD_PLAN";
		public static final String GET_AD_FIELDSET             = "SERVICE_GET_AD_FIELDSET";
		public static final String GET_AD_FIELDOPTION          = "SERVICE_GET_AD_FIELDOPTION";
		public static final String GET_AD_CONTACT              = "SERVICE_GET_AD_CONTACT";
		public static final String POST_AD                     = "SERVICE_POST_AD";
		public static final String POST_AD_REPOST              = "SERVICE_POST_AD_REPOST";
		public static final String GET_AD_REPOST               = "SERVICE_GET_AD_REPOST";
		public static final String POST_NOTIFICATION_SUBS      = "POST_NOTIFICATION_SUBS";
		public static final String GET_NOTIFICATION_SUBS       = "GET_NOTIFICATION_SUBS";
		public static final String GET_ADS_PUBLIC_PROFILE      = "SERVICE_GET_ADS_PUBLIC_PROFILE";
		public static final String GET_ADS                     = "SERVICE_GET_ADS";
		public static final String GET_FAVORITE                = "GET_FAVORITE";
		public static final String POST_SOLD                   = "POST_SOLD";
		public static final String DELETE_FAVORITE             = "DELETE_FAVORITE";
		public static final String USER_PAY                    = "USER_PAY";
		public static final String EDIT_AD                     = "SERVICE_EDIT_AD";
		public static final String POST_FAVORITE               = "POST_FAVORITE";
		public static final String DELETE_AD                   = "SERVICE_DELETE_AD";
		public static final String USER_ADS                    = "SERVICE_USER_ADS";
		public static final String USER_ADS_INDEX              = "SERVICE_USER_ADS_INDEX";
		public static final String GET_RELATED_ADS             = "GET_RELATED_ADS";
		public static final String GET_PUBLIC_PROFILE          = "GET_PUBLIC_PROFILE";
		public static final String POST_CONTACT                = "SERVICE_POST_CONTACT";
		public static final String USER_INFO                   = "USER_INFO";
		public static final String POST_USER                   = "SERVICE_POST_USER";
		public static final String PUT_USER                    = "SERVICE_PUT_USER";
		public static final String USER_SOCIAL                 = "USER_SOCIAL";
		public static final String SEARCH_FIELDS               = "SEARCH_FIELDS";
		public static final String USER_PHONE_ADD              = "USER_PHONE_ADD";
		public static final String USER_PHONE_EDIT             = "USER_PHONE_EDIT";
		public static final String USER_PHONE_DELETE           = "USER_PHONE_DELETE";
		public static final String USER_PHONE_LIST             = "USER_PHONE_LIST";
		public static final String USER_EMAIL_POST             = "USER_EMAIL_POST";
		public static final String USER_EMAIL_EDIT             = "USER_EMAIL_EDIT";
		public static final String USER_EMAIL_DELETE           = "USER_EMAIL_DELETE";
		public static final String FLAG_ADS                    = "FLAG_ADS";
		public static final String URL_INFO                    = "URL_INFO";
		public static final String CONTENT_BOX                 = "CONTENT_BOX";
		public static final String CONTENT_FEATURES            = "CONTENT_FEATURES";
		public static final String POST_BUSINESS_IMAGE         = "POST_BUSINESS_IMAGE";
		public static final String PATCH_BUSINESS_IMAGE        = "PATCH_BUSINESS_IMAGE";
		public static final String DELETE_BUSINESS_IMAGE       = "DELETE_BUSINESS_IMAGE";
		public static final String GET_BUSINESS_IMAGE          = "GET_BUSINESS_IMAGE";
		public static final String POST_CHAT_MESSAGE           = "POST_CHAT_MESSAGE";
		public static final String DELETE_CHAT_MESSAGE         = "DELETE_CHAT_MESSAGE";
		public static final String PUT_CHAT_MESSAGE            = "PUT_CHAT_MESSAGE";
		public static final String POST_BLOCK_USER             = "POST_BLOCK_USER";
		public static final String USER_FIELDS                 = "USER_FIELDS";
		public static final String GET_AD_PAY                  = "SERVICE_GET_AD_PAY";
		public static final String USER_PAYMENTS               = "USER_PAYMENTS";
		public static final String FILTER_FIELDS               = "FILTER_FIELDS";
		public static final String USER_EMAIL                  = "USER_EMAIL";
		public static final String STAT_GRAPH_POST             = "STAT_GRAPH_POST";
		public static final String STAT_GRAPH_GET              = "STAT_GRAPH_GET";
		public static final String STAT_CAT_GET                = "STAT_CAT_GET";
		public static final String STAT_MODEL_GET              = "STAT_MODEL_GET";
		public static final String USER_SUBSCRIPTIONS          = "USER_SUBSCRIPTIONS";
		public static final String USER_SUBSCRIPTIONS_PUT      = "USER_SUBSCRIPTIONS_PUT";
		public static final String SUBSCRIBE_DEVICE            = "SUBSCRIBE_DEVICE";
		public static final String USER_MESSAGE                = "USER_MESSAGE";
		public static final String FORGOT_PASSWD               = "SERVICE_FORGOT_PASSWD";
		public static final String FORGOT_PASSWD_OLX           = "SERVICE_FORGOT_PASSWD_OLX";
		public static final String SERVICE_CALL                = "SERVICE_CALL";
		public static final String GET_AD_CHART                = "SERVICE_GET_AD_CHART";
		public static final String GET_AD_REAL_ESTATE_VALUATION = "SERVICE_GET_AD_REAL_ESTATE_VALUATION";
		public static final String POST_AD_REAL_ESTATE_VALUATION = "SERVICE_POST_AD_REAL_ESTATE_VALUATION";
		public static final String GET_AD_CAR_INSPECTION       = "SERVICE_GET_AD_CAR_INSPECTION";
		public static final String POST_AD_CAR_INSPECTION      = "SERVICE_POST_AD_CAR_INSPECTION";
		public static final String GET_AD_CONTACT_JOB          = "SERVICE_GET_AD_CONTACT_JOB";
		public static final String POST_AD_CONTACT_JOB         = "SERVICE_POST_AD_CONTACT_JOB";
		/**
		 * The value here is "CREDIT_PLANS", not the constant's name. This is one more case where
		 * only the constant itself gives the right tag.
		 */
		public static final String GET_CREDIT_PLANS            = "CREDIT_PLANS";
		public static final String GET_USER_PLAN               = "SERVICE_GET_USER_PLAN";
		public static final String USER_PAYMENTS_CREDITS       = "USER_PAYMENTS_CREDITS";
		public static final String GET_RTB_HOUSE               = "GET_RTB_HOUSE";
		public static final String SYS_MESSAGE                 = "SYS_MESSAGE";
		public static final String GET_AD_DELETION_PRICE       = "SERVICE_GET_AD_DELETION_PRICE";
		public static final String GET_STATS_FOR_AD            = "GET_STATS_FOR_AD";
		public static final String GET_KEYWORD_SUGGESTIONS     = "GET_KEYWORD_SUGGESTIONS";
		public static final String GET_AD_PAYMENT              = "SERVICE_GET_AD_PAYMENT";
		public static final String POST_CATEGORY_SUGGESTIONS   = "POST_CATEGORY_SUGGESTIONS";
		public static final String GET_JWT                     = "SERVICE_GET_JWT";
	}
	//endregion

	//region ServicePaths
	public static class ServicePath
	{
		/**
		 * Each path starts with "/" and is relative. The base address it is joined to is not part
		 * of this class.
		 */
		public static final String GET_CATEGORIES            = "/ad/category";
		public static final String FILTER_FIELDS             = "/list/filterfields";
		public static final String SEARCH_FIELDS             = "/list/searchfields";
		public static final String CHECK_REGISTER            = "/user/isregistered";
		public static final String USER_LOGIN                = "/user/login";
		public static final String USER_LOGOUT               = "/user/logout";
		public static final String GOOGLE_LOGIN              = "/user/google";
		public static final String FACEBOOK_LOGIN            = "/user/facebook";
		public static final String USER                      = "/user";
		public static final String GEOCODE                   = "/content/geocode";
		public static final String AD_POSITION               = "/ad/position";
		public static final String AD_REPOST                 = "/ad/repost";
		public static final String GET_AD_REGIONS            = "/ad/region";
		public static final String GET_AD_OPTION             = "/ad/option";
		public static final String GET_AD_PLAN               = "/ad/plan";
		public static final String GET_AD_FIELDSET           = "/ad/fieldsdetail";
		public static final String GET_AD_FIELDOPTION        = "/ad/fieldoption";
		public static final String GET_AD_CONTACT            = "/ad/fieldscontact";
		public static final String AD                        = "/ad";
		public static final String USER_PLAN                 = "/user/plan";
		public static final String USER_CREDIT_PLANS         = "/user/plancredits";
		public static final String USER_SUBSCRIPTIONS        = "/user/subscription";
		public static final String USER_NOTIFICATION_SUBS    = "/user/notificationsubscriptiontype";
		public static final String GET_ADS                   = "/list";
		public static final String GET_ADS_PUBLIC_PROFILE    = "/list/index";
		public static final String AD_INDEX                  = "/ad/index";
		public static final String AD_SOLD                   = "/ad/sold";
		public static final String AD_FAVORITE               = "/ad/favorite";
		public static final String GET_AD_PAY                = "/ad/pay";
		public static final String USER_PAY                  = "/user/pay";
		public static final String GET_RELATED_ADS           = "/list/related";
		public static final String GET_PUBLIC_PROFILE        = "/user/publicprofile";
		public static final String POST_CONTACT              = "/user/contact";
		public static final String USER_PHONE                = "/user/phone";
		public static final String USER_EMAIL                = "/user/email";
		public static final String USER_MESSAGE              = "/user/message";
		public static final String USER_SOCIAL               = "/user/social";
		public static final String AD_DELETION_PRICE         = "/ad/deletionprice";
		public static final String FLAG_ADS                  = "/ad/flag";
		public static final String URL_INFO                  = "/content/urlinfo";
		public static final String CONTENT_BOX               = "/content/boxes";
		public static final String CONTENT_FEATURES          = "/content/features";
		public static final String USER_BUSINESS_IMAGE       = "/user/businessimage";
		public static final String CHAT_MESSAGE              = "/chat/message";
		public static final String POST_BLOCK_USER           = "/chat/blockuser";
		public static final String GET_AD_PAYMENT            = "/ad/payment";
		public static final String USER_PAYMENTS             = "/user/paymentlog";
		public static final String USER_FIELDS               = "/user/fields";
		public static final String USER_PAYMENTS_CREDITS     = "/user/credithistory";
		public static final String USER_SUBSCRIBE_DEVICE     = "/user/subscribedevice";
		public static final String STAT_GRAPH                = "/stat/graph";
		public static final String STAT_CAT                  = "/stat/catmenu";
		public static final String STAT_MODEL                = "/stat/modelmenu";
		public static final String FORGOT_PASSWD             = "/user/forgot";
		public static final String FORGOT_PASSWD_OLX         = "/user/olxclaim";
		public static final String AD_CHART                  = "/ad/chartview";
		public static final String AD_REAL_ESTATE_VALUATION        = "/ad/realestatevaluation";
		public static final String AD_CAR_INSPECTION         = "/ad/carinspection";
		public static final String AD_CONTACT_JOB            = "/ad/adcontact";
		public static final String GET_STATS_FOR_AD          = "/stat/statsforad";
		public static final String GET_KEYWORD_SUGGESTIONS   = "/ad/keywordsuggestion";
		/**
		 * This is the only path here that carries a query string. It holds a "%s" slot, so it must
		 * go through String.format with one argument before use. Sent as-is, the literal "%s"
		 * would stay in the request.
		 */
		public static final String GET_RTB_HOUSE             = "/tags?type=none&ckt=AAID&ck=%s&id=YOUR_RTB_HOUSE_ID";
		public static final String CHANGE_PASSWORD           = "/user/password";
		public static final String RESET_PASSWD              = "/user/resetpassword";
		public static final String POST_CATEGORY_SUGGESTIONS = "/ad/categorysuggest";
		public static final String USER_JWT                  = "/user/jwt";
	}
	//endregion

	//region AdsListType
	public static class AdsListType
	{
		/**
		 * NOT_SET is -1, which lies below all real list types, 0 to 3. A list type that was never
		 * chosen can be told apart from NORMAL, which is 0.
		 */
		public static final int NOT_SET        = -1;
		public static final int NORMAL         = 0;
		public static final int PUBLIC_PROFILE = 1;
		public static final int FAVORITES      = 2;
		public static final int RELATED_ADS    = 3;
	}
	//endregion

	//region NetworkConnectionDialog
	public class NetworkConnectionDialog
	{
		/**
		 * Uses the fully qualified java.lang.String, which is the same type as String elsewhere in
		 * this file. These values serve as argument keys for the network dialog.
		 */
		public static final java.lang.String LABEL_BUTTON = "LABEL_BUTTON";
		public static final java.lang.String MESSAGE      = "MESSAGE";

	}
	//endregion

	//region FCM
	public class Firebase
	{
		public static final int FCM_PLATFORM           = 2;

		//Nodes
		public static final String ROOM_AD             = "v1_room-ad";
		/**
		 * Node and bucket names are path segments or keys in the chat data store. Changing any
		 * value changes which location is read or written.
		 */
		public static final String MESSAGES            = "v1_user-message";
		public static final String USER                = "v1_user";
		public static final String POSITION            = "position";
		public static final String PRESENCE            = "presence";
		public static final String TIMEZONES           = "timezones";
		public static final String META_DATA           = "meta-data";
		public static final String META_USER           = "meta-user";
		public static final String BLOCKED_USERS       = "blockedusers";
		public static final String APP                 = "app";
		public static final String CHAT                = "chat";
		public static final String MULTIMEDIA_FOR_ALL  = "multimedia-for-all";
		public static final String AD_FILES_BUCKET     = "ad_files";
		public static final String CHAT_PHOTOS_BUCKET  = "chat_images";
		public static final String CHAT_VIDEO_BUCKET   = "chat_videos";

		//For messages
		public static final String ANSWERED            = "answered";

		//For users
		public static final String UNREAD_ROOM         = "unreadroom";
		/**
		 * Field names inside user records. They are compared exactly, so the mixed-case "roomIds"
		 * and the hyphenated "msg-unread" must keep their spelling.
		 */
		public static final String ROOM_IDS            = "roomIds";
		public static final String UNREAD_MSG          = "msg-unread";
		public static final String PLAT                = "plat";

		//For chat
		public static final String LASTMESSAGE         = "lastmessage";
		public static final String CONTENTTEXT         = "contenttext";
		public static final String IMAGELINK           = "imagelink";
		public static final String READ_BY             = "readBy";
		/**
		 * The left-message type, 4, is declared apart from the other message types. Together the
		 * five values cover 1 to 5 with no gaps or repeats.
		 */
		public static final int MSG_TYPE_LEFT          = 4;
		public static final String TYPE_AD_CHAT        = "adchat";
		public static final int MSG_TYPE_TEXT          = 1; //1 - text // 2 - image // 3- location // 4- left // 5- video
		public static final int MSG_TYPE_PHOTO         = 2; //1 - text // 2 - image // 3- location // 4- left // 5- video
		public static final int MSG_TYPE_LOCATION      = 3; //1 - text // 2 - image // 3- location // 4- left // 5- video
		public static final int MSG_TYPE_VIDEO         = 5; //1 - text // 2 - image // 3- location // 4- left // 5- video
		public static final String TYPE_SYSTEM         = "system";
		public static final String CERTIFY             = "certify";
		public static final String CERTIFY_FORMS       = "certify_forms";
		public static final String MY_AD               = "my_ad";
		public static final String FEATURED            = "featured";
		public static final String GOLD                = "gold";
		public static final String SILVER              = "silver";
	}
	//endregion

	//region BigData
	public class BigData
	{
		/**
		 * Screen and contact-channel labels. These plain values go after the query fragments
		 * below.
		 */
		public static final String HOME                    = "home";
		public static final String CATEGORY_HOME           = "category_home";
		public static final String FAVORITE_LIST           = "favorite_list";
		public static final String USER_ADS                = "user_ads";
		public static final String DETAIL                  = "detail";
		public static final String LIST                    = "list";
		public static final String LIGHTBOX                = "lightbox";
		public static final String CONTACTED_EMAIL         = "contacted_email";
		public static final String CONTACTED_WHATSAPP      = "contacted_whatsapp";
		public static final String CONTACTED_CALL          = "contacted_call";
		public static final String CONTACTED_SMS           = "contacted_sms";
		public static final String CONTACTED_CHAT          = "contacted_chat";
		/**
		 * Path segments start with "/" and are appended to a base path built elsewhere.
		 */
		public static final String LISTS                   = "/lists";
		public static final String CONTACTS                = "/contacts";
		public static final String VISITS                  = "/visits";
		public static final String FAVORITES               = "/favorites";
		public static final String IMAGES_SEEN             = "/images_seen";
		/**
		 * Query fragments start with "&" and end with "=", so a value can be concatenated straight
		 * after one. For example, CONTACT_TYPE + CONTACTED_CALL gives
		 * "&contact_type=contacted_call". The value is appended without any encoding step here.
		 */
		public static final String CONTACT_TYPE            = "&contact_type=";
		public static final String USER_EMAIL              = "user_email";
		public static final String SOURCE_TYPE             = "&source_type=";
		public static final String IMAGES                  = "&images=";
		public static final String IMAGE                   = "&image_url=";
		public static final String FAVORITE                = "&favorite=";
	}
	//endregion

	//region Notifications Channels Name
	public class NotificationChannel
	{
		/**
		 * Notification channel ids. A notification posted with one of these ids needs a channel
		 * created under exactly the same string.
		 */
		public static final String CHANNEL_CHAT          = "e24_chat_notification";
		public static final String CHANNEL_SYSTEM        = "e24_system_notification";
		public static final String CHANNEL_SYSTEM_ACTION = "e24_system_notification_action";
	}
	//endregion

	//region Part of the Ad status
	public static class MyAdsType
	{
		/**
		 * Each of these seven status strings is a key in hashMyAdsType, and populateHashes gives
		 * each one a title. A new status added here needs a matching put in populateHashes, or
		 * getMyAdTitles returns null for it.
		 */
		public static final String Actived  = "active";
		public static final String Disabled = "disabled";
		public static final String Expired  = "expired";
		public static final String Review   = "review";
		public static final String Pending  = "pending";
		public static final String Draft    = "draft";
		public static final String Featured = "featured";
	}
	//endregion

	//region Embedded Notification Indexes
	public static class EmbeddedNotifications
	{
		/**
		 * Indexes 0 and 1 are distinct, so each embedded notification can be found by its own
		 * position.
		 */
		public static final int RATE_APP    = 0;
		public static final int DELETED_AD = 1;
	}
	//endregion

	//region BroadCast Actions
	public static class Broadcast
	{
		/**
		 * Every action string carries the same package prefix and is distinct. A receiver reacts
		 * only to an action it registered with the exact same string.
		 */
		public final static String ACTION_SET_CURRENT_PHOTO = "com.renvarix.encuentra24.ACTION_SET_CURRENT_PHOTO";
		public final static String ACTION_SHOW_MY_ADS_SECTION = "com.renvarix.encuentra24.ACTION_SHOW_MY_ADS_SECTION";
		public final static String ACTION_FINISH_ACTIVITY = "com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY";
		public final static String ACTION_CHECK_CONTACT_AD_PUBLISH = "com.renvarix.encuentra24.ACTION_CHECK_CONTACT_AD_PUBLISH";
		public final static String ACTION_REDRAW_AD_PUBLISH = "com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH";
		public final static String ACTION_UPDATE_PROGRESSBAR = "com.renvarix.encuentra24.ACTION_UPDATE_PROGRESSBAR";
		public final static String ACTION_UPDATE_PROGRESSBAR_UPLOAD = "com.renvarix.encuentra24.ACTION_UPDATE_PROGRESSBAR_UPLOAD";
		public final static String ACTION_UPLOAD_DONE = "com.renvarix.encuentra24.ACTION_UPLOAD_DONE";
		public final static String ACTION_UPDATE_AD = "com.renvarix.encuentra24.ACTION_UPDATE_AD";
		public final static String ACTION_COMPRESSION_FAILED = "com.renvarix.encuentra24.ACTION_COMPRESSION_FAILED";
		public final static String ACTION_OPEN_LOGIN_AD_PUBLISH = "com.renvarix.encuentra24.ACTION_OPEN_LOGIN_AD_PUBLISH";
		public final static String ACTION_OPEN_LOGIN_AD_CHAT = "com.renvarix.encuentra24.ACTION_OPEN_LOGIN_AD_CHAT";
		public final static String ACTION_COUNTRY_SET = "com.renvarix.encuentra24.ACTION_COUNTRY_SET";
		public final static String ACTION_SEND_MSG_FAILED = "com.renvarix.encuentra24.ACTION_SEND_MSG_FAILED";
		public final static String ACTION_LAUNCH_AD_DETAIL = "com.renvarix.encuentra24.ACTION_LAUNCH_AD_DETAIL";
		public final static String ACTION_REFRESH_FAVORITE = "com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE";
		public final static String ACTION_SCROLL_TO_AD = "com.renvarix.encuentra24.ACTION_SCROLL_TO_AD";
		public final static String ACTION_NOTIFICATION_VIEW_AD = "com.renvarix.encuentra24.ACTION_NOTIFICATION_VIEW_AD";
		public final static String ACTION_NOTIFICATION_EDIT_AD = "com.renvarix.encuentra24.ACTION_NOTIFICATION_EDIT_AD";
		public final static String ACTION_NOTIFICATION_RESEND_AD_PHOTOS = "com.renvarix.encuentra24.ACTION_NOTIFICATION_RESEND_AD_PHOTOS";
		public final static String ACTION_ADS_LOADED = "com.renvarix.encuentra24.ACTION_ADS_LOADED";
	}
	//endregion

	//region CONSTRUCTORS
	private StaticResources()
	{
		// Sets the singleton field before populateHashes runs. getInstance then assigns the same
		// object again, so both paths leave one instance.
		_INSTANCE = this;
		// Title and MIME data are built once here, at first getInstance. After that they are
		// rebuilt only if a reader finds a collection empty.
		populateHashes();
	}
	//endregion

	//region Getters
	public static final StaticResources getInstance()
	{
		// The first call builds the instance, and every later call returns that same object
		// without touching the cached collections.
		if (_INSTANCE == null)
		{
			_INSTANCE = new StaticResources();
		}

		return _INSTANCE;
	}
	//endregion

	private void populateHashes()
	{
		// Clearing first means a refill replaces the previous titles rather than mixing old and
		// new text.
		hashMyAdsType.clear();
		// Each title is resolved through ResourceUtils at the moment of filling. The stored text
		// stays unchanged until the map is refilled, even if the app language changes later.
		hashMyAdsType.put(MyAdsType.Actived, ResourceUtils.getString(R.string.TR_MIS_ANUNCIOS));
		hashMyAdsType.put(MyAdsType.Disabled, ResourceUtils.getString(R.string.TR_DESACTIVADOS));
		hashMyAdsType.put(MyAdsType.Expired, ResourceUtils.getString(R.string.TR_CADUCADOS));
		hashMyAdsType.put(MyAdsType.Review, ResourceUtils.getString(R.string.TR_BLOQUEADO));
		hashMyAdsType.put(MyAdsType.Pending, ResourceUtils.getString(R.string.TR_PENDIENTES));
		hashMyAdsType.put(MyAdsType.Draft, ResourceUtils.getString(R.string.TR_BORRADORES));
		hashMyAdsType.put(MyAdsType.Featured, ResourceUtils.getString(R.string.TR_DESTACADOS));

		// Seven exact type strings are stored. Matching in isMimeTypeAllowed is by whole-string
		// equality.
		allowedMimeType.add("application/pdf");
		allowedMimeType.add("application/msword");
		allowedMimeType.add("application/excel");
		allowedMimeType.add("application/vnd.ms-excel");
		allowedMimeType.add("application/vnd.ms-word");
		allowedMimeType.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		allowedMimeType.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	}

	public boolean isMimeTypeAllowed(String mimeType)
	{
		// Rebuilds the data first if the list is empty, so a check never runs against an unfilled
		// list.
		if(allowedMimeType.isEmpty())
			populateHashes();

		// The match is exact and case-sensitive. "application/pdf" passes, but "application/PDF",
		// a type with parameters such as "; charset=...", and null all return false.
		return allowedMimeType.contains(mimeType);
	}

	public String getMyAdTitles(String status)
	{
		String retVal;

		// Refills the titles when the map is empty. This is the case where populateHashes has not
		// yet put anything in it.
		if(hashMyAdsType.isEmpty())
			populateHashes();

		// An unknown status, or null, is not a key, so the method returns null and callers must
		// handle that. For example, "active" returns the resolved TR_MIS_ANUNCIOS text, while
		// "archived" returns null.
		retVal = hashMyAdsType.get(status);

		return retVal;
	}

	/**
	 * Builds one DecimalFormat on the first call and returns the same cached object on every later
	 * call. Symbols and pattern are fixed at that first call.
	 */
	public DecimalFormat getPriceFormat()
	{
		// 1 - Make new instance of DecimalFormatSymbols with your current device Locale
		if (price_format == null)
		{
			// Symbols start from the default locale at the first call only. A later locale change
			// does not alter the cached formatter.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
			// 2 - Change default separator to another one
			symbols.setDecimalSeparator('.');
			// Fixing both separators makes prices print with "," for thousands and "." for
			// decimals, whatever the device locale would use.
			symbols.setGroupingSeparator(',');
			// The pattern groups by thousands, always shows at least one integer digit, and shows
			// up to two decimals, dropping trailing zeros. Rounding uses DecimalFormat's default
			// half-even mode. For example, 1234567.891 gives "1,234,567.89", 1500 gives "1,500",
			// and 0.5 gives "0.5".
			price_format = new DecimalFormat("#,##0.##", symbols);
		}

		return price_format;
	}

    /**
     * Chooses between two month-and-day layouts based on the stored language preference. Only the
     * layout depends on the preference; the month name itself is produced by the platform
     * formatter.
     */
    public String getDateFormatted(Calendar calendar)
    {
        // Only the exact value "en" gets the English pattern. Any other value, including "en-US",
        // "EN" or no language chosen, falls through to the second pattern.
        if ("en".equals(AppPreferences.getInstance().getLanguage()))
        {
            // The English layout gives the full month name, a comma, then the day without padding.
            // Day 5 gives the month name followed by ", 5".
            return DateFormat.format("MMMM, d", calendar).toString();
        }

        // The text inside single quotes is literal, so day 5 gives "5 de " followed by the full
        // month name. This layout covers every language value other than exactly "en".
        return DateFormat.format("d 'de' MMMM", calendar).toString();
    }

}
