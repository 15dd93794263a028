/*
 * Defines string constants, grouped into nested classes by subject: users, ads and their
 * fieldsets, categories, regions, payments, plans, messages, filters, sorting, reports,
 * notifications and public profiles, plus four int codes. There are no methods and no mutable
 * state; other code reads the values as JsonResources.Group.NAME or JsonResources.Group.Sub.NAME.
 * Each field is static final and set from a literal, so Java treats it as a compile-time constant
 * and copies its value into every class that refers to it; after editing a value, every referring
 * class must be recompiled. Many groups repeat the same text, such as "email", "id" or "name", yet
 * each constant stands alone, so changing one leaves the others as they were.
 */
package com.renvarix.encuentra24.utils;

/**
 * Has no instance fields or methods and serves only to hold the nested groups, whose constants are
 * all reached without creating a JsonResources object.
 */
public class JsonResources {
    /**
     * Holds the four-letter word as text, not a Java null reference. A String compared to it with
     * equals matches only that exact lowercase word, and a real null reference needs its own ==
     * null check.
     */
    public static final String JSON_NULL_RESERVED_WORD = "null";

    /**
     * Static nested group. STATUS_ERROR and STATUS_OK are lowercase literals, and String.equals is
     * case-sensitive, so text such as "OK" or "Error" matches neither of them.
     */
    public static class Error {
        public static final String STATUS = "status";
        public static final String STATUS_ERROR = "error";
        public static final String STATUS_OK = "ok";
        public static final String ERRORS = "errors";
    }

    /**
     * Declared as an inner, non-static class, unlike Error or User. Its fields are compile-time
     * constants and so are static, which lets Login.EMAIL be read without any JsonResources
     * instance. The same holds for every other non-static group in this class.
     */
    public class Login {
        public static final String EMAIL_OR_MOBILE = "emailormobile";
        public static final String PASSWORD = "password";
        /**
         * EMAIL here, User.EMAIL and User.Email.EMAIL all hold "email" but are three separate
         * constants, so editing one leaves the other two unchanged.
         */
        public static final String EMAIL = "email";
        public static final String MOBILE = "mobile";
    }

    /**
     * Static nested group. Its own Payments, Email and Subscription classes are inner classes,
     * reached as User.Payments.AMOUNT and so on. Their field names may repeat outer ones, as TYPE
     * and CONFIRMED do.
     */
    public static class User {
        public static final String ID = "id";
        public static final String EMAIL = "email";
        /**
         * Holds the same text as Country.COUNTRYID and Ad.COUNTRYID.
         */
        public static final String COUNTRYID = "countryid";
        public static final String PASSWORD = "password";
        public static final String UF_FNAME = "uf_fname";
        public static final String UF_LNAME = "uf_lname";
        public static final String UF_PHONE = "uf_phone";
        public static final String UF_PHONE2 = "uf_phone2";
        public static final String UF_COMPANY = "uf_company";
        public static final String UF_LOGO = "uf_logo";
        public static final String UF_PHOTO = "uf_photo";
        public static final String UF_URL = "uf_url";
        public static final String TYPE = "type";
        /**
         * The constant name leaves out the trailing digit that the string carries. Matching by
         * this constant compares against "text1", so TEXT and the literal "text" are not
         * interchangeable.
         */
        public static final String TEXT = "text1";
        public static final String MEMBEREXPIRES = "memberexpires";
        public static final String MEMBERPLAN = "memberplan";
        public static final String MEMBERPLANLINK = "memberplanlink";
        public static final String CONFIRMED = "confirmed";
        public static final String LACKSBASICINFO = "lacksbasicinfo";
        public static final String PHONELOGIN = "phonelogin";
        public static final String PHONELOGINCONFIRMED = "phoneloginconfirmed";
        public static final String CREDITS = "credits";
        public static final String DIALOGS = "dialogs";

        /**
         * Inside Payments the simple name TYPE means Payments.TYPE and hides User.TYPE. Both hold
         * "type", so the value is the same either way.
         */
        public class Payments {
            public static final String CDATE = "cdate";
            public static final String RECORDS = "records";
            public static final String DESCR = "descr";
            public static final String AMOUNT = "amount";
            public static final String TX_ID = "tx_id";
            public static final String LINK_ID = "link_id";
            public static final String TYPE = "type";
        }

