/*
 * Resolves incoming deep-link URLs and routes the user to the matching screen. A URL can arrive
 * through onNewIntent (a VIEW intent, a pending link saved in AppPreferences, or a system
 * notification's click_action) or after a successful login or registration. getDeepLink stores it
 * in deepLinkUrl and sends it as a cached DeepLinkRequest. onCallObtained then hands the parsed
 * DeepLink that stored URL and launches it, asks for a country first, or falls back to opening the
 * URL. A progress dialog covers the request and a retry dialog reissues it while offline. A
 * receiver live between onStart and onStop restarts the app when a country is set.
 */
package com.renvarix.encuentra24.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenmeren.commons.BaseActivity;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.DeepLink;
import com.renvarix.encuentra24.model.NotificationAction;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkParser;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkRequest;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkResponse;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;

public class DeepLinkActivity extends BaseActivity implements CallListener, DeepLink.DeepLinkCallbacks {
    /**
     * The receiver skips its app restart while this flag is true; nothing in this class sets it,
     * so it stays false unless changed from within the package.
     */
    boolean countryActivityActive;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, the number of milliseconds in one day, used as the cache
     * max age for deep-link lookups.
     */
    private final int TTL_DEEPLINKS = 1000 * 60 * 60 * 24;

    private ProgressDialog progressDialog;
    private AlertDialog gifProgressDialog;

    /**
     * True between onSaveInstanceState and the next onResume; launchService uses it to avoid
     * showing a dialog fragment after state is saved, which the fragment manager rejects.
     */
    protected boolean savedInstanceStateDone;



