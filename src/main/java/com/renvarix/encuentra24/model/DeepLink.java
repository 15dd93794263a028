/*
 * Turns a parsed deep-link JSON object into the screen it points to, fetching data first when the
 * target needs it. The caller builds the object from the JSON (which reads "view"), calls
 * setContext with an Activity that also implements DeepLinkCallbacks, may store the raw link with
 * setDeepLink, and then calls launchActivity, which branches on view. Many targets first compare
 * the link's country, taken from "countryslug" or "p", with the stored country, and offer a switch
 * that fetches the user's country list; other targets require a signed-in user. Fetches run
 * through CachedCallService with this object as listener, and onCallObtained chains them by call
 * name: search fields lead to regions and then to filter building and the ad list, an ad leads to
 * its detail or editor, and a country list leads to changeCountry, which may run launchActivity
 * again.
 */
package com.renvarix.encuentra24.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.TreeDropDownParser;
import com.renvarix.encuentra24.network.ad.TreeDropDownResult;
import com.renvarix.encuentra24.net.ads.region.RegionResultHandler;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.net.categories.fields.CategoriesParser;
import com.renvarix.encuentra24.net.categories.fields.CategoriesRequest;
import com.renvarix.encuentra24.net.categories.fields.SearchFieldsResponse;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.countries.CountryParser;
import com.renvarix.encuentra24.net.countries.CountryResponse;
import com.renvarix.encuentra24.api.messages.list.MessageListRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListResponse;
import com.renvarix.encuentra24.api.messages.list.MessageStatusParser;
import com.renvarix.encuentra24.api.password.ForgotPasswordParser;
import com.renvarix.encuentra24.api.password.ResetPasswordRequest;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a wrapper for a deep link
 * */
public class DeepLink implements CallListener
{
    /**
     * Implemented by the context passed to setContext; the class uses it to show a progress
     * indicator before network work and to hide it when a response, an error or an unhandled view
     * arrives.
     */
    public interface DeepLinkCallbacks
    {
        void dismissProgressDialog();
        /**
         * The search-field, region, ad and country fetches pass true; only the reset-password
         * request passes false, so that spinner cannot be dismissed while the new password is
         * being sent.
         */
        void showProgressDialog(boolean dismissible);
    }

    /**
     * Tags the country request and is matched in onCallObtained to route its response; the other
     * call names matched there are written as literals.
     */
    private static final String SERVICE_GET_COUNTRY = "SERVICE_GET_COUNTRY";

    /**
     * Holds the link parameters; each launch method reads its own keys ("id", "uuid",
     * "categoryslug", "countryslug", "p", "search", "urlparams" and others) with has and
     * optString.
     */
    private JSONObject deepLinkObject;
    /**
     * Must be an Activity, because it is cast for runOnUiThread and several launches. The offline
     * retry dialogs also need a FragmentActivity; any other context only gets a debug log.
     */
    private Context context;
    /**
     * view picks the branch in launchActivity. deepLink is the raw link, saved as pending before a
     * country change and passed to the login redirect. categorySlug is set by the list and
     * advanced-search paths and read later by the filter builder and the ad-response handlers.
     */
    private String view, deepLink, categorySlug;
    /**
     * Filled from the SEARCH_FIELDS response and keyed by the application's search-fields key for
     * a category. It stays null until that response arrives, so getSearchValues may only run after
     * it.
     */
    private Map<String, List<SearchField>> mapOfSearchFields;
    /**
     * Region tree from the region response; generateFilterSearch looks up the link's region slug
     * in it.
     */
    private Node regionNode;
    /**
     * Set only by launchAdEdit. It tells the ad response handler to check ownership and open the
     * editor instead of the detail screen.
     */
    private boolean adEdit;
    private DeepLinkCallbacks deepLinkCallbacks;