        public class Email {
            public static final String EMAIL = "email";
            public static final String DEFAULT = "default";
            public static final String ISLOGIN = "is_login";
            public static final String MAXCOUNT = "maxcount";
            /**
             * EMAILS differs from EMAIL just above by one trailing letter. The two strings are
             * distinct, and a prefix test on "email" would accept both, while equals keeps them
             * apart.
             */
            public static final String EMAILS = "emails";
            /**
             * Unlike the lowercase strings around it, this one is camel-case. Matching with
             * String.equals will not accept "isblocked".
             */
            public static final String IS_BLOCKED = "isBlocked";
            public static final String CONFIRMED = "confirmed";
        }

        public class Subscription {
            public static final String LABEL = "label";
            /**
             * Holds the same text as User.EMAIL and User.Email.EMAIL.
             */
            public static final String EMAIL = "email";
            public static final String HELP = "help";
            public static final String SUBSCRIPTIONS = "subscriptions";
            public static final String ISMULTI = "ismulti";
        }
    }

    /**
     * Static nested group. NAME holds the same "name" text found in Region, Category and several
     * other groups.
     */
    public static class Country {
        public static final String COUNTRYID = "countryid";
        public static final String NAME = "name";
        public static final String PREFIX = "prefix";
        public static final String CURRENCY = "currency";
    }

    /**
     * Largest group. Besides its own strings it nests Fieldset, FieldsetType, KeywordSuggestion,
     * CategorySuggestion and Contact, whose constants are reached as Ad.Fieldset.F_PRICE and so
     * on.
     */
    public class Ad {
        public static final String AD = "ad";
        public static final String C2C_ENABLED = "c2cenabled";
        public static final String C2C_BUY_URL = "c2cbuyurl";
        public static final String COUNT = "count";
        /**
         * These three camel-case strings are the same text as State.CURRENT_PAGE,
         * State.TOTAL_PAGES and State.TOTAL_RECORDS. They are separate constants, so editing one
         * set leaves the other unchanged.
         */
        public static final String CURRENT_PAGE = "currentPage";
        public static final String TOTAL_PAGES = "totalPages";
        public static final String TOTAL_RECORDS = "totalRecords";
        public static final String AD_HAS_CHAT_ENABLED = "adhaschat";
        public static final String USER_HAS_CHAT_ENABLED = "userhaschat";
        public static final String AD_STATUS = "adstatus";
        public static final String APPROVEDUSER = "approveduser";
        public static final String CHAT = "chat";
        public static final String CALL = "call";
        public static final String RECORDS = "records";
        public static final String CATEGORYSLUG = "categoryslug";
        public static final String ADPLAN = "adplan";
        public static final String PENDING = "pending";
        /**
         * The PENDING_ prefix exists only in the constant names. The strings are the bare words
         * "amount", "details", "descr", "fee" and "id", the same text as AdPayment.AMOUNT,
         * AdPay.DETAILS, AdPlan.DESCR, AdPlan.FEE and Ad.ID.
         */
        public static final String PENDING_AMOUNT = "amount";
        public static final String PENDING_DETAILS = "details";
        public static final String PENDING_DETAILS_DESCR = "descr";
        public static final String PENDING_DETAILS_FEE = "fee";
        public static final String PENDING_DETAILS_ID = "id";
        public static final String STATISTICS = "statistics";
        public static final String CATEGORYNAME = "categoryname";
        public static final String MAIN_VIDEO = "mainvideo";
        public static final String ID = "id";
        /**
         * The constant name is shorter than its string. ADDITIONAL holds the camel-case
         * "additionalRecords", not "additional".
         */
        public static final String ADDITIONAL = "additionalRecords";
        public static final String DATECREATED = "datecreated";
        public static final String DATEUPDATED = "dateupdated";
        /**
         * The string ends in "dateexpire" with no final d, unlike the constant name. Code must use
         * this constant or that exact text.
         */
        public static final String DATEEXPIRED = "dateexpire";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String SHOPERIA_LINK = "f_shoperialink";
        public static final String PRICE = "price";
        public static final String USDPRICE = "usdprice";
        public static final String USDRENT = "usdrent";
        /**
         * CONTACTPHOTO holds "userimage" and COMPANYLOGO below holds "companyphoto". Name and
         * string differ in both cases, so searching the code for one will not find the other.
         */
        public static final String CONTACTPHOTO = "userimage";
        public static final String CONTACTEMAIL = "contactemail";
        public static final String COMPANYLOGO = "companyphoto";
        public static final String MESSAGE = "message";
        public static final String IMAGES = "images";
        public static final String IMG = "img";
        public static final String TOOLTIP = "tooltip";
        /**
         * Holds the same "fieldset" text as Region.FIELDSET and Category.FIELDSET.
         */
        public static final String FIELDSET = "fieldset";
        public static final String DRAFT = "draft";
        public static final String USED = "used";
        public static final String FEATURED = "featured";
        public static final String FEAT_VIS = "feat_vis";
        public static final String FEAT_COLOR = "feat_color";
        public static final String FEATURED_SUPER = "featuredsuper";
        public static final String FEATURED_GOLD = "featuredgold";
        public static final String FEATURED_PLAT = "featuredplat";
        public static final String BANNERS = "banners";
        public static final String BANNERS_MELSADEX = "banners_melsadex";
        public static final String INFOCARDS = "infocards";
        public static final String MAX_IMAGES = "maximages";
        public static final String STATE = "state";
        public static final String F_SOLD = "f_sold";
        public static final String REGIONNAME = "regionname";
        public static final String REGIONSLUG = "regionslug";
        /**
         * LON and LAT hold the same text as Region.LONGITUDE and Region.LATITUDE.
         */
        public static final String LON = "lon";
        public static final String LAT = "lat";
        public static final String ZOOM = "zoom";
        public static final String COUNTRYID = "countryid";
        public static final String INSPECTION = "inspection";
        public static final String VALUATION = "valuation";
        public static final String FAVORITE = "favorite";
        public static final String ADVIEW = "adview";

