/*
 * Settings screen listing per-notification subscription switches together with entries for
 * country, contact, legal information, language and, for a signed-in user, logout. onCreate builds
 * the static rows and then fetches the subscription list with the device's FCM token. Responses
 * come back through the CallListener methods on a background thread and are routed by caller
 * string onto the UI thread. Each switch edits the shared notifications list in place, and the
 * whole list is sent back on every toggle.
 */
package com.renvarix.encuentra24.notifications;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.firebase.AuthManager;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.logout.LogoutRequest;
import com.renvarix.encuentra24.api.notifications.NotificationsParser;
import com.renvarix.encuentra24.api.notifications.NotificationsResponse;
import com.renvarix.encuentra24.api.notifications.get.NotificationsGetRequest;
import com.renvarix.encuentra24.api.notifications.update.NotificationsUpdateRequest;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.Notification;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationsSubsActivity extends DeepLinkActivity implements CallListener {

    /**
     * Full subscription list from the last successful fetch, including entries that get no row;
     * row tags are indexes into this list. It stays null until a fetch succeeds.
     */
    private ArrayList<Notification> notifications;
    private LinearLayout notificationsContainer;
    private CardView notificationsCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications_subs);

        setupToolbar();

        initViews();
    }

    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_CONFIGURACION));
    }

    private void initViews() {

        notificationsCard = findViewById(R.id.card_notifications);

        TextView notificationss = findViewById(R.id.tv_notifications);
        notificationss.setText(ResourceUtils.getString(R.string.TR_NOTIFICACIONES));

        notificationsContainer = findViewById(R.id.ll_notifications_container);

        CardView countryCard = findViewById(R.id.card_country);

        TextView country = findViewById(R.id.tv_label_country);
        country.setText(ResourceUtils.getString(R.string.TR_PAIS));

        TextView tvValueCountry = findViewById(R.id.tv_value_country);
        tvValueCountry.setText(AppPreferences.getInstance().getCountry().getName());

        countryCard.setOnClickListener(view -> openCountrySelector(view));

        CardView contacto = findViewById(R.id.card_contact);

        TextView contactoTv = findViewById(R.id.tv_label_contact);
        contactoTv.setText(ResourceUtils.getString(R.string.TR_CONTACT));

        contacto.setOnClickListener(view -> openContactScreen(view));

        Button btnLegalInfo = findViewById(R.id.btn_legal_info);
        btnLegalInfo.setText(ResourceUtils.getString(R.string.TR_INFORMACION_LEGAL));
        btnLegalInfo.setOnClickListener(view -> openLegalInfo(view));

        // The logout row stays hidden unless a user is signed in when the screen is built.
        if (LoginUtils.getInstance().getCurrentUser() != null) {
            LinearLayout llLogout = findViewById(R.id.ll_logout);
            llLogout.setVisibility(View.VISIBLE);
            TextView logout = findViewById(R.id.tv_logout);
            logout.setText(ResourceUtils.getString(R.string.TR_CERRAR_SESION));
            llLogout.setOnClickListener(v -> logout(v));
        }

        TextView language = findViewById(R.id.tv_label_language);
        language.setText(ResourceUtils.getString(R.string.TR_IDIOMA));

        // Each choice pairs a locale code with its translated label; the spinner shows only
        // labels, so labels are mapped back to codes by text match.
        final ArrayList<AdFieldChoice> choices = new ArrayList<AdFieldChoice>();
        choices.add(new AdFieldChoice("es", ResourceUtils.getString(R.string.TR_IDIOMA_ES)));
        choices.add(new AdFieldChoice("en", ResourceUtils.getString(R.string.TR_IDIOMA_EN)));

        List<String> adapte = new ArrayList<>();
        for (AdFieldChoice c : choices) {
            adapte.add(c.getLabel());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, adapte);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AppCompatSpinner sUnits = findViewById(R.id.sp_units_language);
        sUnits.setAdapter(adapter);

        // Preselects the stored language; if no code matches, the spinner stays on its first
        // entry, Spanish.
        for (AdFieldChoice choice : choices) {
            if (AppPreferences.getInstance().getLanguage().equals(choice.getValue()))
                sUnits.setSelection(adapter.getPosition(choice.getLabel()), true);
        }

        sUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long l) {
                String selectedItem = adapter.getItem(i);
                for (AdFieldChoice choice : choices) {
                    if (choice.getLabel().equals(selectedItem)) {
                        // The spinner also reports a selection that equals the stored language,
                        // for instance its first layout pass; without this check that would
                        // restart the app over and over.
                        if (!AppPreferences.getInstance().getLanguage().equals(choice.getValue())) {
                            AppPreferences.getInstance().setLanguage(choice.getValue());
                            Encuentra24Application.getLocaleManager().setLocale(choice.getValue());
                            showGifProgressDialog(false);
                            LoginUtils.restartApp(NotificationsSubsActivity.this, false);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        loadNotificationSubs();
    }

    private void openCountrySelector(View v) {
        LaunchUtils.launchSelectCountryActivity(this);
    }

    private void openContactScreen(View v) {
        LaunchUtils.launchContactActivity(this);
    }

    private void openLegalInfo(View v) {
        LaunchUtils.launchAcercaActivity(this, 0);
    }

    /**
     * Progress is dismissed only by onError or by the restart or presence update that follows a
     * successful logout.
     */
    private void logout(View v) {
        showProgressDialog(false);
        CachedCallService service = new CachedCallService<>(new UserParser());
        // 2 * 60 * 60 * 1000 = 7,200,000, which is two hours if the unit is milliseconds.
        service.setCacheMaxAge(2 * 60 * 60 * 1000);
        // The request carries the FCM token and the device's ANDROID_ID; the reply arrives as
        // caller "SERVICE_LOGOUT".
        service.executeAsync(new LogoutRequest(AppPreferences.getInstance().getFcmToken(), Settings.Secure.getString(Encuentra24Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without inflating anything, so the bar shows no menu items; only the home arrow
     * is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Offline, no request is made; the dialog's retry dismisses it and calls this method again,
     * which shows a new dialog if the network is still down.
     */
    private void loadNotificationSubs() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            CachedCallService service = new CachedCallService<>(new NotificationsParser());
            service.setCacheMaxAge(2 * 60 * 60 * 1000);
            service.executeAsync(new NotificationsGetRequest(AppPreferences.getInstance().getFcmToken()), this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryLoadSubs(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoadSubs(NetworkConnectionDialog dialog, View v) {
        dialog.dismiss();
        loadNotificationSubs();
    }

    /**
     * Rows are appended to whatever the container already holds, one per shown notification.
     */
    private void renderNotifications() {
        User u = LoginUtils.getInstance().getCurrentUser();
        int i = 0;
        for (Notification n : notifications) {
            View notificationView = LayoutInflater.from(notificationsContainer.getContext()).inflate(
                    R.layout.item_notification_subs, notificationsContainer, false);
            // A row is shown only if the user may disable the notification and it is not
            // restricted to signed-in users, or someone is signed in; for example onlyLoggedIn
            // true with no current user hides it.
            if (n.isCanUserDisable() && (!n.isOnlyLoggedIn() || u != null)) {
                TextView tvTitle = notificationView.findViewById(R.id.tv_notification_title);
                // Uppercases just the first character, so "alerts" becomes "Alerts".
                tvTitle.setText(n.getTitle().substring(0, 1).toUpperCase() + n.getTitle().substring(1));
                SwitchCompat swEnabled = notificationView.findViewById(R.id.switch_notification);
                swEnabled.setChecked(n.isActive());
                // Active subscriptions use the base text colour and inactive ones the 38 variant,
                // the same rule toggleNotification reapplies.
                tvTitle.setTextColor(ContextCompat.getColor(this, n.isActive() ? R.color.text_base : R.color.text_base_38));
                // The tag holds the notification's index in the list
                notificationView.setTag(i);
                notificationView.setOnClickListener(view -> toggleNotification(swEnabled, notificationView, tvTitle, view));
                notificationsContainer.addView(notificationView);
            }
            // Counted for every entry, shown or skipped, so a tag is the position in
            // notifications, not in the container.
            i++;
        }
    }

    /**
     * Tapping anywhere on the row flips the switch by hand, then copies the new state into the
     * list entry the row's tag points at.
     */
    private void toggleNotification(SwitchCompat swEnabled, View notificationView, TextView tvTitle, View view) {
        swEnabled.setChecked(!swEnabled.isChecked());
        Notification n = notifications.get((int) notificationView.getTag());
        n.setActive(swEnabled.isChecked());
        notifications.set((int) notificationView.getTag(), n);
        tvTitle.setTextColor(ContextCompat.getColor(this, swEnabled.isChecked() ? R.color.text_base : R.color.text_base_38));
        // Each tap sends the full list at once, with no progress dialog and no rollback of the
        // switch if the request fails.
        saveNotificationSubs();
    }

    private void saveNotificationSubs() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            NotificationsUpdateRequest req = new NotificationsUpdateRequest(AppPreferences.getInstance().getFcmToken());
            // The whole list goes up, hidden entries included, with their stored active flags.
            req.setSubscriptions(notifications);
            CachedCallService service = new CachedCallService<>(new NotificationsParser());
            service.setCacheMaxAge(2 * 60 * 60 * 1000);
            service.executeAsync(req, this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retrySaveSubs(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retrySaveSubs(NetworkConnectionDialog dialog, View v) {
        dialog.dismiss();
        saveNotificationSubs();
    }

    /**
     * Runs off the UI thread, so each branch posts its work with runOnUiThread. Only the two
     * caller strings below are acted on; a response with any other caller is dropped here.
     */
    @Override
    public void onCallObtained(String caller, ServiceResponse response) {
        if ("GET_NOTIFICATION_SUBS".equals(caller)) {
            runOnUiThread(() -> handleSubsResponse(response));
        } else if ("SERVICE_LOGOUT".equals(caller)) {
            runOnUiThread(() -> performLogout());
        }
    }

    /**
     * On failure the whole notifications card is hidden. On success, a response of another type or
     * a null list leaves the card shown with no rows.
     */
    private void handleSubsResponse(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess()) {
            if (response instanceof NotificationsResponse) {
                notifications = ((NotificationsResponse) response).getNotifications();
                if (notifications != null) {
                    renderNotifications();
                }
            }
        } else {
            notificationsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Clears session data and cancels the posted notification with id 1 before signing out. When
     * AuthManager reports a session, only the presence update is made here; otherwise the local
     * user is logged out and the app restarts.
     */
    private void performLogout() {
        Encuentra24Application.sessionData.clear();
        NotificationManagerCompat.from(this).cancel(1);
        AuthManager authManager = new AuthManager(this);
        if (authManager.isLoggedIn()) {
            authManager.updatePresence(0, true, this);
        } else {
            LoginUtils.getInstance().logout(this);
            showGifProgressDialog(false);
            LoginUtils.restartApp(this, false);
        }
    }

    /**
     * Any failed call, fetch, save or logout, only dismisses the progress dialog, showing no
     * message and changing no row.
     */
    @Override
    public void onError(ServiceError error) {
        runOnUiThread(() -> dismissLoading());
    }

    private void dismissLoading() {
        dismissProgressDialog();
    }
}
