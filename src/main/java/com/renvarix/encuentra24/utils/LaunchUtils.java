/*
 * Collects the app's screen launches and outward hand-offs in one static class: most methods build
 * an explicit Intent with string-keyed extras and start it, either plainly or for a result with a
 * request code from StaticResources or a literal. Several launchers share a request code, so the
 * caller's onActivityResult must tell them apart by its own state. Web links flow from
 * launchAuthenticatedURL into launchURL, which fixes the scheme and opens a Custom Tab or a
 * chooser. Ad creation resumes through launchAddAd and launchAddAdSection, which pick the next
 * step from the draft kept in AppPreferences. Sharing an ad goes from shareAdWithImage through an
 * asynchronous Glide load into shareAd and getTempFile, which hands a cached JPEG to other apps
 * through a FileProvider.
 */
package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.AcercaActivity;
import com.renvarix.encuentra24.activities.ContactActivity;
import com.renvarix.encuentra24.activities.ContentBoxViewerActivity;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SelectCountryActivity;
import com.renvarix.encuentra24.activities.StatsActivity;
import com.renvarix.encuentra24.ads.add.AdAddCategoryActivity;
import com.renvarix.encuentra24.ads.add.AdAddContactActivity;
import com.renvarix.encuentra24.ads.add.AdAddDescriptionActivity;
import com.renvarix.encuentra24.ads.add.AdAddMainActivity;
import com.renvarix.encuentra24.ads.add.AdAddOptionActivity;
import com.renvarix.encuentra24.ads.add.AdAddPhotoActivity;
import com.renvarix.encuentra24.ads.add.AdAddPickLocationMapActivity;
import com.renvarix.encuentra24.ads.add.AdAddPlanActivity;
import com.renvarix.encuentra24.ads.add.AdOptionSampleActivity;
import com.renvarix.encuentra24.ads.add.CategorySuggestionsActivity;
import com.renvarix.encuentra24.ads.add.DropdownCheckboxActivity;
import com.renvarix.encuentra24.ads.add.RegionDropdownActivity;
import com.renvarix.encuentra24.ads.detail.AdCertifyFormActivity;
import com.renvarix.encuentra24.ads.detail.AdContactMoreInfoActivity;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.ads.detail.ImageViewerActivity;
import com.renvarix.encuentra24.ads.list.filters.DropdownOptionsActivity;
import com.renvarix.encuentra24.ads.report.ReportAdActivity;
import com.renvarix.encuentra24.ads.reposition.AdRepositionActivity;
import com.renvarix.encuentra24.ads.reposition.AdRepositionGuideActivity;
import com.renvarix.encuentra24.chat.ChatActivity;
import com.renvarix.encuentra24.chat.ChatAddPickLocationMapActivity;
import com.renvarix.encuentra24.chat.ChatListFragment;
import com.renvarix.encuentra24.chat.ImageViewerChatActivity;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.links.WebActivity;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.CertificationForm;
import com.renvarix.encuentra24.model.ChatRoomAd;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.FilterField;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.model.RepostField;
import com.renvarix.encuentra24.model.SearchField;
import com.renvarix.encuentra24.model.SearchFilter;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.model.UserPublicProfile;
import com.renvarix.encuentra24.notifications.NotificationsSubsActivity;
import com.renvarix.encuentra24.payment.CardPaymentActivity;
import com.renvarix.encuentra24.payment.PaymentCreditsConfirmActivity;
import com.renvarix.encuentra24.payment.PaymentOrderDetailsActivity;
import com.renvarix.encuentra24.payment.PaymentResumeMethodsActivity;
import com.renvarix.encuentra24.profile.CreditPlansActivity;
import com.renvarix.encuentra24.profile.CreditsHistoryFragment;
import com.renvarix.encuentra24.profile.EditCompanyActivity;
import com.renvarix.encuentra24.profile.EditProfileActivity;
import com.renvarix.encuentra24.profile.EditProfileBackgroundPhotosActivity;
import com.renvarix.encuentra24.profile.EmailSubscriptionsActivity;
import com.renvarix.encuentra24.profile.MessageDetailActivity;
import com.renvarix.encuentra24.profile.PaymentsHistoryActivity;
import com.renvarix.encuentra24.profile.PlanCategorySelectionActivity;
import com.renvarix.encuentra24.profile.ProfileFragment;
import com.renvarix.encuentra24.profile.PublicProfileActivity;
import com.renvarix.encuentra24.profile.myads.AdEditMainActivity;
import com.renvarix.encuentra24.profile.myads.MyAdDetailActivity;
import com.renvarix.encuentra24.search.AdvancedSearchActivity;
import com.renvarix.encuentra24.search.SearchHistoryActivity;
import com.renvarix.encuentra24.utils.customtabs.CustomTabActivityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no fields; each launcher reads whatever state it needs from the AppPreferences, LoginUtils
 * and Encuentra24Application singletons at the moment it is called.
 */
public class LaunchUtils {