    /**
     * Positive action of the country-mismatch dialog shown by checkSameCountry. It keeps the raw
     * link as pending and then requests the user's country list; the response goes on to
     * changeCountry.
     */
    private final MaterialDialog.SingleButtonCallback countryChangePositive = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            AppPreferences.getInstance().setPendingDeepLink(deepLink);
            launchGetCountryService();
        }
    };


    /**
     * Main constructor, reads the view of the deep link
     * @param deepLinkObject that contains the values for the deep link
     *
     */
    public DeepLink(JSONObject deepLinkObject)
    {
        // A null object leaves deepLinkObject and view null, and launchActivity switches on view,
        // so it must be given a real object.
        if(deepLinkObject != null)
        {
            this.deepLinkObject = deepLinkObject;
            // A missing "view" key reads as an empty string, which reaches the default branch of
            // launchActivity and only dismisses the progress dialog.
            this.view = deepLinkObject.optString("view");
        }
    }

    /**
     * Must run before launchActivity. The cast throws ClassCastException when the context does not
     * implement DeepLinkCallbacks.
     */
    public void setContext(Context context) {
        this.context = context;
        this.deepLinkCallbacks = (DeepLinkCallbacks) context;
    }

    /**
     * Optional. It is only needed where the raw link is saved as pending or handed to the login
     * redirect in checkIfLoged.
     */
    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * Method used to launchActivity for deep link
     */
    public void launchActivity()
    {
        // Each case opens one target screen. Unhandled views, the listed ones and any unknown
        // value alike, only dismiss the progress dialog so the caller's spinner does not stay up.
        switch (view)
        {
            case "SELL_FASTER":
                LaunchUtils.launchWebActivity(context, "content_plans_features_app", true);
                break;
            case "PUBLIC_PROFILE":
                launchPublicProfile();
                break;
            case "DASHBOARD":
                // DASHBOARD only runs the country check. When the countries match, nothing more
                // happens; when they differ, the change-country dialog appears; a link with no
                // recognised country does nothing.
                if(getCountryId() != 0 || getCountryIdByParam() != 0)
                    checkSameCountry();
                break;
            case "SELECT_CATEGORY":
                launchAdsCategory();
                break;
            case "SELECT_COUNTRY":
                LaunchUtils.launchSelectCountryActivity((Activity) context);
                break;
            case "AD_MAP":
                launchAdsList();
                break;
            case "AD_LIST_NORMAL":
                launchAdsList();
                break;
            case "AD_DETAIL":
                launchAdDetail();
                break;
            case "REGISTER":
                // REGISTER and LOGIN open the main screen with selector 4 and no pending link.
                // checkIfLoged uses the same selector but also passes the raw link.
                LaunchUtils.launchEncuentra24Main(context, 4, null);
                break;
            case "LOGIN":
                LaunchUtils.launchEncuentra24Main(context, 4, null);
                break;
            case "USER_AREA":
                // Signed-in users get selector 7, the same destination the email and phone
                // confirmation dialogs use. Others are redirected by checkIfLoged.
                if(checkIfLoged())
                    LaunchUtils.launchEncuentra24Main(context, 7, null);
                break;
            case "USER_PAYMENTS":
                if(checkIfLoged())
                    LaunchUtils.launchPaymentActivity(context, false);
                break;
            case "FAVORITES":
                LaunchUtils.launchEncuentra24Main(context, 2, null);
                break;
            case "USER_ADS":
                launchUserAds();
                break;
            case "MESSAGES":
                launchMessages();
                break;
            case "CHAT_LIST":
                launchChatsList();
                break;
            // Both credit views share one launcher, which opens the history view when "p" is
            // "history" and the plans view otherwise.
            case "CREDITS_HISTORY":
            case "CREDITS_PLANS":
                launchCreditsHistory();
                break;
            case "RECENT_SEARCH":
                LaunchUtils.launchSavedSearchesActivity((Activity)context);
                break;
            case "RESET_PASSWORD":
                // Three outcomes: a signed-in user whose id equals the link's "id" goes to profile
                // editing with the first flag true, a different signed-in account sees a notice
                // dialog, and no signed-in user gets the reset-password dialog.
                if(LoginUtils.getInstance().getCurrentUser() != null)
                {
                    // The link's "id" must be numeric here, since Long.parseLong throws
                    // NumberFormatException otherwise.
                    if(LoginUtils.getInstance().getCurrentUser().getId() == Long.parseLong(deepLinkObject.optString("id")))
                        LaunchUtils.launchEditProfileActivity(context, true, false);
                    else
                    {
                        DialogUtils.showCustomDialog(context,
                                ResourceUtils.getString(R.string.TR_SESION_INICIADA_CON_OTRA_CUENTA),
                                ResourceUtils.getString(R.string.TR_SESION_INICIADA_CON_OTRA_CUENTA_CONTENT),
                                0,
                                true,
                                ResourceUtils.getString(R.string.TR_ACEPTAR),
                                null,
                                "",
                                null);
                    }
                }
                else
                {
                    showResetPassword();
                }
                break;
            case "EMAIL_CONFIRMED":
                launchEmailConfirmed();
                break;
            case "PHONE_CONFIRMED":
                launchPhoneConfirmed();
                break;
            case "ADVANCED_SEARCH":
                launchAdvanceSearch();
                break;
            case "CONTENT_VIEW":
                launchWebView();
                break;
            case "CONTACT":
                launchContact();
                break;
            case "AD_PUBLISH_OVERVIEW":
                LaunchAdPublish();
                break;
            case "AD_EDIT_SELECTOR":
                launchAdEdit();
                break;
            case "USER_EDIT":
                if(checkIfLoged())
                    LaunchUtils.launchEditProfileActivity(context, false, false);
                break;
            case "USER_PLAN_CATEGORY":
                if(checkIfLoged())
                    launchUpgradePlan();
                break;
            case "UNSUBSCRIBE":
                launchUnsubscribe();
                break;
            // These views have no dedicated screen and share the default handling with unknown
            // values.
            case "AD_FILTER":
            case "AD_LIST_EXPANDED":
            case "AD_PUBLISH_CATEGORY":
            case "AD_PUBLISH_DESCRIPTION":
            case "AD_PUBLISH_CONTACT":
            case "AD_PUBLISH_IMAGES":
            case "AD_PUBLISH_PLAN":
            case "AD_PUBLISH_HIGHLIGHTED":
            case "AD_PUBLISH_LOCATION_LIST":
            case "AD_PUBLISH_LOCATION_MAP":
            case "HELP":
            case "ABOUT":
            case "LEGAL_INFO":
            case "MENU":
            case "PAYMENT_METHODS":
            case "STRIPE_CREDIT_CARD":
            case "PAYMENT_ORDER_CONFIRMATION":
            case "USER_PLAN_SELECTION":
            case "USER_SOCIAL_NETWORK":
            default:
                deepLinkCallbacks.dismissProgressDialog();
                break;
        }
    }

    /**
     * Builds the new-password dialog. autoDismiss is off so the positive button can keep the
     * dialog open when the two fields differ; only a matching pair sends the request and closes
     * it.
     */
    private void showResetPassword()
    {
        // A link whose "olx" key equals 1 gets the create-new-password title; any other value or a
        // missing key gets the reset title.
        MaterialDialog resetPasswordDialog = new MaterialDialog.Builder(this.context)
                .title(ResourceUtils.getString(
                        (deepLinkObject.has("olx") && deepLinkObject.optInt("olx") == 1)? R.string.TR_CREAR_NUEVA_CONTRASEÑA : R.string.TR_RESTABLECER_CONTRASEÑA)
                )
                .customView(R.layout.dialog_reset_password, false)
                .positiveText(ResourceUtils.getString(R.string.TR_ACEPTAR))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // If the custom view is null the click does nothing and the dialog stays
                        // open.
                        final View view = dialog.getCustomView();

                        if (view != null) {
                            EditText editTextNewPassword = (EditText) view.findViewById(R.id.et_new_password);
                            EditText editTextNewPasswordBis = (EditText) view.findViewById(R.id.et_new_password_bis);

                            String newPassword = editTextNewPassword.getText().toString(), newPasswordBis = editTextNewPasswordBis.getText().toString();

                            // The comparison is exact, so for example "abc" and "abc " differ; the
                            // dialog stays up and the first field shows the mismatch error.
                            if (newPassword.equals(newPasswordBis)) {
                                launchResetPasswordRequest(newPassword);
                                dialog.dismiss();
                            } else {
                                editTextNewPassword.requestFocus();
                                editTextNewPassword.setError(ResourceUtils.getString(R.string.TR_CONTRASEÑAS_NO_COINCIDEN));
                            }
                        }
                    }
                })
                .negativeText(ResourceUtils.getString(R.string.TR_CANCELAR))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

        // The hints are set after show(), on the same field ids the positive handler reads,
        // because the custom view is available once the dialog has been built.
        View v = resetPasswordDialog.getCustomView();

        if (v != null) {
            EditText editTextNewPassword = (EditText) v.findViewById(R.id.et_new_password);
            EditText editTextNewPasswordBis = (EditText) v.findViewById(R.id.et_new_password_bis);
            editTextNewPassword.setHint(ResourceUtils.getString(R.string.TR_NUEVA_CONTRASEÑA));
            editTextNewPasswordBis.setHint(ResourceUtils.getString(R.string.TR_REPITA_CONTRASEÑA));
        }
    }

    /**
     * Sends the link's "id", "ts" and "tk" with the new password. It uses its own local listener,
     * so the result is handled here and not routed by call name through onCallObtained.
     */
    private void launchResetPasswordRequest(String newPass) {
        deepLinkCallbacks.showProgressDialog(false);

        ResetPasswordRequest request = new ResetPasswordRequest(this.deepLinkObject.optString("id"), this.deepLinkObject.optString("ts"),
                this.deepLinkObject.optString("tk"), newPass);

        ForgotPasswordParser responseParser = new ForgotPasswordParser();
        CachedCallService<ServiceResponse> cachedCallService = new CachedCallService<>(responseParser);
        // Both callbacks post to the UI thread before touching dialogs, since views must be
        // changed on that thread.
        CallListener callListener = new CallListener() {
            @Override
            public void onCallObtained(final String callName, final ServiceResponse response) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deepLinkCallbacks.dismissProgressDialog();

                        // Success shows a confirmation and opens the main screen with selector 4;
                        // an unsuccessful response shows the expired-link error text.
                        if (response.isSuccess()) {
                            DialogUtils.showSuccessDialog(context,
                                    ResourceUtils.getString(R.string.TR_CONTRASEÑA_RESTABLECIDA),
                                    ResourceUtils.getString(R.string.TR_CONTRASEÑA_RESTABLECIDA_CONTENT), true, null);

                            LaunchUtils.launchEncuentra24Main(context, 4, null);

                        } else {
                            // show error dialog
                            DialogUtils.showErrorDialog(context, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                    ResourceUtils.getString(R.string.TR_ENLACE_EXPIRADO));
                        }
                    }
                });
            }

            @Override
            public void onError(final ServiceError error)
            {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deepLinkCallbacks.dismissProgressDialog();
                        // The service's own message is preferred; a null error or an empty message
                        // falls back to the generic could-not-get-information text.
                        if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                            // show error dialog
                            DialogUtils.showErrorDialog(context, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                    error.getMessage());
                        } else {
                            // show error dialog
                            DialogUtils.showErrorDialog(context, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                        }
                    }
                });
            }
        };

        cachedCallService.executeAsync(request, callListener);
    }

    private void launchUnsubscribe()
    {

    }

    /**
     * Runs only when the link names a known country that matches the stored one. It then opens
     * advanced search with a Filter seeded with the link's category and that category's predefined
     * filters.
     */
    private void launchAdvanceSearch()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                Filter filter = new Filter();
                categorySlug = deepLinkObject.optString("categoryslug");
                if(categorySlug != null)
                {
                    filter.setCategorySlug(categorySlug);
                    // The filters are copied into a new list, so the Filter owns its own list and
                    // additions to it do not change the application's list.
                    ArrayList<SearchFilter> searchFilters = new ArrayList<>();
                    searchFilters.addAll(Encuentra24Application.getInstance().getSearchFilters(categorySlug));

                    filter.setSearchFiltersList(searchFilters);
                }
                LaunchUtils.launchAdvancedSearch((Activity) context, filter);
            }
        }
    }

    private void launchChatsList()
    {
        if(checkIfLoged())
            LaunchUtils.launchChatEmailsFragment(context, 0);
    }

    /**
     * No country check is made here. The ad is fetched by "id", while the detail path uses "uuid".
     * Setting adEdit first makes the response open the editor branch.
     */
    private void launchAdEdit()
    {
        String adId = deepLinkObject.optString("id");
        adEdit = true;
        launchGetAdsService(adId);
    }

    /**
     * The success dialog's callback opens the user area for a signed-in user; otherwise
     * checkIfLoged shows a toast and redirects to login with the raw link.
     */
    private void launchEmailConfirmed()
    {
        DialogUtils.showSuccessDialog(context, ResourceUtils.getString(R.string.TR_EMAIL_CONFIRMADO),
                ResourceUtils.getString(R.string.TR_EMAIL_CONFIRMADO_ACCEDA_CUENTA), true, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull  MaterialDialog dialog, @NonNull  DialogAction which)
                    {
                        if(checkIfLoged())
                            LaunchUtils.launchEncuentra24Main(context, 7, null);
                    }
                });
    }

    /**
     * Same flow as email confirmation, with the phone texts.
     */
    private void launchPhoneConfirmed()
    {
        DialogUtils.showSuccessDialog(context, ResourceUtils.getString(R.string.TR_TELEFONO_CONFIRMADO),
                ResourceUtils.getString(R.string.TR_TELEFONO_CONFIRMADO_ACCEDA_CUENTA), true, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull  MaterialDialog dialog, @NonNull  DialogAction which)
                    {
                        if(checkIfLoged())
                            LaunchUtils.launchEncuentra24Main(context, 7, null);
                    }
                });
    }

    /**
     * Builds a content-only page address from the link's "contentslug" and opens it in the web
     * activity with flag false.
     */
    private void launchWebView()
    {
        String slug = deepLinkObject.optString("contentslug");
        if(slug != null)
        {
            String url = "https://m.marketplace.example/" + slug + "?contentonly=1";
            LaunchUtils.launchWebActivity(context, url, false);
        }
    }

    /**
     * Runs behind the country check. The link's "id" may be a numeric user id, the literal "true",
     * or absent; the last two both mean the signed-in user.
     */
    private void launchPublicProfile()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                String userId = deepLinkObject.optString("id");

                if (userId != null && !userId.isEmpty()) {
                    // Only the current-user cases need a login; a numeric id opens that profile
                    // for anyone. A value that is neither "true" nor numeric makes Long.valueOf
                    // throw NumberFormatException.
                    if (userId.equals("true")) {
                        if (checkIfLoged())
                            LaunchUtils.launchPublicProfileActivity(context,
                                    LoginUtils.getInstance().getCurrentUser().getId());
                    } else
                        LaunchUtils.launchPublicProfileActivity(context, Long.valueOf(userId));

                }
                else
                {
                    if(checkIfLoged())
                        LaunchUtils.launchPublicProfileActivity(context,
                            LoginUtils.getInstance().getCurrentUser().getId());
                }
            }
        }
    }

    private void launchContact()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
            if(checkSameCountry())
                LaunchUtils.launchContactActivity(context);
    }

    /**
     * Returns true when a user is signed in. Otherwise it shows a toast, opens the main screen
     * with selector 4 carrying the raw link, and returns false, and callers simply stop.
     */
    private boolean checkIfLoged()
    {
        if(LoginUtils.getInstance().getCurrentUser() != null)
            return true;

        else
        {
            Toast.makeText(context, ResourceUtils.getString(R.string.TR_DEEPLINK_NECESITA_LOGIN), Toast.LENGTH_LONG).show();
            LaunchUtils.launchEncuentra24Main(context, 4, deepLink);
            return false;
        }
    }

    /**
     * The checks run in order: country match, then login. "p" is passed on as the category slug
     * here, although getCountryIdByParam also searches the same key for a country name.
     */
    private void launchUpgradePlan()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                if(checkIfLoged())
                {
                    String categorySlug = deepLinkObject.optString("p");
                    LaunchUtils.launchUpgradeProfile(context, categorySlug);
                }
            }
        }
    }

    /**
     * Login is required either way; "p" equal to "history" opens payments in history mode, and any
     * other value opens the credit plans.
     */
    private void launchCreditsHistory()
    {
        String fragment = deepLinkObject.optString("p");
        if(checkIfLoged())
        {
            if (fragment != null && fragment.equals("history"))
                LaunchUtils.launchPaymentActivity(context, true);

            else
                LaunchUtils.launchCreditPlansActivity(context);
        }
    }

    /**
     * When "categoryslug" is non-empty, the matching category is stored as the preselected
     * category for adding an ad before the add-ad screen opens. Without it, the screen opens with
     * no preselection set here.
     */
    private void LaunchAdPublish()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                String categorySlug = deepLinkObject.optString("categoryslug");

                if(categorySlug != null && !categorySlug.isEmpty())
                    AppPreferences.getInstance().setAdAddCategory(
                            Encuentra24Application.getInstance().getCategory(categorySlug));
                LaunchUtils.launchAddAd(context);
            }
        }
    }

    /**
     * With an "id", that single message is fetched and opened; without one, the chat and email
     * screen opens with selector 1.
     */
    private void launchMessages()
    {
        if(checkIfLoged())
        {
            String messageId = deepLinkObject.optString("id");
            if(messageId != null && !messageId.isEmpty())
                launchGetMessage(messageId);
            else
                LaunchUtils.launchChatEmailsFragment(context, 1);
        }
    }

    /**
     * Offline, it shows a retry dialog whose button dismisses itself and runs the same method
     * again, repeating until a network is present. The same retry pattern appears in every fetch
     * method below.
     */
    private void launchGetMessage(final String messageId)
    {
        if(NetworkUtils.isNetworkAvailable(context))
        {
            MessageListRequest request = new MessageListRequest();
            request.setId(messageId);

            MessageStatusParser responseParser = new MessageStatusParser();
            CachedCallService<ServiceResponse> cachedCallService = new CachedCallService<>(
                    responseParser);
            // This object is the listener, so the result reaches onCallObtained; the message
            // branch there opens the first message when the list is non-empty.
            cachedCallService.executeAsync(request, this);
        }
        else
        {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    launchGetMessage(messageId);
                }
            });
            // we need the supportfragmentmanager to attach the error dialog
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                // Showing the dialog needs the support fragment manager; a plain Activity context
                // fails the cast, and the offline case then ends with only a log entry.
                dialog.show(activity.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
            catch (ClassCastException e)
            {
                android.util.Log.d("DeepLink", "Can't get the fragment manager with this");
            }
        }
    }

    /**
     * Maps the link's "type" to a list name: "expire" becomes "expired", "disable" becomes
     * "disabled", "abuse" becomes "review", and "active", "pending", "draft" and "featured" pass
     * through unchanged. "delete" and unknown types open nothing.
     */
    private void launchUserAds()
    {
        if(checkIfLoged())
        {
            String type = deepLinkObject.optString("type");
            if(type != null)
                switch (type)
                {
                    case "active":
                        LaunchUtils.launchMyAdList(context, "active");
                        break;
                    case "pending":
                        LaunchUtils.launchMyAdList(context, "pending");
                        break;
                    case "expire":
                        LaunchUtils.launchMyAdList(context, "expired");
                        break;
                    case "disable":
                        LaunchUtils.launchMyAdList(context, "disabled");
                        break;
                    case "abuse":
                        LaunchUtils.launchMyAdList(context, "review");
                        break;
                    case "draft":
                        LaunchUtils.launchMyAdList(context, "draft");
                        break;
                    case "featured":
                        LaunchUtils.launchMyAdList(context, "featured");
                        break;
                    case "delete":
                        break;
                }
        }
    }

    /**
     * Runs behind the country check and fetches by "uuid". adEdit stays false on this path, so a
     * successful response opens the detail screen.
     */
    private void launchAdDetail()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
                launchGetAdsService(deepLinkObject.optString("uuid"));
        }
    }

    /**
     * Opens the main activity with single-top and extras for fragment selector 5 and the category
     * slug, the same intent as the plain branch of launchAdsList.
     */
    private void launchAdsCategory()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                String categorySlug = deepLinkObject.optString("categoryslug");

                Intent i = new Intent(context, Encuentra24MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", 5);
                i.putExtra("EXTRA_KEY_INTENT_CATEGORY", categorySlug);
                context.startActivity(i);
            }
        }
    }

    /**
     * Three outcomes after the country check: "addeleted" opens the deleted-ad list in mode 1;
     * "search", "regionslug" or "urlparams" start the fetch chain that ends in
     * generateFilterSearch; anything else opens the plain category list.
     */
    private void launchAdsList()
    {
        if(getCountryId() != 0 || getCountryIdByParam() != 0)
        {
            if(checkSameCountry())
            {
                // Stored in the field because the asynchronous chain reads it again in
                // generateFilterSearch and getSearchValues.
                categorySlug = deepLinkObject.optString("categoryslug");
                if(deepLinkObject.has("addeleted"))
                {
                    String adSlug = null;

                    try {
                        adSlug = deepLinkObject.getString("addeleted");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LaunchUtils.launchAdsListDeleted(context, adSlug,
                            Encuentra24Application.getInstance().categoryHasMap(adSlug), 1);
                }
                else if(deepLinkObject.has("search") || deepLinkObject.has("regionslug") || deepLinkObject.has("urlparams"))
                {
                    // Only the two used-car category slugs set the cars flag on the categories
                    // request; every other slug sends false.
                    getSearchFields((categorySlug.equals("autos-usados") || categorySlug.equals("cars-auto-trucks-used-car")) ? true : false);
                }
                else
                {
                    Intent i = new Intent(context, Encuentra24MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("EXTRA_KEY_INTENT_FRAGMENT_SELECTED", 5);
                    i.putExtra("EXTRA_KEY_INTENT_CATEGORY", categorySlug);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Runs after both the search fields and the region tree have arrived. It starts from the
     * category's predefined filters, adds a region chip, turns search parameters into filterMap
     * entries and chips, takes an optional sort from urlparams, and opens the list in map mode
     * when view is "AD_MAP".
     */
    private void generateFilterSearch()
    {
        ArrayList<SearchFilter> searchFilters = new ArrayList<>();
        searchFilters.addAll(Encuentra24Application.getInstance().getSearchFilters(categorySlug));
        HashMap<String, String> filterMap = new HashMap<>();

        if(deepLinkObject.has("regionslug"))
        {
            String regionSlug = deepLinkObject.optString("regionslug");
            // The region goes into filterMap even when the tree lookup fails; only the visible
            // chip depends on finding the node.
            filterMap.put("region", regionSlug);

            Node node = Node.findChildWithSlug(regionNode, regionSlug);

            if (node != null)
            {
                SearchFilter filter = new SearchFilter();
                filter.setSlug(regionSlug);
                // The region name is passed through fromHtml and trimmed, so markup or entities in
                // it display as plain text.
                filter.setName(GenericUtils.fromHtml(((Region) node.getData()).getName())
                        .toString().trim());

                // A region whose parent node carries no data gets no parent slug.
                if (node.getParent() != null && node.getParent().getData() != null)
                    filter.setParentSlug(((Region) node.getParent().getData()).getSlug());

                filter.setField("region");

                searchFilters.add(filter);
            }
        }

        Sort sorting = null;
        // "search" takes precedence over "urlparams" when both exist. Decoding
        // "f_x.1%2C2%7Cf_currency.USD" gives "f_x.1,2|f_currency.USD", which splits into two
        // parameters.
        if(deepLinkObject.has("search"))
        {
            String searchString = deepLinkObject.optString("search");
            try {
                searchString = URLDecoder.decode(searchString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The pipe is escaped because split takes a regular expression; a bare "|" would match
            // the empty string and split between every character.
            String[] params = searchString.split("\\|");
            getSearchValues(filterMap, params, searchFilters);
        }
        else if(deepLinkObject.has("urlparams"))
        {
            try {
                // "urlparams" must be a nested object; getJSONObject throws otherwise and the
                // catch skips both the search values and the sort.
                JSONObject urlParams = deepLinkObject.getJSONObject("urlparams");
                String searchString = urlParams.optString("q");
                try {
                    searchString = URLDecoder.decode(searchString, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String[] params = searchString.split("\\|");
                getSearchValues(filterMap, params, searchFilters);

                // A sort is built only when "sort" is present; "dir" supplies the direction.
                // Without it, sorting stays null for the launch.
                if (urlParams.has("sort"))
                    sorting = new Sort("", urlParams.optString("sort"), urlParams.optString("dir"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LaunchUtils.launchAdsListFragmentWithFilter(context, categorySlug, Encuentra24Application.getInstance().categoryHasMap(categorySlug),
                filterMap, searchFilters, view.equals("AD_MAP"), sorting);
    }

    /**
     * Does nothing when there are no field definitions for the category's key. Otherwise every
     * "name.value" parameter goes into the map; f_currency makes no chip; each other parameter
     * matching a field definition adds chips according to that field's type.
     */
    private void getSearchValues(HashMap<String, String> map, String[] params, ArrayList<SearchFilter> searchFilters)
    {
        List<SearchField> listFields = this.mapOfSearchFields.get(
                Encuentra24Application.getInstance().getSearchFieldsKey(categorySlug));

        if(listFields != null)
        {
            // One currency is chosen per call and used for every price range in the parameters.
            Currency currency = getCurrency(params);

            for (String param : params)
            {
                // The limit of 2 keeps later dots in the value, so "f_x.1.5-3" gives name "f_x"
                // and value "1.5-3". A parameter without a dot is ignored entirely.
                String[] value = param.split("\\.", 2);
                if (value.length >= 2)
                {
                    map.put(value[0], value[1]);

                    if (!value[0].equals("f_currency"))
                    {
                        // Every definition with a matching field name is handled, so duplicate
                        // definitions would add duplicate chips.
                        for (SearchField searchField : listFields)
                        {
                            if (searchField.getField().equals(value[0]))
                            {
                                switch (searchField.getType()) {
                                    case 1:
                                        // the raw value is shown as the name
                                        SearchFilter singleSearchFilter = new SearchFilter();
                                        singleSearchFilter.setField(value[0]);
                                        singleSearchFilter.setName(value[1]);
                                        searchFilters.add(singleSearchFilter);
                                        break;

                                    // Types 0 and 4 hold comma-separated keys. Each key matching a
                                    // possible value adds a chip named with that value's label, so
                                    // "a,b" where only "a" is known yields one chip.
                                    case 0:
                                    case 4:
                                        String[] multipleSelections = value[1].split(",");

                                        for (String selectedValue : multipleSelections) {
                                            for (PossibleValues pv : searchField.getPossibleValues()) {
                                                if (selectedValue.equals(pv.getKey())) {
                                                    SearchFilter multipleSearchFilter = new SearchFilter();
                                                    multipleSearchFilter.setField(value[0]);
                                                    multipleSearchFilter.setSlug(pv.getKey());
                                                    multipleSearchFilter.setName(pv.getValue());

                                                    searchFilters.add(multipleSearchFilter);
                                                }
                                            }
                                        }

                                        break;
                                    // Type 2 holds a range split on "-". "100-500" gives "Label:
                                    // 100 - 500"; "100-" and "100" both split to one element and
                                    // take the upper bound from the field data; "-500" keeps a
                                    // leading empty element and takes the lower bound from the
                                    // data. A lone "-" splits to an empty array and adds no chip.
                                    case 2:
                                        SearchFilter fieldSearchFilter = new SearchFilter();
                                        fieldSearchFilter.setField(value[0]);
                                        String[] valuesRange = value[1].split("-");

                                        if (valuesRange.length > 0)
                                        {
                                            if(valuesRange.length == 1)
                                            {
                                                // Subtype 1 with a known currency prefixes each
                                                // bound with the currency name and takes the missing
                                                // bound from the field's per-currency limits, keyed
                                                // by the currency id; other cases use the field's
                                                // plain limits.
                                                if (searchField.getSubtype() == 1 && currency != null)
                                                    fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                            currency.getName() + valuesRange[0] + " - " + currency.getName() +
                                                            searchField.getCurrencies().get(currency.getId()).getTo());
                                                else
                                                    fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                            valuesRange[0] + " - " +
                                                            searchField.getData().getTo());
                                            }
                                            else
                                            {
                                                if (valuesRange[0].isEmpty())
                                                {
                                                    if (searchField.getSubtype() == 1 && currency != null)
                                                        fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                                currency.getName() +
                                                                searchField.getCurrencies().get(currency.getId()).getFrom() + " - " + currency.getName() +
                                                                valuesRange[1]);
                                                    else
                                                        fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                                searchField.getData().getFrom() + " - " +
                                                                valuesRange[1]);
                                                }
                                                else
                                                {
                                                    if (searchField.getSubtype() == 1 && currency != null)
                                                        fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                                currency.getName() + valuesRange[0] + " - " + currency.getName() +
                                                                valuesRange[1]);

                                                    else
                                                        fieldSearchFilter.setName(searchField.getLabel().trim() + ": " +
                                                                valuesRange[0] + " - " +
                                                                valuesRange[1]);
                                                }
                                            }
                                            // The slug keeps the raw range text, for example
                                            // "100-500", whatever label was built.
                                            fieldSearchFilter.setSlug(value[1]);
                                            searchFilters.add(fieldSearchFilter);
                                        }
                                        break;
                                    // Type 3 stores the raw value as the slug and shows only the
                                    // field label.
                                    case 3:
                                        SearchFilter filterInput = new SearchFilter();
                                        filterInput.setField(value[0]);
                                        filterInput.setSlug(value[1]);
                                        filterInput.setName(searchField.getLabel());
                                        searchFilters.add(filterInput);
                                        break;
                                    // Other types make no chip, but their pair is already in the
                                    // map.
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The first parameter containing "f_currency" anywhere decides the currency; with none, USD is
     * looked up. findCurrency may still return null, and the range labels then fall back to plain
     * bounds.
     */
    private Currency getCurrency(String[] params){
        for (String value : params) {
            if (value.contains("f_currency")) {
                // "f_currency.USD" splits to ["f_currency", "USD"], so "USD" is looked up.
                String[] valueRange = value.split("\\.");
                return AppPreferences.getInstance().findCurrency(valueRange[1]);
            }
        }
        return AppPreferences.getInstance(). // default value
                findCurrency("USD");
    }

    /**
     * First step of the search chain. It needs a stored country id; without one, country selection
     * opens instead and the chain stops. A successful response arrives as SEARCH_FIELDS and
     * continues to the region fetch.
     */
    private void getSearchFields(boolean cars)
    {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // show loading progress
            deepLinkCallbacks.showProgressDialog(true);

            Long countryId = AppPreferences.getInstance().getCountryId();

            if (countryId != null) {
                CategoriesRequest request = new CategoriesRequest(countryId, cars);
                CategoriesParser parser = new CategoriesParser();
                CachedCallService<ServiceResponse> cachedCallService =
                        new CachedCallService<>(parser);
                // The categories response may be served from cache up to the SERVICE_TTL_72H age.
                cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_72H);
                cachedCallService.executeAsync(request, this);
            }
            else
            {
                LaunchUtils.launchSelectCountryActivity((Activity) context);
            }
        } else
        {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getSearchFields(cars);
                }
            });
            // we need the supportfragmentmanager to attach the error dialog
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                dialog.show(activity.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
            catch (ClassCastException e)
            {
                Log.d("DeepLink", "Can't get the fragment manager with this");
            }
        }
    }

    /**
     * Second step of the search chain. The region tree is fetched with the same cache age; its
     * response stores regionNode and then runs generateFilterSearch.
     */
    private void launchRegionsService()
    {
        if(NetworkUtils.isNetworkAvailable(context)){
            // show progress dialog
            deepLinkCallbacks.showProgressDialog(true);
            TreeDropDownParser responseParser = new TreeDropDownParser(1);
            CachedCallService<TreeDropDownResult> cachedCallService = new CachedCallService<>(
                    responseParser);
            cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_72H);
            cachedCallService.executeAsync(new RegionResultHandler(), this);
        }
        else
        {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    launchRegionsService();
                }
            });
            // we need the supportfragmentmanager to attach the error dialog
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                dialog.show(activity.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
            catch (ClassCastException e)
            {
                Log.d("DeepLink", "Can't get the fragment manager with this");
            }
        }
    }

    /**
     * Maps "countryslug" in either language suffix to the country's numeric id, for example
     * "costa-rica-en" to 2. An unknown or missing slug returns 0, which callers treat as no
     * country in the link.
     */
    public long getCountryId()
    {
        switch (deepLinkObject.optString("countryslug"))
        {
            case "panama-en":
            case "panama-es":
                return 934;
            case "costa-rica-en":
            case "costa-rica-es":
                return 2;
            case "nicaragua-en":
            case "nicaragua-es":
                return 152;
            case "honduras-en":
            case "honduras-es":
                return 905;
            case "el-salvador-en":
            case "el-salvador-es":
                return 919;
            case "colombia-en":
            case "colombia-es":
                return 521;
            case "puerto-rico-en":
            case "puerto-rico-es":
                return 427;
            case "dominicana-en":
            case "dominicana-es":
                return 875;
            case "guatemala-en":
            case "guatemala-es":
                return 2488;
            default:
                return 0;
        }
    }

    /**
     * Searches the "p" value for a country name, testing in the listed order with the first hit
     * winning, so a value containing "panama" returns 934. It returns 0 when no name is found.
     */
    private long getCountryIdByParam()
    {
        if(deepLinkObject.optString("p").contains("panama"))
            return 934;
        else if(deepLinkObject.optString("p").contains("costa-rica"))
            return 2;
        else if(deepLinkObject.optString("p").contains("nicaragua"))
            return 152;
        else if(deepLinkObject.optString("p").contains("honduras"))
            return 905;
        else if(deepLinkObject.optString("p").contains("el-salvador"))
            return 919;
        else if(deepLinkObject.optString("p").contains("colombia"))
            return 521;
        else if(deepLinkObject.optString("p").contains("puerto-rico"))
            return 427;
        else if(deepLinkObject.optString("p").contains("dominicana"))
            return 875;
        else if(deepLinkObject.optString("p").contains("guatemala"))
            return 2488;
        else
            return 0;
    }

    /**
     * Returns true when either id derived from the link equals the stored country's id. A mismatch
     * shows the change-country dialog and returns false; no stored country returns false with no
     * dialog.
     */
    private boolean checkSameCountry()
    {
        if(AppPreferences.getInstance().getCountry() != null)
        {
            if (getCountryId() == AppPreferences.getInstance().getCountry().getId()
                    || getCountryIdByParam() == AppPreferences.getInstance()
                    .getCountry().getId())
            {
                return true;
            }
            else
            {
                DialogUtils.showCustomDialog(context,
                        ResourceUtils.getString(R.string.TR_CAMBIO_PAIS),
                        ResourceUtils.getString(R.string.TR_CAMBIO_PAIS_DESCR),
                        0,
                        true,
                        ResourceUtils.getString(R.string.TR_CAMBIAR_PAIS),
                        countryChangePositive,
                        ResourceUtils.getString(R.string.TR_CANCELAR),
                        null);
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by the detail path ("uuid") and the edit path ("id"). The response is handled in
     * onCallObtained, where adEdit picks detail or editor, and a failure opens a deleted-ad list.
     */
    private void launchGetAdsService(String adId) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // show progress dialog
            deepLinkCallbacks.showProgressDialog(true);

            AdListRequest request = new AdListRequest();
            request.setId(adId);

            AdParser responseParser = new AdParser();
            CachedCallService<ServiceResponse> cachedCallService = new CachedCallService<>(
                    responseParser);
            cachedCallService.executeAsync(request, this);
        }
        else
        {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    launchGetAdsService(adId);
                }
            });
            // we need the supportfragmentmanager to attach the error dialog
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                dialog.show(activity.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
            catch (ClassCastException e)
            {
                Log.d("DeepLink", "Can't get the fragment manager with this");
            }
        }
    }

    /**
     * Called from the change-country dialog. It sends an authenticated GET for the user's
     * countries, tagged SERVICE_GET_COUNTRY so that onCallObtained passes the list to
     * changeCountry.
     */
    public void launchGetCountryService()
    {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // show progress dialog
            deepLinkCallbacks.showProgressDialog(true);

            ApiRequest request = new ApiRequest();
            request.setServiceName(SERVICE_GET_COUNTRY);
            request.setMethod("GET");
            request.setUrl("https://www.marketplace.example/api.php/v1/user/country");
            request.setAuthRequired(true);

            CountryParser responseParser = new CountryParser();
            CachedCallService<ServiceResponse> cachedCallService = new CachedCallService<>(
                    responseParser);
            cachedCallService.executeAsync(request, this);
        }
        else
        {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    launchGetCountryService();
                }
            });
            // we need the supportfragmentmanager to attach the error dialog
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                dialog.show(activity.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
            catch (ClassCastException e)
            {
                Log.d("DeepLink", "Can't get the fragment manager with this");
            }
        }
    }

    /**
     * Always hides the progress dialog first, on the UI thread. A success is routed by call name;
     * a failure is handled only for the ad fetch, and other failed calls end silently.
     */
    @Override
    public void onCallObtained(final String callName, final ServiceResponse response)
    {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deepLinkCallbacks.dismissProgressDialog();

                if (response.isSuccess())
                {
                    AppLogger.debug("RESPONSE: " + callName);
                    // call was ok
                    switch (callName)
                    {
                        case SERVICE_GET_COUNTRY:
                            // The full list is stored before the link's country is picked from it.
                            List<Country> countries = ((CountryResponse) response).getCountries();

                            AppPreferences.getInstance().setCountryList(countries);
                            changeCountry(countries);
                            break;
                        case "SEARCH_FIELDS":
                            // Must be stored before the region fetch so that getSearchValues finds
                            // the field definitions when generateFilterSearch runs.
                            mapOfSearchFields = ((SearchFieldsResponse) response).getFields();
                            launchRegionsService();
                            break;
                        case "SERVICE_GET_ADS":
                            Ad ad = ((AdResult) response).getAd();
                            // A null ad ends the flow with only the progress dialog dismissed.
                            if (ad != null) {
                                if(!adEdit)
                                    LaunchUtils.launchAdDetailActivity(context, ad, false, false);
                                else
                                {
                                    if(checkIfLoged())
                                    {
                                        // Ownership compares the ad's user id with the signed-in
                                        // user's id as a decimal string. A mismatch opens the
                                        // deleted-ad list in mode 3 with the stored categorySlug,
                                        // which only the list and search paths set.
                                        if(ad.getUserId().equals(String.valueOf(LoginUtils.getInstance().getCurrentUser().getId())))
                                            LaunchUtils.launchEditAd((Activity)context, ad);
                                        else
                                            LaunchUtils.launchAdsListDeleted(context, categorySlug, Encuentra24Application.getInstance().categoryHasMap(categorySlug), 3);
                                    }
                                }
                            }
                            break;
                        case "SERVICE_GET_AD_REGION":
                            TreeDropDownResult regionResponse = (TreeDropDownResult) response;

                            regionNode = regionResponse.getTree();
                            generateFilterSearch();
                            break;
                        case "USER_MESSAGE":
                            List<Message> list = ((MessageListResponse) response).getMessages();

                            if(list != null && !list.isEmpty())
                                LaunchUtils.launchMessageDetailActivity(context, list.get(0));
                            break;

                    }
                } else
                {
                    switch (callName)
                    {
                        // A failed edit fetch opens mode 3 with the stored categorySlug; any other
                        // failed ad fetch opens mode 2 with the link's "categoryslug".
                        case "SERVICE_GET_ADS":
                            if(view.equals("AD_EDIT_SELECTOR"))
                                LaunchUtils.launchAdsListDeleted(context, categorySlug, Encuentra24Application.getInstance().categoryHasMap(categorySlug), 3);
                            else
                            {
                                String slug = deepLinkObject.optString("categoryslug");
                                if(slug != null)
                                    LaunchUtils.launchAdsListDeleted(context, slug,
                                            Encuentra24Application.getInstance().categoryHasMap(slug), 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Picks the first listed country whose id matches either link id and does nothing when none
     * matches. With a country already stored, it saves the new one and sends a broadcast; on a
     * first selection it sets the application flag and runs launchActivity again.
     */
    private void changeCountry(List<Country> countries)
    {
        Country countryToShow = null;

        for (Country country : countries)
        {
            if (country.getId() == getCountryId() || country.getId() == getCountryIdByParam())
            {
                countryToShow = country;
                break;
            }
        }

        if (countryToShow != null)
        {
            boolean hasCountry = AppPreferences.getInstance().getCountry() != null;
            // The application is notified while the old country is still stored; the new one is
            // saved right after.
            Encuentra24Application.getInstance().onCountryChanged();
            // save the new country
            AppPreferences.getInstance().setCountry(countryToShow);

            if (hasCountry)
            {
                Intent intent = new Intent();
                // In this branch launchActivity is not run again; the link is left in preferences
                // as pending, as saved by the dialog's positive action.
                intent.setAction("com.renvarix.encuentra24.ACTION_COUNTRY_SET");
                context.sendBroadcast(intent);
            }
            else
            {
                Encuentra24Application.firstCountrySelected = true;
                // On this second run the stored country equals the link's, so checkSameCountry
                // passes and the target opens.
                launchActivity();
            }
        }
    }

    /**
     * Handles errors from every fetch that uses this object as listener. It hides the progress
     * dialog and shows an error dialog that finishes the activity, using the service message or
     * the generic fallback text.
     */
    @Override
    public void onError(final ServiceError error) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deepLinkCallbacks.dismissProgressDialog();
                if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                    // show error dialog
                    DialogUtils.showErrorDialogWithActivityToFinish((Activity) context, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            error.getMessage());
                } else {
                    // show error dialog
                    DialogUtils.showErrorDialogWithActivityToFinish((Activity) context, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            }
        });
    }

}