        /**
         * Most strings here start with "f_". MODELNR1 to MODELNR3, TIME, USED, NUMBER, DIST, the
         * ROOM_HEIGHT trio, FirstName, LastName, Swimmingpool, Parking, Balcon and References do
         * not, and their exact case is part of the text.
         */
        public class Fieldset {
            /**
             * Holds the same "f_title" string as F_TITLE further down, so the two names select the
             * same text.
             */
            public static final String T_TITLE = "f_title";
            public static final String MODELNR1 = "modelnr1";
            public static final String MODELNR2 = "modelnr2";
            public static final String MODELNR3 = "modelnr3";
            /**
             * This is a single vertical bar, not a field name. If it is handed to String.split, it
             * must be escaped, as with Pattern.quote(SEPARATOR). As a bare regex the bar is an
             * empty alternation, so "a|b".split("|") gives "a", "|", "b" instead of "a", "b".
             */
            public static final String SEPARATOR = "|";
            public static final String TIME = "time";
            public static final String USED = "used";
            public static final String F_PRICE = "f_price";
            public static final String F_YEAR = "f_year";
            public static final String F_MAKE = "f_make";
            public static final String F_MODEL = "f_model";
            public static final String F_CATEGORY = "f_category";
            public static final String F_CATEGORY1 = "f_category1";
            /**
             * The string keeps exactly the letters of the constant name, and String.equals
             * compares them letter for letter.
             */
            public static final String F_AVALIABLE = "f_avaliable";
            public static final String F_FLOOR = "f_floor";
            public static final String F_MILEAGE = "f_mileage";
            public static final String F_LOTSIZE = "f_lotsize";
            public static final String F_FUEL = "f_fuel";
            public static final String F_TRANS = "f_trans";
            public static final String F_VIN = "f_vin";
            public static final String F_NEG = "f_neg";
            public static final String F_FINANC = "f_financ";

            public static final String F_DATE = "f_date";
            public static final String F_TITLE = "f_title";
            public static final String F_DESCR = "f_descr";
            public static final String F_DESCR_FULL = "f_descr_full";
            public static final String F_FEATURES = "f_features";
            public static final String F_GENDER = "f_gender";
            public static final String F_LANG = "f_lang";
            public static final String F_AGE = "f_age";
            public static final String F_SALARY_RANGE = "f_salary_range";
            public static final String F_OTHERLANG = "f_otherlang";
            public static final String F_OSTUDIES = "f_ostudies";
            public static final String F_JOBEXPER = "f_jobexper";
            public static final String F_LASTJOB = "f_lastjob";
            public static final String F_POSITION = "f_position";
            public static final String F_COMPANY = "f_company";
            public static final String F_START_DATE = "f_start_date";
            public static final String NUMBER = "number";
            public static final String F_ELEVEL = "f_elevel";
            public static final String F_ISC = "f_isc";
            public static final String F_ISL = "f_isl";
            public static final String F_EXACT = "f_exact";
            public static final String F_SCHOOL = "f_school";
            public static final String F_UNIMAYOR = "f_unimayor";
            public static final String F_BENEFITS = "f_benefits";
            public static final String F_LOCATION = "f_location";
            public static final String F_SALEREASON = "f_salereason";
            public static final String F_CURRENCY = "f_currency";
            public static final String F_TITLE1 = "f_title1";
            public static final String F_PRICE1 = "f_price1";
            public static final String F_DESCR1 = "f_descr1";
            public static final String F_EXTRAS = "f_extras";
            public static final String F_EXTRAS1 = "f_extras1";
            public static final String F_EXTRAS2 = "f_extras2";
            public static final String F_UPLOAD = "f_upload";
            public static final String F_PETNAME = "f_petname";
            public static final String F_BREED = "f_breed";
            public static final String F_ESALERY = "f_esalery";
            public static final String F_QUALIFY = "f_qualify";
            public static final String F_PHONE = "f_phone";
            public static final String F_PHONE_2 = "f_phone2";
            /**
             * Both are capitalized camel-case strings, unlike the lowercase f_ strings around
             * them.
             */
            public static final String FIRSTNAME = "FirstName";
            public static final String LASTNAME = "LastName";

