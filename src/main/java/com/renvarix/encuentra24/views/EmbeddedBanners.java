/*
 * Inflates in-page banners into a container supplied by the caller: a rate-the-app prompt, notices
 * for a deleted or unavailable ad, a no-results notice, and two queues, one of account notices and
 * one of notification actions. Everything is static. The two queues live in static fields so the
 * click handlers, which receive only views, can pull the next item after one is closed. Each queue
 * shows one banner at a time: closing a banner or pressing its button clears the container and
 * calls the matching show method again until the queue is empty. Showing a queued or rating banner
 * sets the toolbar elevation to 4dp and the app bar to 0. Closing a banner sets the app bar to 0
 * again.
 */
package com.renvarix.encuentra24.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.google.android.material.appbar.AppBarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.DeepLink;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.NotificationAction;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkParser;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkRequest;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmbeddedBanners {

    /**
     * Holds the same map object the caller passed to showPendingDialogs, so entries removed as
     * they are shown also disappear from the caller's map.
     */
    private static HashMap<String, String> pendingDialogs;
    /**
     * Holds the same list the caller passed to showPendingActions. It shrinks as actions are shown
     * and is saved to preferences after each click.
     */
    private static ArrayList<NotificationAction> pendingActions;

    private static ArrayList<ImageView> shownViews = new ArrayList<>();
    private static int displayCount = 0;

    /**
     * Type 0 asks for the rating banner; type 1 asks for the deleted-ad notice, with bannerParam
     * choosing its text. Any other type, or a null from rateAppBanner, adds nothing. The container
     * is not cleared first, so the banner is appended to whatever it already holds.
     */
    public static void showBanner(Context c, int bannerType, ViewGroup bannerContainer, int bannerParam, Toolbar toolbar, AppBarLayout appBarLayout) {
        View bannerView = null;
        switch (bannerType) {
            case 0:
                bannerView = rateAppBanner(c, bannerContainer, toolbar, appBarLayout);
                break;
            case 1:
                bannerView = deletedAdBanner(c, bannerContainer, bannerParam);
                break;
        }
        if (bannerView != null) {
            bannerContainer.addView(bannerView);
        }
    }

    public static void showPendingDialogs(Context c, HashMap<String, String> pendingDialogs, ViewGroup bannerContainer, Toolbar toolbar, AppBarLayout appBarLayout) {
        EmbeddedBanners.pendingDialogs = pendingDialogs;

        // With an empty map nothing changes, and the container keeps its current content.
        if(!pendingDialogs.isEmpty()) {
            bannerContainer.removeAllViews();
            // HashMap iteration order is unspecified, so notices do not come out in insertion
            // order. The entry is removed before its banner is built, so a handler that calls back
            // here gets the next one. With two entries, the first call leaves one, the second
            // leaves none, and the third does nothing.
            Map.Entry<String, String> entry = pendingDialogs.entrySet().iterator().next();
            EmbeddedBanners.pendingDialogs.remove(entry.getKey());
            View bannerView = expiredPlanBanner(c, bannerContainer, toolbar, appBarLayout, entry);
            if (bannerView != null) {
                bannerContainer.addView(bannerView);
            }
        }
    }

    /**
     * Returns a banner only when the prompt is enabled and the stored attempt count has reached
     * the threshold. Otherwise it counts one more attempt and returns null. With a threshold of 3,
     * for example, reads of 0, 1 and 2 each store one more and return null, and the read of 3
     * builds the banner and stores 0.
     */
    private static View rateAppBanner(Context c, ViewGroup bannerContainer, Toolbar toolbar, AppBarLayout appBarLayout) {

        if (AppPreferences.getInstance().isRateAppShowDialog()) {
            int attempts = AppPreferences.getInstance().getRateAppShowDialogAttempts();

            if (attempts >= StaticResources.NUMBER_ATTEMPS_TO_SHOW_AGAIN_DIALOG) {

                // Resetting to 0 restarts the count, so the banner waits the full threshold again
                // before it reappears.
                AppPreferences.getInstance().markRateAppDialogShown();
                AppPreferences.getInstance().setRateAppShowDialogAttempts(0);

                View bannerView = LayoutInflater.from(c).inflate(R.layout.embeded_dialog_rate_app, bannerContainer, false);

                TextView title = bannerView.findViewById(R.id.tv_rate_title);
                TextView content = bannerView.findViewById(R.id.tv_rate_content);
                title.setText(ResourceUtils.getString(R.string.TR_VALORENOS));
                content.setText(ResourceUtils.getString(R.string.TR_VALORENOS_CONTENT));

                ImageButton dismiss = bannerView.findViewById(R.id.ibtn_rate_dismiss);
                dismiss.setOnClickListener(v -> dismissRateBanner(appBarLayout, c, bannerContainer, v));

                Button yes = bannerView.findViewById(R.id.btn_rate_yes);
                yes.setText(ResourceUtils.getString(R.string.TR_SI_RATE));
                yes.setOnClickListener(v -> rateApp(c, appBarLayout, bannerContainer, v));

                Button no = bannerView.findViewById(R.id.btn_rate_no);
                no.setText(ResourceUtils.getString(R.string.TR_NO_RATE));
                no.setOnClickListener(v -> openFeedbackForm(c, appBarLayout, bannerContainer, v));

                // Raising the toolbar above the banner only while the banner is visible; each
                // close handler puts the app bar back to 0.
                ViewCompat.setElevation(toolbar, DimenUtils.dpToPx(c, 4));
                ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));

                return bannerView;

            } else {
                AppPreferences preferences = AppPreferences.getInstance();
                // The pre-increment writes the new value, so the stored count is one higher than
                // the value read.
                preferences.setRateAppShowDialogAttempts(++attempts);
            }

        }

        return null;
    }

    /**
     * Closing leaves isRateAppShowDialog set, so the counter keeps running and the banner can come
     * back. rateApp turns the flag off, and openFeedbackForm turns it off only once a message is
     * sent.
     */
    private static void dismissRateBanner(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
    }

    private static void rateApp(Context c, AppBarLayout appBarLayout, ViewGroup bannerContainer, View v) {
        openPlayStore(c);
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
    }

    /**
     * The Context must be an Activity for this cast. The form dialog is opened before the banner
     * is removed.
     */
    private static void openFeedbackForm(Context c, AppBarLayout appBarLayout, ViewGroup bannerContainer, View v) {
       new ContactDialog((Activity)c).show3();
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
    }

    private static void openPlayStore(Context c) {
        try {
            // The flag is cleared before the launch, so the prompt stays off even if startActivity
            // throws. Any exception is printed and swallowed.
            AppPreferences.getInstance().setRateAppShowDialog(false);
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renvarix.encuentra24")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static View deletedAdBanner(Context c, ViewGroup bannerContainer, int bannerParam) {
        View bannerView = LayoutInflater.from(c).inflate(R.layout.embeded_dialog_deleted_ad, bannerContainer, false);

        TextView title = bannerView.findViewById(R.id.tv_notification_title);
        TextView content = bannerView.findViewById(R.id.tv_notification_content);
        // Any other bannerParam leaves the title and content with whatever the layout defines.
        switch (bannerParam) {
            case 1:
                title.setText(ResourceUtils.getString(R.string.TR_ANUNCIO_BORRADO));
                content.setText(ResourceUtils.getString(R.string.TR_ANUNCIO_BORRADO_MENSAJE));
                break;
            case 2:
                title.setText(ResourceUtils.getString(R.string.TR_ANUNCIO_NO_EXISTE));
                content.setText(ResourceUtils.getString(R.string.TR_ANUNCIO_NO_EXISTE_MENSAJE));
                break;
            case 3:
                title.setText(ResourceUtils.getString(R.string.TR_ANUNCIO_NO_DISPONIBLE));
                content.setText(ResourceUtils.getString(R.string.TR_NO_TIENE_PERMISO_PARA_EDITAR_ANUNCIO));
                break;
        }

        Button btnDismiss = bannerView.findViewById(R.id.btn_notification);
        btnDismiss.setText(ResourceUtils.getString(R.string.TR_ENTENDIDO));
        btnDismiss.setOnClickListener(v -> dismissBanner(bannerContainer, v));

        return bannerView;
    }

    private static void dismissBanner(ViewGroup bannerContainer, View v) {
        bannerContainer.removeAllViews();
    }

    /**
     * Unlike showBanner, this adds straight to the container without going through a type switch.
     * The button opens advanced search with the given filter and leaves the banner in place.
     */
    public static void noResultsBanner(Context c, ViewGroup bannerContainer, Filter filter) {
        View bannerView = LayoutInflater.from(c).inflate(R.layout.embeded_dialog_deleted_ad, bannerContainer, false);

        TextView title = bannerView.findViewById(R.id.tv_notification_title);
        TextView content = bannerView.findViewById(R.id.tv_notification_content);

        Button btnDismiss = bannerView.findViewById(R.id.btn_notification);
        title.setText(ResourceUtils.getString(R.string.TR_SIN_RESULTADOS));
        content.setText(ResourceUtils.getString(R.string.TR_NO_EXISTEN_ANUNCIOS_DISPONIBLES));
        btnDismiss.setText(ResourceUtils.getString(R.string.TR_MODIFICAR_BUSQUEDA));
        btnDismiss.setOnClickListener(v -> openAdvancedSearch(c, filter, v));

        bannerContainer.addView(bannerView);
    }

    private static void openAdvancedSearch(Context c, Filter filter, View v) {
        LaunchUtils.launchAdvancedSearch((Activity)c, filter);
    }

    private static View expiredPlanBanner(Context c, ViewGroup bannerContainer, Toolbar toolbar, AppBarLayout appBarLayout, Map.Entry<String, String> entry) {
        View bannerView = LayoutInflater.from(c).inflate(R.layout.embeded_dialog_expired_plan, bannerContainer, false);

        TextView title = bannerView.findViewById(R.id.tv_notification_title);
        TextView content = bannerView.findViewById(R.id.tv_notification_content);
        content.setText(entry.getValue());

        Button btnDismiss = bannerView.findViewById(R.id.btn_notification);

        // The close button uses the rating banner's id. Here, its handler moves on to the next
        // queued notice.
        ImageButton ibtnClose = bannerView.findViewById(R.id.ibtn_rate_dismiss);
        ibtnClose.setOnClickListener(v -> onPlanBannerDismissed(appBarLayout, c, bannerContainer, toolbar, v));

        // The key picks the title and button action. Only an expired plan that is not being
        // activated keeps the close button; every other case hides it, so the main button is the
        // only way to move on.
        switch (entry.getKey()) {
            case "user.plan.expired":

                // Requires a logged-in user, since getCurrentUser() is dereferenced directly. When
                // isPendingPlanActivation returns false, the user is offered the membership upgrade and
                // may also close the banner.
                boolean activating = AppPreferences.getInstance().isPendingPlanActivation(LoginUtils.getInstance().getCurrentUser().getId());
                if (!activating) {
                    title.setText(ResourceUtils.getString(R.string.TR_CUENTA_EXPIRADA_TITLE));
                    btnDismiss.setText(ResourceUtils.getString(R.string.TR_EXTENDER_MEMBRESIA));
                    btnDismiss.setOnClickListener(v -> onPlanExpiredClick(c, appBarLayout, bannerContainer, toolbar, v));

                } else {
                    title.setText(ResourceUtils.getString(R.string.TR_ATENCION));
                    btnDismiss.setText(ResourceUtils.getString(R.string.TR_ENTENDIDO));
                    // In the activating case, the server text from the entry value is replaced by
                    // a fixed message.
                    content.setText(ResourceUtils.getString(R.string.TR_SU_NUEVA_MEMBRESIA_ESTA_SIENDO_ACTIVADA));
                    btnDismiss.setOnClickListener(v -> onPlanActivatingClick(appBarLayout, c, bannerContainer, toolbar, v));
                    ibtnClose.setVisibility(View.GONE);
                }

                break;
            case "user.mobile.confirm":
                title.setText(ResourceUtils.getString(R.string.TR_CONFIRMAR_TELEFONO));
                btnDismiss.setText(ResourceUtils.getString(R.string.TR_ENTENDIDO));
                btnDismiss.setOnClickListener(v -> onMobileConfirmClick(appBarLayout, c, bannerContainer, toolbar, v));
                ibtnClose.setVisibility(View.GONE);

                break;
            case "user.email.confirm":
                title.setText(ResourceUtils.getString(R.string.TR_CONFIRMAR_EMAIL));
                btnDismiss.setText(ResourceUtils.getString(R.string.TR_ENTENDIDO));
                btnDismiss.setOnClickListener(v -> onEmailConfirmClick(appBarLayout, c, bannerContainer, toolbar, v));
                ibtnClose.setVisibility(View.GONE);
                break;
            default:
                title.setText(ResourceUtils.getString(R.string.TR_ATENCION));
                btnDismiss.setText(ResourceUtils.getString(R.string.TR_ENTENDIDO));
                btnDismiss.setOnClickListener(v -> onDefaultPlanClick(appBarLayout, c, bannerContainer, toolbar, v));
                ibtnClose.setVisibility(View.GONE);
                break;
        }

        ViewCompat.setElevation(toolbar, DimenUtils.dpToPx(c, 4));
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));

        return bannerView;
    }

    /**
     * This handler and the five below it differ only in that onPlanExpiredClick opens the upgrade
     * screen first. Each one resets the app bar elevation, clears the container and shows the next
     * notice from the static map.
     */
    private static void onPlanBannerDismissed(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    private static void onMobileConfirmClick(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    private static void onEmailConfirmClick(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    private static void onPlanActivatingClick(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    private static void onPlanExpiredClick(Context c, AppBarLayout appBarLayout, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        // The upgrade screen is launched with null before the banner is cleared and the next
        // notice is shown.
        LaunchUtils.launchUpgradeProfile(c, null);
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    private static void onDefaultPlanClick(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingDialogs(c, pendingDialogs, bannerContainer, toolbar, appBarLayout);
    }

    /**
     * Shows the last action in the list first, so a list [a, b, c] appears as c, then b, then a.
     * An empty list changes nothing and leaves the container as it is.
     */
    public static void showPendingActions(Context c, ArrayList<NotificationAction> actions, ViewGroup bannerContainer, Toolbar toolbar, AppBarLayout appBarLayout) {

        pendingActions = actions;

        if(!actions.isEmpty()) {
            bannerContainer.removeAllViews();
            NotificationAction notificationAction = actions.get(actions.size() - 1);
            pendingActions.remove(notificationAction);
            View bannerView = actionBanner(c, bannerContainer, toolbar, appBarLayout, notificationAction);
            if (bannerView != null) {
                bannerContainer.addView(bannerView);
            }
        }

    }

    /**
     * Reuses the expired-plan layout. The title and body come from the action, the button label is
     * fixed, and the close button stays visible.
     */
    private static View actionBanner(Context c, ViewGroup bannerContainer, Toolbar toolbar, AppBarLayout appBarLayout, NotificationAction notificationAction) {
        View bannerView = LayoutInflater.from(c).inflate(R.layout.embeded_dialog_expired_plan, bannerContainer, false);

        TextView title = bannerView.findViewById(R.id.tv_notification_title);
        TextView content = bannerView.findViewById(R.id.tv_notification_content);
        content.setText(notificationAction.getBody());

        Button btnDismiss = bannerView.findViewById(R.id.btn_notification);

        ImageButton ibtnClose = bannerView.findViewById(R.id.ibtn_rate_dismiss);
        ibtnClose.setOnClickListener(v -> dismissActionBanner(appBarLayout, c, bannerContainer, toolbar, v));

        title.setText(notificationAction.getTitle());
        btnDismiss.setText(ResourceUtils.getString(R.string.TR_VER_MAS));
        btnDismiss.setOnClickListener(v -> onActionClick(notificationAction, c, appBarLayout, bannerContainer, toolbar, v));

        ViewCompat.setElevation(toolbar, DimenUtils.dpToPx(c, 4));
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));

        return bannerView;
    }

    /**
     * Saving after showPendingActions means the stored list already lacks both the closed action
     * and the one now on screen.
     */
    private static void dismissActionBanner(AppBarLayout appBarLayout, Context c, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingActions(c, pendingActions, bannerContainer, toolbar, appBarLayout);
        AppPreferences.getInstance().setNotificationActions(pendingActions);
    }

    private static void onActionClick(NotificationAction notificationAction, Context c, AppBarLayout appBarLayout, ViewGroup bannerContainer, Toolbar toolbar, View v) {
        // An action without a click target only advances the queue.
        if (notificationAction.getClickAction() != null) {
            openDeepLink(notificationAction.getClickAction(), c);
        }
        ViewCompat.setElevation(appBarLayout, DimenUtils.dpToPx(c, 0));
        bannerContainer.removeAllViews();
        showPendingActions(c, pendingActions, bannerContainer, toolbar, appBarLayout);
        AppPreferences.getInstance().setNotificationActions(pendingActions);
    }

    private static void openDeepLink(String deepLink, Context c) {

        // The Context must be an Activity for this cast.
        Activity activity = (Activity) c;

        // When offline, the link is silently ignored. A failed call opens the raw link as a URL,
        // as an unsuccessful response does.
        if (NetworkUtils.isNetworkAvailable(activity)) {

            DeepLinkParser deepLinkParser = new DeepLinkParser();
            CachedCallService deepLinkService = new CachedCallService<>(deepLinkParser);
            // The product is 86,400,000, the number of milliseconds in one day.
            deepLinkService.setCacheMaxAge(1000 * 60 * 60 * 24);

            deepLinkService.executeAsync(new DeepLinkRequest(deepLink), new CallListener() {
                @Override
                public void onCallObtained(String barId, ServiceResponse response) {
                    activity.runOnUiThread(() -> handleDeepLink(response, activity, deepLink));
                }

                @Override
                public void onError(ServiceError error) {
                    activity.runOnUiThread(() -> LaunchUtils.launchURL(activity, deepLink));
                }

                private void handleDeepLink(ServiceResponse response, Activity activity, String deepLink) {
                    if (response.isSuccess()) {
                        // A successful response is assumed to be a DeepLinkResponse. If it carries
                        // no DeepLink object, nothing is launched.
                        DeepLinkResponse deepLinkResponse = (DeepLinkResponse) response;

                        DeepLink deepLinkObject = deepLinkResponse.getDeepLink();
                        if (deepLinkObject != null) {
                            deepLinkObject.setContext(activity);
                            deepLinkObject.setDeepLink(deepLink);

                            // With a saved country the target opens at once. With no saved country
                            // and a country id of 0, the link is stored as pending and country
                            // selection opens. A nonzero id first fetches that country through the
                            // service.
                            if (AppPreferences.getInstance().getCountry() != null) {
                                deepLinkObject.launchActivity();
                            } else {
                                if (deepLinkObject.getCountryId() == 0) {
                                    AppPreferences.getInstance().setPendingDeepLink(deepLink);
                                    LaunchUtils.launchSelectCountryActivity(activity);
                                } else {
                                    deepLinkObject.launchGetCountryService();
                                }
                            }
                        }
                    } else {
                        LaunchUtils.launchURL(activity, deepLink);
                    }
                }
            });
        }
    }
}