    /**
     * The URL last passed to getDeepLink, kept so the asynchronous response handler can attach it
     * to the parsed DeepLink or open it directly on failure.
     */
    private String deepLinkUrl;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this runs before
        // super.onCreate, which may set the content view.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the login state that onSaveInstanceState stored through fillSaveInstance.
            LoginUtils.getInstance().restoreFromInstance(savedInstanceState);
        }

        AnalyticsTracker.getInstance().registerActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login or registration replays whatever was waiting for the user: a pending
        // deep link takes precedence over a pending chat, and each is cleared once consumed.
        if (requestCode == StaticResources.REQUEST_LOGIN || requestCode == StaticResources.REQUEST_REGISTER) {
            if (resultCode == Activity.RESULT_OK) {
                User user = LoginUtils.getInstance().getCurrentUser();

                if (user != null) {
                    if (AppPreferences.getInstance().getPendingDeepLink() != null) {
                        getDeepLink(AppPreferences.getInstance().getPendingDeepLink());
                        // getDeepLink has already copied the URL into deepLinkUrl, so clearing the
                        // stored pending link here does not affect the request in flight.
                        AppPreferences.getInstance().setPendingDeepLink(null);
                    } else if (AppPreferences.getInstance().getPendingChat() != null) {
                        Ad item = AppPreferences.getInstance().getPendingChat();
                        String bisourceType = AppPreferences.getInstance().getPendingBiSourceType();

                        AppPreferences.getInstance().setPendingChat((Ad) null);
                        AppPreferences.getInstance().setPendingBiSourceType(null);

                        LaunchUtils.launchChatActivity(this, null, item, bisourceType);
                    }
                }

                // The analytics event label depends on which request returned, login or register,
                // and carries the user id as text.
                if (user != null) {
                    AnalyticsTracker.getInstance().trackEvent(
                            "USER",
                            requestCode == StaticResources.REQUEST_LOGIN ? "USER_LOGIN_FROM_PROFILE" : "USER_REGISTER_FROM_PROFILE",
                            StringUtils.valueOf(user.getId()));
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling drops the pending chat and its source type, but a pending deep link
                // is left in AppPreferences.
                AppPreferences.getInstance().setPendingChat((Ad) null);
                AppPreferences.getInstance().setPendingBiSourceType(null);

                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 2000) {
            // For request 2000, result 2 restarts the app; any other result without a chosen
            // country opens country selection.
            if (resultCode == 2) {
                dismissProgressDialog();
                LoginUtils.restartApp(this, true);
            } else if (AppPreferences.getInstance().getCountry() == null) {
                LaunchUtils.launchSelectCountryActivity(this);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private final BroadcastReceiver countryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only the country-set action triggers a restart, and only while countryActivityActive
            // is false.
            if ("com.renvarix.encuentra24.ACTION_COUNTRY_SET".equals(action) && !countryActivityActive) {
                LoginUtils.restartApp(DeepLinkActivity.this, true);
            }
        }
    };

    private void setupReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvarix.encuentra24.ACTION_COUNTRY_SET");
        // Registered in onStart and unregistered in onStop; the two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        registerReceiver(countryReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(countryReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        setupReceiver();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; dismissProgressDialog returns without doing anything when
        // the activity is finishing.
        dismissProgressDialog();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LoginUtils.getInstance().fillSaveInstance(outState);
        savedInstanceStateDone = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        savedInstanceStateDone = false;
    }

    @Override
    public void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            String action = intent.getAction();
            String data = intent.getDataString();
            // Sources are tried in a fixed order: a VIEW intent with data, then a stored pending
            // link, then a notification of type "system" whose click_action is the URL.
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                // Passes the raw URI to the conversion reporter before the link is resolved.
                AdWordsConversionReporter.registerReferrer(getApplicationContext(), intent.getData());

                getDeepLink(data);
            } else if (AppPreferences.getInstance().getPendingDeepLink() != null) {
                getDeepLink(AppPreferences.getInstance().getPendingDeepLink());
                AppPreferences.getInstance().setPendingDeepLink(null);
            } else if ("system".equals(intent.getStringExtra("type"))) {
                getDeepLink(intent.getStringExtra("click_action"));
                // After the link is requested, the matching stored notification is removed so it
                // is not handled again.
                removeNotificationDialog(intent.getStringExtra("click_action"));
            }
        } else if (AppPreferences.getInstance().getPendingDeepLink() != null) {
            getDeepLink(AppPreferences.getInstance().getPendingDeepLink());
            AppPreferences.getInstance().setPendingDeepLink(null);
        }
    }

    /**
     * Removes one stored notification whose click action equals the given one and saves the list
     * back; a null action does nothing.
     */
    private void removeNotificationDialog(String clickAction) {
        if (clickAction == null) return;

        NotificationAction lastNote = null;
        ArrayList<NotificationAction> notificationList = AppPreferences.getInstance().getNotificationActions();

        if (notificationList != null) {
            for (NotificationAction notification : notificationList) {
                if (notification.getClickAction() != null && notification.getClickAction().equals(clickAction)) {
                    // The loop does not stop at the first match, so the last match wins; with
                    // three entries sharing the action, only the third is removed.
                    lastNote = notification;
                }
            }

            if (lastNote != null) {
                notificationList.remove(lastNote);
                AppPreferences.getInstance().setNotificationActions(notificationList);
            }
        }
    }

    /**
     * Null links are ignored; otherwise the URL is remembered before the request starts so the
     * response can use it.
     */
    private void getDeepLink(String deepLink) {

        if (deepLink != null) {
            this.deepLinkUrl = deepLink;

            launchDeepLinkService(deepLink);
        }
    }

    /**
     * Online, the link is resolved through a cached service whose entries expire after
     * TTL_DEEPLINKS and which reports to this activity; offline, a dialog offers a retry that
     * calls this method again with the same URL.
     */
    private void launchDeepLinkService(final String url) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(ResourceUtils.getString(R.string.TR_CARGANDO));

            // A new service is built per call, so no request state is carried from one lookup to
            // the next.
            CachedCallService service = new CachedCallService<>(new DeepLinkParser());
            service.setCacheMaxAge(TTL_DEEPLINKS);

            service.executeAsync(new DeepLinkRequest(url), this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(v -> {
                dialog.dismiss();
                launchDeepLinkService(url);
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    @SuppressWarnings("deprecation")
    protected void showGifProgressDialog(boolean validateActivityStatus) {
        // The parameter only sets whether the dialog can be cancelled; passing true lets back or
        // an outside tap close it.
        gifProgressDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setView(R.layout.dialog_e24_progressdialog)
                .setCancelable(validateActivityStatus)
                .show();

        // Color int 0 is fully transparent, so only the inflated layout shows and not the dialog
        // frame.
        gifProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Muestra el ProgressDialog con bloqueo de la pantalla
     *
     * @param message Mensaje a mostrar en el Dialog.
     */
    @Override
    public void showProgressDialog(final String message) {
        // Passes true, so the dialog blocks the screen as the Javadoc describes.
        showProgressDialog(message, true);
    }


    @SuppressWarnings("deprecation")
    public void showProgressDialog(boolean bloqueaPantalla) {
        // Any open dialog is dismissed first, so at most one progress dialog is tracked at a time.
        dismissProgressDialog();
        try {
            if (!isFinishing()) {
                boolean validateActivityStatus = bloqueaPantalla;

                showGifProgressDialog(validateActivityStatus);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        // Skipped while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            // References are cleared after dismissal so a later call does not act on a stale
            // dialog.
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (gifProgressDialog != null && gifProgressDialog.isShowing()) {
            gifProgressDialog.dismiss();
            gifProgressDialog = null;
        }
    }

    /**
     * Unlike launchDeepLinkService, no cache max age is set here, and the listener is supplied by
     * the caller instead of being this activity.
     */
    protected <E> void launchService(final ApiRequest request,
                                     final ResponseParser<E> parser,
                                     final CallListener callListener) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new CachedCallService<>(parser).executeAsync(request, callListener);
        } else {
            // Any progress dialog is closed before offline handling, since no request will be
            // running.
            dismissProgressDialog();

            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));

            dialog.setOnClickListener(v -> {
                dialog.dismiss();
                // Retrying calls this method again, so the network check repeats and a new dialog
                // appears if the device is still offline.
                launchService(request, parser, callListener);
            });

            if (!savedInstanceStateDone) {
                dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse serviceResponse) {
        // Only the "URL_INFO" tag is handled; responses with any other tag are ignored and leave
        // the progress dialog showing.
        if ("URL_INFO".equals(tag)) {
            // The work is posted to the UI thread because it touches dialogs and starts
            // activities.
            runOnUiThread(() -> {
                hideProgressDialog();
                dismissProgressDialog();
                if (serviceResponse.isSuccess()) {
                    DeepLink deepLink = ((DeepLinkResponse) serviceResponse).getDeepLink();

                    if (deepLink != null) {
                        deepLink.setContext(this);
                        deepLink.setDeepLink(deepLinkUrl);
                        // With a country already chosen, the link launches at once; with none
                        // chosen and a country id of 0, the URL is saved as pending and country
                        // selection opens; otherwise the link fetches its country itself.
                        if (AppPreferences.getInstance().getCountry() != null) {
                            deepLink.launchActivity();
                        } else if (deepLink.getCountryId() == 0) {
                            AppPreferences.getInstance().setPendingDeepLink(deepLinkUrl);
                            LaunchUtils.launchSelectCountryActivity(this);
                        } else {
                            deepLink.launchGetCountryService();
                        }
                    }
                } else {
                    // A failed lookup falls back to opening the stored URL as a plain link.
                    LaunchUtils.launchURL(this, deepLinkUrl);
                }
            });
        }
    }

    @Override
    public void onError(ServiceError serviceError) {
        runOnUiThread(() -> {
            dismissProgressDialog();

            // Country selection is opened after an error only when no country has been chosen yet.
            if (AppPreferences.getInstance().getCountry() == null) {
                LaunchUtils.launchSelectCountryActivity(this);
            }
        });
    }
}