            // Autos
            public static final String F_ENGINE = "f_engine";
            public static final String F_BODYSTYLE = "f_bodystyle";
            public static final String F_SEATING = "f_seating";
            public static final String F_DRIVETRAIN = "f_drivetrain";
            public static final String F_WHEELS = "f_wheels";
            public static final String F_WARRANTY = "f_warranty";
            public static final String F_EXTCOLOR = "f_extcolor";
            public static final String F_INTCOLOR = "f_intcolor";

            public static final String F_REQ = "f_req";
            public static final String F_PAYMENTS = "f_payments";
            public static final String F_ROOF = "f_roof";
            public static final String F_TIRES = "f_tires";

            /**
             * F_PAYMENTS, F_PAYMENTS1 and F_PAYMENTS2 are three distinct strings. The same
             * numbered pattern appears for price, rent, income, square, rooms, lotsize, bath and
             * room_height, and each digit suffix is part of the text.
             */
            public static final String F_PAYMENTS1 = "f_payments1";

            // Property
            public static final String F_SALETYPE = "f_saletype";
            public static final String F_RENT = "f_rent";
            public static final String F_RENT1 = "f_rent1";
            public static final String F_MAINTENANCE = "f_maintenance";
            public static final String F_FLOORTYPE = "f_floortype";
            public static final String F_AMENITIES = "f_amenities";
            /**
             * These three strings have no f_ prefix and start with a capital letter.
             * F_SWIMMINGPOOL, F_PARKING and F_BALCON further down hold the prefixed forms
             * "f_Swimmingpool", "f_Parking" and "f_Balcon", which keep the capital after the
             * prefix.
             */
            public static final String SWIMMINGPOOL = "Swimmingpool";
            public static final String PARKING = "Parking";
            public static final String BALCON = "Balcon";
            public static final String F_APPLIANCES = "f_appliances";
            public static final String ROOM_HEIGHT = "room_height";
            public static final String ROOM_HEIGHT1 = "room_height1";
            public static final String ROOM_HEIGHT2 = "room_height2";

            public static final String F_SELF_LAND_METERS2 = "f_self_land_meters2";
            public static final String F_SELF_METERS2 = "f_self_meters2";
            public static final String F_PRICE2 = "f_price2";
            public static final String F_INCOME = "f_income";
            public static final String F_INCOME1 = "f_income1";
            public static final String F_INCOME2 = "f_income2";
            public static final String F_SQUARE = "f_square";
            public static final String F_SQUARE1 = "f_square1";
            public static final String F_SQUARE2 = "f_square2";
            public static final String F_ROOMS = "f_rooms";
            public static final String F_ROOMS1 = "f_rooms1";
            public static final String F_ROOMS2 = "f_rooms2";
            public static final String F_BATH1 = "f_bath1";
            public static final String F_BATH2 = "f_bath2";
            public static final String F_LOTSIZE1 = "f_lotsize1";
            public static final String F_LOTSIZE2 = "f_lotsize2";
            /**
             * F_DESCR_2 and F_DESCR_3 put an underscore before the digit, while F_DESCR1 does not.
             * The strings follow the same split, so "f_descr_2" sits beside "f_descr1".
             */
            public static final String F_DESCR_3 = "f_descr_3";

            /**
             * The constant name has no digit, but its string ends in 1.
             */
            public static final String F_YOUTUBE = "f_youtube1";
            public static final String F_M2 = "f_m2";

            public static final String F_DESCR_2 = "f_descr_2";
            public static final String F_STYLE = "f_style";

            public static final String DIST = "dist";