    public static void launchURL(Context context, String url) {
        if( StringUtils.isValidUrl( url ) ) {
            if(!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
            }

            // JELLY_BEAN is API level 16; from there on a Custom Tab is built, and below it the
            // plain chooser in the else branch is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                // The colour is resolved through ContextCompat so the lookup works on every API
                // level this branch runs on.
                int colorInt = ContextCompat.getColor(context, R.color.primary);
                builder.setToolbarColor(colorInt);

                builder.addDefaultShareMenuItem();

                /**
                 * Next, build the intent and customise other options
                 */
                builder.setExitAnimations(context, R.anim.activity_slide_back_in,
                        R.anim.activity_slide_back_out);
                // These pair with the exit animations set just above, so the tab slides in on open
                // and slides back out on close.
                builder.setStartAnimations(context, R.anim.activity_slide_in,
                        R.anim.activity_slide_out);

                // setCloseButtonIcon takes a Bitmap, so the back-arrow drawable is decoded here
                // instead of passed as a resource id.
                Bitmap backButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back_white_24dp);
                builder.setCloseButtonIcon(backButton);

                CustomTabsIntent customTabsIntent = builder.build();

                // The context is cast to Activity, so this branch needs an Activity context;
                // another kind of Context throws ClassCastException here. The lambda is the
                // fallback handed to CustomTabActivityHelper, and it opens the same URI with a
                // plain ACTION_VIEW intent.
                CustomTabActivityHelper.openCustomTab((Activity) context, customTabsIntent, Uri.parse(url), (activity, uri) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A chooser is shown instead of the bare intent, so the user picks the app, and
                // the dialog is titled with the TR_ABRIR_CON string.
                Intent chooser = Intent.createChooser(intent, ResourceUtils.getString(R.string.TR_ABRIR_CON));

                context.startActivity(chooser);
            }
        } else {
            // The message is a literal, not a string resource, so unlike the other toasts here it
            // is not looked up through ResourceUtils.
            Toast.makeText(context, "Dirección web inválida", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the url to WebActivity without the validation or scheme fixing that launchURL does;
     * the receiver reads it under "TARGET_URL" and the flag under "isContentBox".
     */
    public static void launchWebActivity(Context context, String url, boolean isContentBox) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("TARGET_URL", url);
        intent.putExtra("isContentBox", isContentBox);
        context.startActivity(intent);
    }

    /**
     * Opens a mail composer only when the address is non-empty and valid; any other address makes
     * the method return without starting anything and without feedback.
     */
    public static void launchEmailAddress(Context context, String address, String subject, String body) {
        if(!StringUtils.isEmpty(address) && StringUtils.isValidEmail(address)) {
            // Four blank lines and a dashed separator go above the given body, leaving room at the
            // top for the user's own text.
            String bodyFull = "\n\n\n\n-----------------------------------------------------------\n" + body;

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            // The recipient, subject and text travel as extras, because the mailto URI set above
            // carries none of them.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, bodyFull);

            // Wrapped in a chooser titled with TR_ENVIAR_CON, so the user picks the mail app each
            // time.
            Intent chooser = Intent.createChooser(intent, ResourceUtils.getString(R.string.TR_ENVIAR_CON));
            context.startActivity(chooser);
        }
    }

    /**
     * Uses the literal request code 2000, which the calling Activity must match in
     * onActivityResult. CLEAR_TOP with SINGLE_TOP brings back an existing SelectCountryActivity in
     * the task, removing screens above it, instead of stacking a second copy.
     */
    public static void launchSelectCountryActivity(Activity activity) {
        Intent intent = new Intent(activity, SelectCountryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 2000);
    }

    /**
     * Chooses between two routes: with no logged-in user, or a user whose member plan URL is
     * empty, it opens the stored country's upgrade URL through launchURL; otherwise it opens
     * PlanCategorySelectionActivity with the user's member plan.
     */
    public static void launchUpgradeProfile(Context context, String categorySlug) {
        User user = LoginUtils.getInstance().getCurrentUser();

        if( user == null || StringUtils.isEmpty( user.getMemberPlanUrl() ) ) {
            Country country = AppPreferences.getInstance().getCountry();

            // With no stored country nothing happens at all, not even a toast.
            if( country != null ) {

                launchURL(context, country.getUpgradeAccountUrl());
            }
        } else {
            Intent intent = new Intent(context, PlanCategorySelectionActivity.class);
            // SINGLE_TOP makes an instance already on top receive this intent in onNewIntent
            // instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_KEY_INTENT_MEMBER_PLAN", user.getMemberPlan());

            // The category extra is left out for a null slug, so the receiver must treat a missing
            // key as no category.
            if(categorySlug != null) {
                intent.putExtra("EXTRA_KEY_INTENT_CATEGORY", categorySlug);
            }

            context.startActivity(intent);
        }
    }

    public static void launchCreditPlansActivity(Context context) {
        Intent intent = new Intent(context, CreditPlansActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void launchCreditHistoryActivity(Context context) {
        Intent intent = new Intent(context, CreditsHistoryFragment.class);
        context.startActivity(intent);
    }

    /**
     * Packs the listing parameters into a new Filter and opens the main activity with it. Null
     * arguments are stored in the Filter as given. The fragment index is 6 when fromSearch is true
     * and 0 otherwise.
     */
    public static void launchAdsListFragmentWithFilter(Context context, String categorySlug, boolean hasMap, HashMap<String, String> filterValue, ArrayList<SearchFilter> searchFilterList, boolean fromSearch, Sort sort) {
        Filter filter = new Filter();
        filter.setCategorySlug(categorySlug);
        filter.setHasMap(hasMap);
        filter.setFilterValue(filterValue);
        filter.setSearchFiltersList( searchFilterList );
        filter.setSorting( sort );

        Intent intent = new Intent(context, Encuentra24MainActivity.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The cast selects putExtra(String, Parcelable), so the receiver must read the filter back
        // as a Parcelable extra.
        intent.putExtra( "EXTRA_KEY_INTENT_FILTER", (Parcelable) filter );
        intent.putExtra( "EXTRA_KEY_INTENT_FRAGMENT_SELECTED", fromSearch? 6 : 0 );

        context.startActivity( intent );
    }

    /**
     * A null or empty category slug sends no filter at all, only the deleted type and fragment
     * index 0. Otherwise a Filter is built from the slug, the map flag and that category's search
     * filters.
     */
    public static void launchAdsListDeleted(Context context, String categorySlug, boolean hasMap, int deletedType) {
        Intent intent = new Intent(context, Encuentra24MainActivity.class);
        if(categorySlug != null && !categorySlug.isEmpty()) {
            Filter filter = new Filter();
            filter.setCategorySlug(categorySlug);
            filter.setHasMap(hasMap);
            ArrayList<SearchFilter> searchFilterList = new ArrayList<>();
            // The filters are added to a new ArrayList, so the Filter holds its own list rather
            // than the collection returned by the application.
            searchFilterList.addAll(Encuentra24Application.getInstance().getSearchFilters(categorySlug));
            filter.setSearchFiltersList(searchFilterList);
            intent.putExtra("EXTRA_KEY_INTENT_FILTER", (Parcelable) filter);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_DELETED_TYPE", deletedType);
        intent.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", 0);
        context.startActivity(intent);
    }

    /**
     * Always sends edit mode false. CLEAR_TOP with SINGLE_TOP returns to an AdDetailListActivity
     * already in the task instead of stacking another one.
     */
    public static void launchAdDetailActivity(Context context, Ad ad, boolean fromChatEmail, boolean whatsapp) {
        Intent intent = new Intent(context, AdDetailListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
        intent.putExtra("EXTRA_KEY_INTENT_FROM_CHAT", fromChatEmail);
        intent.putExtra("EXTRA_KEY_INTENT_FROM_CHAT", whatsapp);
        context.startActivity(intent);
    }

    /**
     * Passes the ad and the my-ads type string; the same CLEAR_TOP and SINGLE_TOP flags as
     * launchAdDetailActivity apply.
     */
    public static void launchMyAdDetailActivity(Context context, Ad ad, String type) {
        Intent intent = new Intent(context, MyAdDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_MY_ADS_TYPE", type);
        context.startActivity(intent);
    }

    /**
     * Sends the ad with the list type and the starting photo position. Unlike
     * launchAdDetailActivity it never sets CLEAR_TOP: cleanStack true leaves the flags unset, so a
     * new instance is stacked, and false sets SINGLE_TOP only.
     */
    public static void launchAdsListDetailActivity(Context context, Ad ad, int header, int position, boolean fromCardboard, boolean cleanStack) {
        Intent intent = new Intent(context, AdDetailListActivity.class);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_ADS_LIST_TYPE", header);
        intent.putExtra("EXTRA_KEY_INTENT_AD_PHOTO_POSITION", position);

        // The cardboard extra is added only when true, so the receiver must read a missing key as
        // false.
        if(fromCardboard) {
            intent.putExtra("EXTRA_KEY_INTENT_FROM_CARDBOARD", true);
        }

        if(!cleanStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);
    }

    /**
     * Entry point of ad creation. With no draft images stored it starts the photo screen marked as
     * a new ad. Otherwise it opens AdAddMainActivity and at once calls launchAddAdSection, which
     * can push the category or description screen on top, so the draft resumes at its first
     * incomplete step.
     */
    public static void launchAddAd(Context context) {
        // A null list and an empty list are treated the same, both meaning no draft photos yet.
        if( (AppPreferences.getInstance().getAdAddImages() == null || AppPreferences.getInstance().getAdAddImages().isEmpty()) ) {
            Intent intent = new Intent(context, AdAddPhotoActivity.class);
            intent.putExtra("EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD", true);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AdAddMainActivity.class);
            context.startActivity(intent);
            LaunchUtils.launchAddAdSection(context, false);
        }
    }

    /**
     * Sends the redraw broadcast first so any registered receiver refreshes, then opens the first
     * missing step of the draft: no category goes to the category screen, a category without
     * description fields goes to the description screen, and both present go to the main screen.
     */
    public static void launchAddAdSection(Context context, boolean publish) {
        Intent intent = new Intent();
        intent.setAction("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH");
        context.sendBroadcast(intent);

        if ( AppPreferences.getInstance().getAdAddCategory() == null ) {
            Intent categoryIntent = new Intent( context, AdAddCategoryActivity.class );

            // CLEAR_TOP brings back an AdAddCategoryActivity already in the task and clears the
            // screens above it instead of stacking a duplicate.
            categoryIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // Dropdown mode 1 is the same value launchAddAdCategory sends.
            categoryIntent.putExtra( "EXTRA_KEY_INTENT_ADD_DROPDOWN_MODE", 1 );
            categoryIntent.putExtra( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD", true );
            context.startActivity( categoryIntent );
        } else if ( AppPreferences.getInstance().getAdAddDescriptionFields() == null ) {
            Intent descriptionIntent = new Intent( context, AdAddDescriptionActivity.class );

            descriptionIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // getAdAddCategory() is non-null here because the first branch took the null case; its
            // fieldset picks which description fields are shown.
            descriptionIntent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_FIELDSET", AppPreferences.getInstance().getAdAddCategory().getFieldset());
            descriptionIntent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", false );
            descriptionIntent.putExtra( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD", true );
            context.startActivity( descriptionIntent );
        } else {
            Intent mainIntent = new Intent( context, AdAddMainActivity.class );

            mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // publish is passed through unchanged; the call from launchAddAd always passes false.
            mainIntent.putExtra( "EXTRA_KEY_INTENT_PUBLISH_AD", publish );
            context.startActivity( mainIntent );
        }
    }

    /**
     * Add, manage and edit photos all use REQUEST_AD_ADD_PHOTOS, so the caller has to tell them apart
     * by its own state. Without a list, no photo extra is sent.
     */
    public static void launchAddAdPhotos(Activity activity, ArrayList<String> photos) {
        Intent intent = new Intent(activity, AdAddPhotoActivity.class);

        // Without this extra the photo screen gets no list, so it cannot tell a first visit from
        // returning with an empty list.
        if( photos != null ) {
            intent.putExtra( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST", photos );
        }

        activity.startActivityForResult( intent, StaticResources.REQUEST_AD_ADD_PHOTOS );
    }

    public static void launchAddAdManagePhotos(Activity activity) {
        Intent intent = new Intent(activity, AdAddPhotoActivity.class);
        // Manage mode sends only the boolean flag and no photo list; the screen must load the
        // photos itself.
        intent.putExtra( "EXTRA_KEY_INTENT_MANAGE_PHOTOS", true );

        activity.startActivityForResult( intent, StaticResources.REQUEST_AD_ADD_PHOTOS );
    }

    /**
     * Add and edit share REQUEST_AD_ADD_LOCATION; only the add variant marks the request as a new ad.
     */
    public static void launchAddAdLocationMap(Activity activity, Node node) {
        Intent mapIntent = new Intent(activity, AdAddPickLocationMapActivity.class);
        // The node is passed as given, even when null, alongside the new-ad flag.
        mapIntent.putExtra( "EXTRA_KEY_INTENT_NODE", node );
        mapIntent.putExtra( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST_NEW_AD", true );

        activity.startActivityForResult( mapIntent, StaticResources.REQUEST_AD_ADD_LOCATION );
    }

    public static void launchEditAdLocationMap(Activity activity, Node node, Ad ad) {
        Intent mapIntent = new Intent( activity, AdAddPickLocationMapActivity.class );
        mapIntent.putExtra( "EXTRA_KEY_INTENT_NODE", node );
        // The edit variant sends the Ad instead of the new-ad flag, which is how the map screen
        // tells the two apart.
        mapIntent.putExtra( "AD", ad );

        activity.startActivityForResult( mapIntent, StaticResources.REQUEST_AD_ADD_LOCATION );
    }

    /**
     * The category extra is optional; without it the screen opens with nothing preselected.
     * fromMain tells the screen it was opened from the main add screen.
     */
    public static void launchAddAdCategory(Activity activity, Category category, boolean fromMain) {
        Intent categoryIntent = new Intent( activity, AdAddCategoryActivity.class );

        if( category != null ) {
            categoryIntent.putExtra( "EXTRA_KEY_INTENT_CATEGORY", category );
        }

        categoryIntent.putExtra( "EXTRA_KEY_INTENT_ADD_DROPDOWN_MODE", 1 );
        categoryIntent.putExtra( "EXTRA_KEY_INTENT_FROM_AD_MAIN", fromMain );

        activity.startActivityForResult( categoryIntent, StaticResources.REQUEST_AD_ADD_CATEGORY );
    }

    /**
     * The fieldset is always sent, the previous values only when non-null, so a first visit starts
     * with empty fields. Edit mode false distinguishes this call from launchEditAdDescription,
     * which opens the same screen with the same request code.
     */
    public static void launchAddAdDescription(Activity activity, String fieldset, ArrayList<AdField> fields, boolean fromMain) {
        Intent intent = new Intent( activity, AdAddDescriptionActivity.class );
        intent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_FIELDSET", fieldset );
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", false );
        intent.putExtra( "EXTRA_KEY_INTENT_FROM_AD_MAIN", fromMain );

        if( fields != null ) {
            intent.putExtra( "EXTRA_KEY_INTENT_ADD_DESCRIPTION_VALUES", fields );
        }

        activity.startActivityForResult( intent, StaticResources.REQUEST_AD_ADD_DESCRIPTION );
    }

    /**
     * The category is sent even when null; earlier contact values go only when non-null, and edit
     * mode false separates it from launchEditAdContact.
     */
    public static void launchAddAdContact(Activity activity, Category category, ArrayList<AdField> fields) {
        Intent intent = new Intent( activity, AdAddContactActivity.class );
        intent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_CATEGORY", category );
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", false );

        if( fields != null ) {
            intent.putExtra( "EXTRA_KEY_INTENT_ADD_CONTACT_VALUES", fields );
        }

        activity.startActivityForResult( intent, StaticResources.REQUEST_AD_ADD_CONTACT );
    }

    /**
     * Plan selection and option selection both return with REQUEST_AD_ADD.
     */
    public static void launchAddAdPlan(Activity activity, ArrayList<AdPlan> plans) {
        // CLEAR_TOP removes screens above an AdAddPlanActivity already in the task before it gets
        // the new plan list.
        Intent intent = new Intent(activity, AdAddPlanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN_LIST", plans);
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD);
    }

    public static void launchAddAdOption(Activity activity, AdPlan plan) {
        // A null plan returns at once, so nothing starts and the caller gets no result callback.
        if( plan == null ) {
            return;
        }

        Intent intent = new Intent(activity, AdAddOptionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
        intent.putExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN", plan);
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD);
    }

    /**
     * Opens fragment index 7 of the main activity with the my-ads type; no launch flags are set,
     * unlike launchEncuentra24Main.
     */
    public static void launchMyAdList(Context context, String type) {
        Intent intent = new Intent(context, Encuentra24MainActivity.class);
        intent.putExtra("EXTRA_KEY_INTENT_MY_ADS_TYPE", type);
        intent.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", 7);
        context.startActivity(intent);
    }

    /**
     * Builds the same intent and request code as launchAdEditMainActivity.
     */
    public static void launchEditAd(Activity activity, Ad ad) {
        Intent intent = new Intent(activity, AdEditMainActivity.class);
        intent.putExtra("AD", ad);
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_EDIT);
    }

    public static void launchEditAdDescription(Activity activity, Ad ad) {
        // A null ad returns without starting anything or reporting back.
        if( ad == null ) {
            return;
        }

        Intent intent = new Intent(activity, AdAddDescriptionActivity.class);
        // In edit mode the fieldset comes from the ad itself instead of from the caller as in
        // launchAddAdDescription.
        intent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_FIELDSET", ad.getFieldsetType());
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", true );
        intent.putExtra("AD", ad );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD_DESCRIPTION);
    }

    /**
     * Edit mode sends only the ad and the flag; the contact screen takes its values from the ad
     * instead of a field list.
     */
    public static void launchEditAdContact(Activity activity, Ad ad) {
        if( ad == null ) {
            return;
        }

        Intent intent = new Intent(activity, AdAddContactActivity.class);
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", true );
        intent.putExtra("AD", ad );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD_CONTACT);
    }

    /**
     * A null ad returns at once; otherwise the photo screen gets the ad and edit mode true in
     * place of a photo list.
     */
    public static void launchEditAdPhotos(Activity activity, Ad ad) {
        if( ad == null ) {
            return;
        }

        Intent intent = new Intent(activity, AdAddPhotoActivity.class);
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", true );
        intent.putExtra("AD", ad );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD_PHOTOS);
    }

    /**
     * Edit option uses REQUEST_AD_ADD_OPTION (1012), the same code as the option sample screen.
     */
    public static void launchEditAdOption(Activity activity, Ad ad, boolean extendAd) {
        if( ad == null ) {
            return;
        }

        Intent intent = new Intent(activity, AdAddOptionActivity.class);
        intent.putExtra( "EXTRA_KEY_INTENT_AD_EDIT_MODE", true );
        intent.putExtra("AD", ad );
        // extendAd is passed through so the option screen can tell extending an ad from plain
        // editing.
        intent.putExtra( "EXTRA_KEY_INTENT_FROM_EXTEND", extendAd );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD_OPTION);
    }

    /**
     * Edit mode reuses the plan screen with REQUEST_AD_ADD, the same code as a new ad.
     */
    public static void launchEditAdPlan(Activity activity, ArrayList<AdPlan> adPlans, Ad ad, AdOptionItem selectedOption) {
        // selectedOption is sent as given, even when null, together with the ad and the plan list.
        Intent intent = new Intent(activity, AdAddPlanActivity.class);
        intent.putExtra("AD", ad );
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", true);
        intent.putExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN_LIST", adPlans);
        intent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_OPTION", selectedOption );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD);
    }

    /**
     * Both flags are always written, so the profile screen can read them directly with no
     * missing-key case.
     */
    public static void launchEditProfileActivity(Context context, boolean changePassword, boolean firstTimeUserProfileBasicInfo) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        intent.putExtra( "EXTRA_KEY_INTENT_CHANGE_PASSWORD", changePassword );
        intent.putExtra( "EXTRA_KEY_INTENT_LACKSBASICINFO", firstTimeUserProfileBasicInfo );
        context.startActivity(intent);
    }

    public static void launchEditProfileActivityNew(Activity activity, ProfileFragment profileFragment, boolean isB2BAccount, ArrayList<String> imagesB2B) {
        Intent intent = new Intent(activity, EditProfileActivity.class);
        // The business image list is sent as given, even when null.
        intent.putExtra( "EXTRA_KEY_INTENT_IS_BUSINESS", isB2BAccount );
        intent.putExtra( "EXTRA_KEY_INTENT_BUSINESS_IMAGES", imagesB2B );
        // Started from the fragment, so the result with REQUEST_EDIT_PROFILE reaches the fragment's
        // onActivityResult, not the activity's. The activity argument is only used as the Context
        // of the intent.
        profileFragment.startActivityForResult(intent, StaticResources.REQUEST_EDIT_PROFILE);
    }

    /**
     * The result comes back to the calling Activity under REQUEST_EDIT_BUSINESS_IMAGE.
     */
    public static void launchEditProfileBackgroundPhotos(Activity activity) {
        Intent intent = new Intent(activity, EditProfileBackgroundPhotosActivity.class);
        activity.startActivityForResult(intent, StaticResources.REQUEST_EDIT_BUSINESS_IMAGE);
    }

    public static void launchMessageDetailActivity(Context context, Message message) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The message goes under the key "MESSAGE"; SINGLE_TOP reuses an instance already on top.
        intent.putExtra("MESSAGE", message);
        context.startActivity(intent);
    }

    public static void launchPaymentActivity(Context context, boolean creditsHistory) {
        Intent intent = new Intent(context, PaymentsHistoryActivity.class);
        // The credits flag is written only when true, so the history screen must read a missing
        // key as false.
        if(creditsHistory) {
            intent.putExtra("EXTRA_KEY_INTENT_IS_CREDITS_HISTORY", creditsHistory);
        }
        context.startActivity(intent);
    }

    /**
     * Sends the items and the ad even when null; the buy-credits flag is written only when true,
     * while the user-pay, user-plan and edit-mode flags are always written.
     */
    public static void launchPaymentResumeMethodsActivity(Context context, ArrayList<PayItem> itemsToPay, Ad ad, boolean isBuyCredits, boolean isUserPayment, boolean isUserPlan, boolean isAdEditMode) {
        Intent intent = new Intent(context, PaymentResumeMethodsActivity.class);
        intent.putExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY", itemsToPay);
        intent.putExtra("AD", ad);
        if(isBuyCredits) {
            intent.putExtra("EXTRA_KEY_INTENT_BUY_CREDITS", true);
        }
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PAY", isUserPayment);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", isUserPlan);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", isAdEditMode);
        context.startActivity(intent);
    }

    /**
     * Carries the same extras as launchCardPaymentActivity, including the total as a double; only
     * the target screen differs.
     */
    public static void launchPaymentCreditsConfirmActivity(Context context, Ad ad, double totalPrice, ArrayList<PayItem> itemsToPay, boolean isUserPayment, boolean isUserPlan, boolean isAdEditMode) {
        Intent intent = new Intent(context, PaymentCreditsConfirmActivity.class);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_TOTAL_PRICE", totalPrice);
        intent.putExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY", itemsToPay);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PAY", isUserPayment);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", isUserPlan);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", isAdEditMode);
        context.startActivity(intent);
    }