            public static final String F_PAYMENTS2 = "f_payments2";
            public static final String F_STATUS = "f_status";
            public static final String F_TRUCKBED = "f_truckbed";
            public static final String F_STORIES = "f_stories";
            public static final String F_STEREO = "f_stereo";
            public static final String F_PARKING = "f_Parking";
            public static final String F_BALCON = "f_Balcon";
            public static final String F_SWIMMINGPOOL = "f_Swimmingpool";
            public static final String F_BATH = "f_bath";

            /**
             * Despite the F_ in its name, the string is the capitalized "References" with no f_
             * prefix.
             */
            public static final String F_REFERENCES = "References";
        }

        /**
         * Strings are compared by exact text. MOTO, TRUCK, BOAT and WHOLESATE hold capitalized
         * strings, while the other constants here are lowercase, so with equals each must match
         * letter for letter.
         */
        public class FieldsetType {
            public static final String PROPERTY = "property";
            public static final String AUTO = "auto";
            public static final String AUTOACCESSORIES = "autoaccessories";
            public static final String COMERCIAL = "comercial";
            public static final String JOB = "job";
            public static final String CURRICULUM = "curriculum";
            public static final String GENERAL = "general";
            public static final String MOTO = "Moto";
            /**
             * The string carries a trailing 1 that the constant name lacks.
             */
            public static final String TRUCK = "Truck1";
            public static final String RENT = "rent";
            public static final String COMERCIAL_SALE = "comercial_sale";
            public static final String PROJECTS = "projects";
            public static final String LOT = "lot";
            public static final String VACATIONES = "vacationes";
            public static final String PET = "pet";
            public static final String SHOPERIA = "shoperia";
            public static final String BOAT = "Boat";
            public static final String WHOLESATE = "Wholesale";
        }

        public class KeywordSuggestion {
            public static final String LABEL = "label";
            public static final String VALUE = "value";
            public static final String KEYWORD = "keyword";
            public static final String CATEGORY = "category";

            /**
             * Four int codes with distinct, consecutive values from 0 to 3, sitting beside the
             * string constants of this group. A new code needs a value not already in use, such as
             * 4, to stay distinct.
             */
            public static final int SUGGESTION_VIEW_RECENT = 0;
            public static final int SUGGESTION_VIEW_KEYWORD = 1;
            public static final int SUGGESTION_VIEW_CATEGORY = 2;
            public static final int SUGGESTION_VIEW_CATEGORY_HEADER = 3;
        }

        /**
         * NAME holds the same "name" text as many other groups, and CATEGORIES and CATSLUGS are
         * two separate strings.
         */
        public class CategorySuggestion {
            public static final String CATSLUGS = "catslugs";
            public static final String CATEGORIES = "categories";
            public static final String PERCENT = "percent";
            public static final String NAME = "name";
        }

        /**
         * MESSAGE, NAME and EMAIL repeat the text of Ad.MESSAGE, Region.NAME and User.EMAIL. FILE,
         * PATHSRC, BASE64 and FILENAME are four unrelated strings.
         */
        public class Contact {
            public static final String MESSAGE = "message";
            public static final String NAME = "name";
            public static final String EMAIL = "email";
            public static final String PHONE = "phone";
            public static final String PHONE2 = "phone2";
            public static final String FILE = "file";
            public static final String PATHSRC = "pathsrc";
            public static final String BASE64 = "base64";
            public static final String FILENAME = "filename";
            public static final String FROMEMAIL = "fromemail";
            public static final String LASTJOB = "lastjob";
            public static final String CONFIDENCE = "confidence";
        }
    }

    public class Region {
        public static final String NAME = "name";
        public static final String PARENT = "parent";
        public static final String SORTNR = "sortnr";
        public static final String ISLEAF = "isleaf";
        public static final String SLUG = "slug";
        /**
         * The long constant names hold the short strings "lat" and "lon", the same text as Ad.LAT
         * and Ad.LON.
         */
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lon";
        public static final String ZOOM = "zoom";
        public static final String FIELDSET = "fieldset";
    }

    /**
     * CNT and CNTRIES hold short strings equal to their lowercase names. SORT holds the same
     * "sort" text as Sort.SORT.
     */
    public class Category {
        public static final String NAME = "name";
        public static final String PARENT = "parent";
        public static final String ICON = "icon";
        public static final String CNT = "cnt";
        public static final String SORT = "sort";
        public static final String HASMAP = "hasmap";
        public static final String ISLEAF = "isleaf";
        public static final String MAPPUBLISH = "mappublish";
        public static final String CATEGORYID = "categoryid";
        public static final String FIELDSET = "fieldset";
        public static final String CNTRIES = "cntries";
    }

    /**
     * Mixes f_ strings with TYPE_ strings. Several f_ strings equal Ad.Fieldset constants:
     * F_TITLE, F_PRICE, F_MILEAGE, CAR_MAKE ("f_make"), CAR_MODEL ("f_model"), COMPANY
     * ("f_company"), DESC_NAME ("f_descr") and PHONE ("f_phone").
     */
    public class AdFieldset {
        // General
        public static final String CHAT = "uf_haschat";
        public static final String F_TITLE = "f_title";
        public static final String F_PRICE = "f_price";
        public static final String COMPANY = "f_company";
        public static final String DESC_NAME = "f_descr";

        // Contact Details
        public static final String CONTACT = "f_contact";
        public static final String CITY = "f_city";
        public static final String EMAIL = "f_email";
        public static final String F_MILEAGE = "f_mileage";
        public static final String PHONE = "f_phone";
        public static final String PHONE_2 = "f_phone2";
        /**
         * Each string is the matching phone string with "_ismobile" added: "f_phone" gives
         * "f_phone_ismobile" and "f_phone2" gives "f_phone2_ismobile". Both are written out in
         * full rather than built from PHONE, so changing a phone string needs a matching edit
         * here.
         */
        public static final String ISMOBILE = "f_phone_ismobile";
        public static final String ISMOBILE_2 = "f_phone2_ismobile";

        // Car
        public static final String CAR_MAKE = "f_make";
        public static final String CAR_MODEL = "f_model";

        /**
         * CHOICE_LABEL holds the same "label" text as LABEL below, and CHOICE_VAL holds "val", the
         * same text as Filter.VAL.
         */
        public static final String CHOICE_LABEL = "label";
        public static final String CHOICES = "choices";
        public static final String CHOICE_VAL = "val";

        public static final String PATH = "path";

        public static final String NAME = "name";
        public static final String REQUIRED = "required";
        public static final String TYPE = "type";
        /**
         * TYPE_CHECKBOX and TYPE_CHECKBOXES differ only by a final s, so a startsWith test on
         * "checkbox" accepts both, while equals keeps them apart. TYPE_CATEGORY holds
         * "categorylist", not "category".
         */
        public static final String TYPE_DROPDOWN = "dropdown";
        public static final String TYPE_CHECKBOXES = "checkboxes";
        public static final String TYPE_NUMBER = "number";
        public static final String TYPE_TEXTAREA = "textarea";
        public static final String TYPE_EMAIL = "email";
        public static final String TYPE_URL = "url";
        public static final String TYPE_REGION = "region";
        public static final String TYPE_CATEGORY = "categorylist";
        public static final String TYPE_CHECKBOX = "checkbox";
        public static final String TYPE_HIDDEN = "hidden";
        public static final String TYPE_SLIDER = "slider";

        public static final String TYPE_TEXT = "text";
        public static final String OPTIONS = "options";
        public static final String REPOST = "repost";

        public static final String LABEL = "label";
        public static final String HELP = "help";
        public static final String SHOW_REQUIRED = "show_required";

        public static final String BIURL = "biurl";
        public static final String BANNER = "banner";
        public static final String BANNER_INTERSTITIAL = "banner_interstitial";
        public static final String VRIMAGES = "vrimages";
        /**
         * Neither string contains "is": ISSTEREO holds "stereo" and ISVIDEO holds "media".
         */
        public static final String ISSTEREO = "stereo";
        public static final String ISVIDEO = "media";
        public static final String CUSTOM_PASSWD = "custom_passwd";

        public static final String UNITS = "units";
        public static final String VALUE = "value";
        /**
         * UNIT_NAME holds "unit", one letter short of UNITS' "units", so the two strings are
         * distinct.
         */
        public static final String UNIT_NAME = "unit";
        public static final String UNIT_FACTOR = "factor";

        // Owner
        public static final String CONTACT_ID = "userid";

        public static final String SUPER_FEAT_FIRST = "superfeatfirst";
        public static final String OTHER_OPTION = "other";
        public static final String CANINSPECTCAR = "caninspectcar";
        public static final String CANVALUATE = "canvaluate";
    }

    /**
     * ID, NAME and AMOUNT hold the same text as constants of the same names in AdPay, Currency and
     * other groups.
     */
    public class AdPayment {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String AMOUNT = "amount";
    }