    /**
     * Same extras as the credits confirmation screen, so both payment routes receive an identical
     * set of keys.
     */
    public static void launchCardPaymentActivity(Context context, Ad ad, double totalPrice, ArrayList<PayItem> itemsToPay, boolean isUserPayment, boolean isUserPlan, boolean isAdEditMode) {
        Intent intent = new Intent(context, CardPaymentActivity.class);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_TOTAL_PRICE", totalPrice);
        intent.putExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY", itemsToPay);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PAY", isUserPayment);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", isUserPlan);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", isAdEditMode);
        context.startActivity(intent);
    }

    /**
     * Adds the payment method and token strings to the shared payment extras; both are sent as
     * given, even when null.
     */
    public static void launchPaymentOrderDetailsActivity(Context context, Ad ad, double totalPrice, String paymentMethod, ArrayList<PayItem> itemsToPay, String stripeToken, boolean isUserPayment, boolean isUserPlan, boolean isAdEditMode) {
        Intent intent = new Intent(context, PaymentOrderDetailsActivity.class);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_TOTAL_PRICE", totalPrice);
        intent.putExtra("EXTRA_KEY_INTENT_PAYMENT_METHOD", paymentMethod);
        intent.putExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY", itemsToPay);
        intent.putExtra("EXTRA_KEY_INTENT_STRIPE_TOKEN", stripeToken);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PAY", isUserPayment);
        intent.putExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", isUserPlan);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", isAdEditMode);
        context.startActivity(intent);
    }

    /**
     * Every extra is optional and left out when null, so ChatActivity must cope with any
     * combination missing. SINGLE_TOP delivers to an existing top instance via onNewIntent.
     */
    public static void launchChatActivity(Context context, ChatRoomAd chatRoomAd, Ad ad, String biSourceType) {
        Intent intent = new Intent(context, ChatActivity.class);
        if(chatRoomAd != null) {
            intent.putExtra("EXTRA_KEY_INTENT_USER_CHAT", chatRoomAd);
        }
        if(ad != null) {
            intent.putExtra("AD", ad);
        }
        if(biSourceType != null) {
            intent.putExtra("EXTRA_KEY_INTENT_BI_SOURCE_TYPE", biSourceType);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Advanced search and saved searches both return with REQUEST_FILTER.
     */
    public static void launchAdvancedSearch(Activity activity, Filter filter) {
        Intent intent = new Intent(activity, AdvancedSearchActivity.class);

        // Without a filter the search screen opens empty; the cast selects the Parcelable overload
        // of putExtra.
        if( filter != null ) {
            intent.putExtra( "EXTRA_KEY_INTENT_FILTER", (Parcelable) filter );
        }

        activity.startActivityForResult( intent, StaticResources.REQUEST_FILTER );
    }

    public static void launchSavedSearchesActivity(Activity activity) {
        Intent intent = new Intent(activity, SearchHistoryActivity.class);
        activity.startActivityForResult(intent, StaticResources.REQUEST_FILTER);
    }

    public static void launchReportAdActivity(Context context, long adId) {
        Intent intent = new Intent(context, ReportAdActivity.class);
        // The ad id goes as a long under "AD_ID", so the receiver must read it with getLongExtra.
        intent.putExtra("AD_ID", adId);
        context.startActivity(intent);
    }

    /**
     * Both image viewers return with REQUEST_FULL_SCREEN.
     */
    public static void launchImageViewerActivity(Activity activity, ArrayList<String> paths, int index, Ad ad, boolean isAdEditMode) {
        // Sends the paths, the starting index, the ad and the edit flag; CLEAR_TOP with SINGLE_TOP
        // returns to an existing viewer instead of stacking another one.
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("PATHS", paths);
        intent.putExtra("INDEX", index);
        intent.putExtra("AD", ad);
        intent.putExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", isAdEditMode );
        activity.startActivityForResult(intent, StaticResources.REQUEST_FULL_SCREEN);
    }

    /**
     * The chat viewer gets the same paths and index keys as the ad viewer but no ad and no edit
     * flag.
     */
    public static void launchImageViewerChatActivity(Activity activity, ArrayList<String> paths, int index) {
        Intent intent = new Intent(activity, ImageViewerChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("PATHS", paths);
        intent.putExtra("INDEX", index);
        activity.startActivityForResult(intent, StaticResources.REQUEST_FULL_SCREEN);
    }

    public static void launchAdOptionSampleActivity(Activity activity, AdOptionItem adOptionItem) {
        Intent intent = new Intent(activity, AdOptionSampleActivity.class);
        intent.putExtra( "EXTRA_KEY_INTENT_ADD_AD_OPTION", adOptionItem );
        activity.startActivityForResult(intent, 1012);
    }

    /**
     * Builds an sms: URI from the number and prefills the body with "Interesado en: " plus the ad
     * title. With no app able to handle it, ActivityNotFoundException is caught and a short error
     * toast is shown.
     */
    public static void launchSMS(Activity activity, String phoneNumber, String adTitle) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:" + phoneNumber));
            intent.putExtra("sms_body", "Interesado en: " + adTitle);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchWhatsApp(Activity activity, String phoneNumber, String adTitle) {
        // A leading "00" is removed, so "0050712345678" becomes "50712345678" before it goes into
        // the phone parameter.
        if( phoneNumber.startsWith( "00" ) ) {
            phoneNumber = phoneNumber.substring( 2 );
        }

        PackageManager pm = activity.getPackageManager();
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);

        try {
            // URLEncoder turns spaces into "+" and ':' into "%3A", so "Interesado en: Casa" is
            // sent as "Interesado+en%3A+Casa"; it declares UnsupportedEncodingException, which the
            // catch below handles.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + URLEncoder.encode("Interesado en: " + adTitle, "UTF-8");

            // setPackage limits resolution to the package returned by
            // GenericUtils.getWhatsAppInstalled.
            whatsappIntent.setPackage(GenericUtils.getWhatsAppInstalled(activity));
            whatsappIntent.setData(Uri.parse( url ));
            // The intent starts only when resolveActivity finds a handler; otherwise the method
            // returns without feedback.
            if(whatsappIntent.resolveActivity(pm) != null){
                activity.startActivity(whatsappIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareUserProfile(Activity activity, UserPublicProfile user) {
        // Builds the profile URL from the stored country's slug and the user's id, so a country
        // must be stored before this is called; a null country throws NullPointerException.
        String url = "https://www.encuentra24.com/" + AppPreferences.getInstance().getCountry().getCountrySlug() + "/user/profile/id/" + user.getId();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name) );
        // The shared text is the user's name, a blank line, then the URL; the app name goes in the
        // subject.
        shareIntent.putExtra(Intent.EXTRA_TEXT, user.getName() + "\n\n" + url );
        activity.startActivity(Intent.createChooser(shareIntent, ResourceUtils.getString(R.string.TR_COMPARTIR_A_TRAVES_DE)));
    }

    /**
     * A null ad does nothing. No images, or exactly one image equal to the fixed static path,
     * shares text only at once. Otherwise the first image is loaded as a bitmap through ChatGlide
     * and the share starts in onResourceReady, so the chooser appears only after the download
     * finishes.
     */
    public static void shareAdWithImage(Context context, Ad ad) {
        if(ad != null) {
            if (ad.getImages().size() == 0 || (ad.getImages().size() == 1 && ad.getImages().get(0).equals("//static.encuentra24.com/images/temp/img1.jpg"))) {
                shareAd(context, ad, null);
            } else {
                // GlideUrl attaches a fixed User-Agent header to the image request.
                GlideUrl glideUrl = new GlideUrl( ad.getImages().get(0), new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

                ChatGlide.getForContext(context)
                        .asBitmap()
                        .load(glideUrl)
                        .into(new com.bumptech.glide.request.target.BaseTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                                // Runs on Glide's callback after the bitmap is decoded; this is
                                // the only place the image share path reaches shareAd.
                                shareAd(context, ad, resource);
                            }

                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // The target has no view to measure, so it reports SIZE_ORIGINAL
                                // right away and Glide decodes the full-size bitmap.
                                cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            }

                            @Override
                            public void removeCallback(SizeReadyCallback cb) {

                            }

                        });
            }
        }
    }

    /**
     * Logs an analytics share event with the ad id, then builds an ACTION_SEND intent. A bitmap is
     * written to the cache and attached; with no bitmap, or when writing fails and getTempFile
     * returns null, it falls back to a text/plain share.
     */
    private static void shareAd(Context context, Ad ad, Bitmap bitmap) {
        if(ad == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_SHARE", StringUtils.valueOf(ad.getId()));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // The file name comes from the ad id, so id 123 becomes 123.jpg in the cache directory,
        // and sharing the same ad again overwrites that file.
        Uri imageUri = bitmap == null ? null : getTempFile(context, bitmap, StringUtils.nullToEmpty(String.valueOf(ad.getId())));
        if( imageUri == null ) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("image/*");
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) );
        // The text is the ad's f_title fieldset value, a blank line, then the ad's link.
        shareIntent.putExtra(Intent.EXTRA_TEXT, ad.getFieldset("f_title") + "\n\n" + ad.getLink() );

        if( imageUri != null ) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The read grant lets the chosen app open the FileProvider content URI without any
            // file access of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(Intent.createChooser(shareIntent, ResourceUtils.getString(R.string.TR_COMPARTIR_A_TRAVES_DE)));
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to cacheDir/name.jpg and returns a content URI
     * for it. The authority must match a FileProvider declared in the manifest, with the cache
     * directory in its paths; otherwise getUriForFile throws IllegalArgumentException, which this
     * catch does not cover.
     */
    private static Uri getTempFile(Context context, Bitmap image, String name) {
        File imagePath = null;
        Uri uri = null;
        try {
            imagePath = new File(context.getCacheDir(), name + ".jpg");
            FileOutputStream fos = new FileOutputStream(imagePath);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            uri = FileProvider.getUriForFile( context, "com.renvarix.encuentra24.fileprovider", imagePath);

        } catch (IOException e) {
            // On IOException the method returns null, which shareAd treats as no image.
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Sends the mode under "CONTENT_BOX_MODE", the same key launchAcercaActivity uses for a
     * different screen.
     */
    public static void launchContentBoxViewer(Context context, int contentBoxMode) {
        Intent intent = new Intent(context, ContentBoxViewerActivity.class);
        intent.putExtra("CONTENT_BOX_MODE", contentBoxMode);
        context.startActivity(intent);
    }

    /**
     * Same extra key and value type as launchContentBoxViewer, only the target screen differs.
     */
    public static void launchAcercaActivity(Context context, int contentBoxMode) {
        Intent intent = new Intent(context, AcercaActivity.class);
        intent.putExtra("CONTENT_BOX_MODE", contentBoxMode);
        context.startActivity(intent);
    }

    public static void launchNotificationsSubsActivity(Context context) {
        Intent intent = new Intent(context, NotificationsSubsActivity.class);
        context.startActivity(intent);
    }

    public static void launchPublicProfileActivity(Context context, long userId) {
        Intent intent = new Intent(context, PublicProfileActivity.class);
        // The user id travels as a long, so the receiver must read it with getLongExtra.
        intent.putExtra("EXTRA_KEY_INTENT_USER_ID", userId);
        context.startActivity(intent);
    }

    public static void launchContactActivity(Context context) {
        Intent intent = new Intent(context, ContactActivity.class);
        context.startActivity(intent);
    }

    public static void launchChatListActivity(Context context) {
        Intent intent = new Intent(context, ChatListFragment.class);
        context.startActivity(intent);
    }

    public static void launchChatAddPickLocationMapActivity(Activity activity) {
        Intent intent = new Intent(activity, ChatAddPickLocationMapActivity.class);
        // The picked location comes back to the calling Activity under REQUEST_SEND_CHAT_LOCATION.
        activity.startActivityForResult(intent, StaticResources.REQUEST_SEND_CHAT_LOCATION);
    }

    /**
     * Sends at most one field extra, chosen in priority order filterField, then searchField, then
     * adField; with all three null only the multiselect and model flags go.
     */
    public static void launchDropdownOptionsActivity(Activity activity, boolean isMultiselect, SearchField searchField, AdField adField, FilterField filterField, boolean isModel) {
        Intent intent = new Intent(activity, DropdownOptionsActivity.class);
        intent.putExtra("EXTRA_KEY_INTENT_MULTISELECTION", isMultiselect);
        intent.putExtra( "EXTRA_KEY_INTENT_ISMODEL", isModel );
        if(filterField != null) {
            // The cast selects the Parcelable overload of putExtra for the filter field.
            intent.putExtra("EXTRA_KEY_INTENT_FILTER_FIELD", (Parcelable) filterField);
        } else if( searchField != null ) {
            intent.putExtra("EXTRA_KEY_INTENT_SEARCH_FIELD", searchField);
        } else if( adField != null ) {
            intent.putExtra("EXTRA_KEY_INTENT_AD_FIELD", adField);
        }
        activity.startActivityForResult(intent, StaticResources.REQUEST_DROPDOWN_ITEM);
    }

    /**
     * Shares REQUEST_DROPDOWN_ITEM with the other dropdown launcher; with a null statField the screen
     * opens with no field extra.
     */
    public static void launchDropdownOptionsActivity(Activity activity, StatField statField) {
        Intent intent = new Intent(activity, DropdownOptionsActivity.class);
        if(statField != null) {
            intent.putExtra("EXTRA_KEY_INTENT_STAT_FIELD", statField);
        }
        activity.startActivityForResult(intent, StaticResources.REQUEST_DROPDOWN_ITEM);
    }

    public static void launchRegionDropdownActivity(Activity activity, Node node) {
        Intent intent = new Intent(activity, RegionDropdownActivity.class);
        // The node is sent as given; the chosen region comes back under REQUEST_AD_ADD_REGION.
        intent.putExtra("EXTRA_KEY_INTENT_NODE", node);
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_ADD_REGION);
    }

    /**
     * The ad field is optional, while the selected choices are always sent, even when null.
     * SINGLE_TOP reuses an instance already on top.
     */
    public static void launchDropdownCheckboxActivity(Activity activity, AdField adField, ArrayList<String> selectedChoices) {
        Intent intent = new Intent(activity, DropdownCheckboxActivity.class);
        if(adField != null) {
            intent.putExtra("EXTRA_KEY_INTENT_AD_FIELD", adField);
        }
        intent.putExtra("EXTRA_KEY_INTENT_CHOICES_SELECTED", selectedChoices);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, StaticResources.REQUEST_EXTRAS_ITEM);
    }

    /**
     * Opens the same checkbox screen as launchDropdownCheckboxActivity, putting the repost field
     * under the same AD_FIELD key, and uses the literal request code 1020 so the caller can tell
     * its result apart.
     */
    public static void launchAdRepostHoursCheckboxActivity(Activity activity, RepostField repostField, ArrayList<String> selectedChoices) {
        Intent intent = new Intent(activity, DropdownCheckboxActivity.class);
        if(repostField != null) {
            intent.putExtra("EXTRA_KEY_INTENT_AD_FIELD", repostField);
        }
        intent.putExtra("EXTRA_KEY_INTENT_CHOICES_SELECTED", selectedChoices);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 1020);
    }

    public static void launchCategorySuggestionsActivity(Activity activity) {
        Intent intent = new Intent(activity, CategorySuggestionsActivity.class);
        // The chosen suggestion returns to the calling Activity under REQUEST_SEARCH_SUGGESTIONS.
        activity.startActivityForResult(intent, StaticResources.REQUEST_SEARCH_SUGGESTIONS);
    }

    public static void launchEditCompanyActivity(Activity activity, ArrayList<UserField> companyFields) {
        Intent intent = new Intent(activity, EditCompanyActivity.class);
        // The company fields are sent as given; the edited result returns under
        // REQUEST_EDIT_COMPANY.
        intent.putExtra("EXTRA_KEY_COMPANY_FIELDS", companyFields);
        activity.startActivityForResult(intent, StaticResources.REQUEST_EDIT_COMPANY);
    }

    public static void launchEmailSubscriptions(Activity activity, ArrayList<UserEmail> userEmails) {
        Intent intent = new Intent(activity, EmailSubscriptionsActivity.class);
        intent.putExtra("EXTRA_KEY_USER_EMAILS", userEmails);
        // Started without a request code, so changes made there are not reported back to the
        // caller.
        activity.startActivity(intent);
    }

    public static void launchAdEditMainActivity(Activity activity, Ad ad) {
        Intent intent = new Intent(activity, AdEditMainActivity.class);
        intent.putExtra("AD", ad );
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_EDIT);
    }

    /**
     * Opens the same history screen as launchPaymentActivity but with SINGLE_TOP and never the
     * credits flag.
     */
    public static void launchPaymentsHistoryActivity(Activity activity) {
        Intent intent = new Intent(activity, PaymentsHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * The six contact values are always written, even when null; the tracking url and source type
     * go only when non-null. The result returns under REQUEST_AD_DETAIL_MORE_INFO.
     */
    public static void launchAdContactMoreInfoActivity(Activity activity, long adId, String name, String email, String phone, String message, String filePath, String biUrl, String biSourceType) {
        Intent intent = new Intent(activity, AdContactMoreInfoActivity.class);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_ID", adId);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_NAME", name);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_EMAIL", email);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_PHONE", phone);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_MESSAGE", message);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_FILE", filePath);
        if(biUrl != null) {
            intent.putExtra("EXTRA_KEY_INTENT_BI_URL", biUrl);
        }
        if(biSourceType != null) {
            intent.putExtra("EXTRA_KEY_INTENT_BI_SOURCE_TYPE", biSourceType);
        }
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_DETAIL_MORE_INFO);
    }

    /**
     * The slug goes under the DEEP_LINK key. CLEAR_TOP with SINGLE_TOP returns to the existing
     * main activity, removing screens above it, and delivers the intent through onNewIntent.
     */
    public static void launchEncuentra24Main(Context context, int fragmentSelected, String categorySlug) {
        Intent intent = new Intent(context, Encuentra24MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", fragmentSelected);
        intent.putExtra("EXTRA_KEY_INTENT_DEEP_LINK", categorySlug);
        context.startActivity(intent);
    }

    /**
     * Opens fragment index 3 of the main activity and passes the choice under the CHOICES_SELECTED
     * key, which here carries an int.
     */
    public static void launchChatEmailsFragment(Context context, int choice) {
        Intent intent = new Intent(context, Encuentra24MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", 3);
        intent.putExtra("EXTRA_KEY_INTENT_CHOICES_SELECTED", choice);
        context.startActivity(intent);
    }

    /**
     * The ad id reuses the contact ad id key and the name goes under EXTRA_KEY_INTENT_REPOST; the
     * result returns under REQUEST_AD_REPOST.
     */
    public static void launchRepostAd(Activity activity, long adId, String name) {
        Intent intent = new Intent(activity, AdRepositionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_ID", adId);
        intent.putExtra("EXTRA_KEY_INTENT_REPOST", name);
        activity.startActivityForResult(intent, StaticResources.REQUEST_AD_REPOST);
    }

    public static void launchAdRepositionGuideActivity(Context context) {
        Intent intent = new Intent(context, AdRepositionGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Sends the ad id, the certification name, form and type, and the account and car-inspection
     * flags to the certification screen; nothing is reported back.
     */
    public static void launchAdCertifyFormActivity(Context context, long adId, String name, String certName, boolean canInspectCar, boolean isUserAccount, CertificationForm certificationForm) {
        Intent intent = new Intent(context, AdCertifyFormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_KEY_INTENT_CONTACT_AD_ID", adId);
        intent.putExtra("EXTRA_KEY_INTENT_CERTIFICATION_NAME", name);
        intent.putExtra("EXTRA_KEY_INTENT_CERTIFICATION", certificationForm);
        intent.putExtra("EXTRA_KEY_INTENT_CERTIFICATION_TYPE", certName);
        intent.putExtra("EXTRA_KEY_INTENT_IS_ACCOUNT", isUserAccount);
        intent.putExtra("EXTRA_KEY_INTENT_IS_CANINSPECTCAR", canInspectCar);
        context.startActivity(intent);
    }

    public static void launchStatsActivity(Context context, String type) {
        Intent intent = new Intent(context, StatsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The stat type is sent as given; CLEAR_TOP with SINGLE_TOP reuses a StatsActivity already
        // in the task.
        intent.putExtra("EXTRA_KEY_INTENT_STAT_TYPE", type);
        context.startActivity(intent);
    }

    /**
     * With a session token, appends it as the apploginhash query parameter through Uri.Builder,
     * which encodes it; for example a url ending in "?a=1" with token "t" ends in
     * "?a=1&apploginhash=t". Without a token the url is unchanged, and launchURL then checks it
     * and opens it.
     */
    public static void launchAuthenticatedURL(Context context, String url) {
        String finalLink = url;

        String sessionToken = LoginUtils.getInstance().getSessionToken();
        if(!StringUtils.isEmpty(sessionToken)) {
            finalLink = Uri.parse( url )
                    .buildUpon()
                    .appendQueryParameter( "apploginhash", LoginUtils.getInstance().getSessionToken() )
                    .build()
                    .toString();
        }

        launchURL( context, finalLink );
    }
}