    /**
     * Constants are listed in alphabetical order by name. STATUS holds the same "status" text as
     * Error.STATUS, and ADID matches Report.ADID and CreditPayment.ADID.
     */
    public class AdPay {
        public static final String ADID = "adid";
        public static final String ADINFO = "adinfo";
        public static final String AMOUNT = "amount";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String CONTENT = "content";
        public static final String DATA = "data";
        public static final String DETAILS = "details";
        public static final String ID = "id";
        public static final String ITBM = "itbm";
        public static final String ODATE = "odate";
        public static final String ORDER_ID = "order_id";
        public static final String STATUS = "status";
        public static final String TTYPE = "ttype";
        public static final String USERID = "userid";
    }

    public class AdPlan {
        /**
         * Holds "max_images" with an underscore, while Ad.MAX_IMAGES holds "maximages" without
         * one, so the two do not match each other.
         */
        public static final String MAX_IMAGES = "max_images";
        public static final String PLAN = "plan";
        public static final String NAME = "name";
        public static final String FEE = "fee";
        public static final String EXP_DAYS = "exp_days";
        public static final String ENABLED = "enabled";
        public static final String DESCR = "descr";
    }

    public class Banner {
        public static final String CONTENT = "content";
        public static final String HEIGHT = "height";
        public static final String ANDROID = "android";
        public static final String POSITION = "position";
    }

    public class Currency {
        public static final String NAME = "name";
        public static final String RATE = "rate";
        public static final String ID = "id";
    }

    /**
     * PLAN, FEE, DESCR and NAME hold the same text as the AdPlan constants of those names, and
     * PLANS matches CreditPlans.PLANS.
     */
    public class UserPlan {
        public static final String PLAN = "plan";
        public static final String FEE = "fee";
        public static final String DESCR = "descr";
        public static final String GROUP = "group";
        public static final String PLANS = "plans";
        public static final String NAME = "name";
    }

    public class PaymentMethods {
        public static final String DIRECT = "direct";
        public static final String DIRECTBG = "directbg";
        public static final String TELEPAGO = "telepago";
        public static final String MULTIPAGOS = "multipagos";
        public static final String RAPIBAC = "rapibac";
        public static final String PAYPAL = "paypal";
        public static final String CREDITS = "credits";
        public static final String STRIPE = "stripe";
        public static final String DIRECTCR = "directcr";
        public static final String DIRECTNI = "directni";
        public static final String BACCR = "baccr";
        /**
         * Here the constant name and its string differ: TELERED holds "mpay" and YAPPY below holds
         * "officecr". Renaming either constant leaves its string unchanged, and a search for the
         * string will not find the name.
         */
        public static final String TELERED = "mpay";
        public static final String YAPPY = "officecr";
        public static final String PUNTOPAGO = "puntopago";
    }

    /**
     * RECORDS holds the same "records" text as Ad.RECORDS and User.Payments.RECORDS.
     */
    public class Message {
        public static final String RECORDS = "records";
        public static final String ID = "id";
        public static final String SUBJECT = "subject";
        public static final String MESSAGE = "message";
        public static final String SENT = "sent";
        public static final String IS_READ = "isread";
        public static final String IS_ADMIN = "isadmin";

        /**
         * Java allows a field named like its class, so From.FROM reads the "from" string.
         * FilterField.FROM holds the same text.
         */
        public class From {
            public static final String FROM = "from";
            public static final String EMAIL = "email";
            public static final String NAME = "name";
            public static final String PHOTO = "photo";
            public static final String LOGO = "logo";
            public static final String PHONE = "phone";
            public static final String AD_IMAGE = "adimage";
        }
    }

    /**
     * PAGE_SIZE is the only paging string here with no counterpart in Ad. Like the others it is
     * camel-case, so "pagesize" would not match.
     */
    public class State {
        public static final String STATE = "state";
        public static final String CURRENT_PAGE = "currentPage";
        public static final String TOTAL_PAGES = "totalPages";
        public static final String TOTAL_RECORDS = "totalRecords";
        public static final String PAGE_SIZE = "pageSize";
    }

    public class Filter {
        public static final String FILTER = "filter";
        public static final String KEYWORD = "keyword";
        /**
         * DLAT and DLNG hold "dlat" and "dlng", distinct from the "lat" and "lon" strings of Ad
         * and Region, so the two pairs are not interchangeable.
         */
        public static final String DLAT = "dlat";
        public static final String DLNG = "dlng";
        public static final String REGION = "region";
        public static final String CATEGORY = "category";
        public static final String LABEL = "label";
        public static final String VAL = "val";
        public static final String WITHCAT = "withcat";
    }

    /**
     * SUBTYPE_NORMAL and SUBTYPE_CURRENCY are two separate strings kept beside the SUBTYPE string,
     * and TYPE holds "type" like User.TYPE.
     */
    public class FilterField {
        public static final String FIELD = "field";
        public static final String LABEL = "label";
        public static final String REQUIRED = "required";
        public static final String DATA = "data";
        public static final String LINKED = "linked";
        public static final String TYPE = "type";
        public static final String SUBTYPE = "subtype";
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String STEP = "step";
        public static final String SUBDATA = "subdata";
        public static final String SUBTYPE_NORMAL = "normal";
        public static final String SUBTYPE_CURRENCY = "currency";
    }

    /**
     * SORT_BY and SORT_DIR are camel-case, unlike the lowercase strings before them.
     */
    public class Sort {
        public static final String SORT = "sort";
        public static final String NAME = "name";
        public static final String FIELDS = "fields";
        public static final String ACTIVE = "active";
        public static final String SORT_BY = "sortBy";
        public static final String SORT_DIR = "sortDir";
    }

    /**
     * Its five strings are the same text as AdFieldset's TYPE_DROPDOWN, TYPE_CHECKBOXES,
     * TYPE_CHECKBOX, TYPE_SLIDER and TYPE_TEXT. They are separate constants, so editing one group
     * does not change the other.
     */
    public class SearchFieldset {
        public static final String TYPE_DROPDOWN = "dropdown";
        public static final String TYPE_CHECKBOXES = "checkboxes";
        public static final String TYPE_CHECKBOX = "checkbox";
        public static final String TYPE_SLIDER = "slider";
        public static final String TYPE_TEXT = "text";
    }

    /**
     * Repeats SearchFieldset's five strings and adds TYPE_DATE. No AdFieldset TYPE_ constant holds
     * "date".
     */
    public class RepostFieldset {
        public static final String TYPE_DROPDOWN = "dropdown";
        public static final String TYPE_CHECKBOXES = "checkboxes";
        public static final String TYPE_CHECKBOX = "checkbox";
        public static final String TYPE_SLIDER = "slider";
        public static final String TYPE_TEXT = "text";
        public static final String TYPE_DATE = "date";
    }

    /**
     * ADID, TYPE, PHONE, EMAIL and DESCR repeat text found in AdPay, User, AdFieldset and AdPlan,
     * each as its own constant.
     */
    public class Report {
        public static final String ADID = "adid";
        public static final String TYPE = "type";
        public static final String PHONE = "phone";
        public static final String EMAIL = "email";
        public static final String DESCR = "descr";
    }

    public class CreditPlans {
        public static final String ID = "id";
        public static final String PLANS = "plans";
        public static final String AMOUNT = "amount";
        public static final String FEE = "fee";
    }

    public class CreditPayment {
        /**
         * DATE here and AdChart.DATE both hold "date".
         */
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String CREDIT = "credit";
        public static final String DEBIT = "debit";
        public static final String ADID = "adid";
    }

    public class Notification {
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String ACTIVE = "active";
        public static final String CAN_USER_DISABLE = "canuserdisable";
        public static final String ONLY_LOGGED_IN = "onlyloggedin";
    }

    public class AdChart {
        public static final String DATE = "date";
        public static final String NRML = "nrml";
        public static final String FEAT = "feat";
    }

    /**
     * Its nested class is also named User. Inside PublicProfile the simple name User means
     * PublicProfile.User, so reaching the top-level group from here takes JsonResources.User.
     */
    public class PublicProfile {
        public static final String USER = "user";

        /**
         * Several strings match words in JsonResources.User without its uf_ prefix. PHOTO holds
         * "photo", while JsonResources.User.UF_PHOTO holds "uf_photo".
         */
        public class User {
            public static final String ID = "id";
            public static final String TITLE = "title";
            public static final String PHONE = "phone";
            public static final String WEB = "web";
            public static final String CITY = "city";
            public static final String MEMBER_SINCE = "member_since";
            public static final String ADCOUNT = "adcount";
            public static final String LOGO = "logo";
            public static final String PHOTO = "photo";
            public static final String RATING = "rating";
            public static final String IS_BUSINESS = "isbusiness";
            public static final String BUSINESS_IMAGES = "businessimages";
            public static final String FB_VERIFIED = "fb_verified";
            public static final String REALTOR_NUM = "realtor_num";
            public static final String VERIFIED = "verified";
        }
    }

}
