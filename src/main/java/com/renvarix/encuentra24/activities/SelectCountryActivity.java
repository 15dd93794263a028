/*
 * Lets the user pick a country from a server-provided list, then finishes with a result code that
 * depends on the country id stored when the screen opened. setupViews reads that id and starts the
 * country list request; the response is saved to AppPreferences and pushed into the
 * CountryAdapter. A click stores the chosen country, clears the ad region and location, refreshes
 * the messaging token and requests content features. The activity finishes when that features
 * response succeeds, or when an ACTION_COUNTRY_SET broadcast arrives while it is started. Result 1
 * means the stored id was null or Long.MIN_VALUE; result 2 means it held a real value.
 */
package com.renvarix.encuentra24.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.adapters.CountryAdapter;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.content.features.FeaturesParser;
import com.renvarix.encuentra24.api.content.features.FeaturesRequest;
import com.renvarix.encuentra24.net.countries.CountryParser;
import com.renvarix.encuentra24.net.countries.CountryResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.firebase.E24FirebaseMessagingService;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.List;

public class SelectCountryActivity extends DeepLinkActivity
    implements CountryAdapter.OnCountryClickListener, CallListener {
    /**
     * Receives only between onStart and onStop, since registration and unregistration happen
     * there.
     */
    private final BroadcastReceiver countrySetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvarix.encuentra24.ACTION_COUNTRY_SET".equals(intent.getAction())) {
                // countryId was read in setupViews, before any click. For example, a stored id of
                // 5 yields result 2, even though a new country was just chosen.
                if (countryId == null || countryId == Long.MIN_VALUE) {
                    SelectCountryActivity.this.setResult(1);
                } else {
                    SelectCountryActivity.this.setResult(2);
                }
                // Hides the progress dialog shown by onCountryClick before closing.
                dismissProgressDialog();
                finish();
            }
        }
    };
    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    /**
     * Both null and Long.MIN_VALUE count as no previously stored country.
     */
    private Long countryId;
    private E24FirebaseMessagingService messagingService;
    /**
     * Stays null until the country service succeeds; until then, refreshCountryList keeps whatever
     * the adapter already holds.
     */
    private List<Country> countries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        messagingService = new E24FirebaseMessagingService();

        setupToolbar();
        setupViews();
    }

    private void setupToolbar() {
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        // Only from Lollipop on is the toolbar resized to include the status bar area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyToolbarLayout(myToolbar);
        }
    }

    private void applyToolbarLayout(Toolbar myToolbar) {
        // The height is the status bar plus the action bar, for example 63 px plus 147 px for 210
        // px. The logo is padded down by the status bar height so it sits below it.
        myToolbar.setLayoutParams(new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight() + getActionBarSize()));
        ((ImageView) findViewById(R.id.iv_logo)).setPadding(0, getStatusBarHeight(), 0, 0);
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name. An identifier of 0 means it
        // was not found, and 0 px is returned.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's action bar size and converts it to pixels with the current display
        // metrics. Returns 0 when the theme does not define it.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue,
                true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data,
                    getResources().getDisplayMetrics());
        }
        return 0;
    }

    private void setupViews() {
        Button btnAcerca = (Button) findViewById(R.id.btn_acerca);
        btnAcerca.setText(ResourceUtils.getString(R.string.TR_ABOUT_ENCUENTRA24));
        // As a static method reference, the handler captures no activity instance and launches
        // from the clicked view's context.
        btnAcerca.setOnClickListener(SelectCountryActivity::launchAboutScreen);

        // Captured once, before the user can click, and used later only to choose the result code.
        countryId = AppPreferences.getInstance().getCountryId();
        recyclerView = (RecyclerView) findViewById(R.id.listview_select_country);
        recyclerView.setHasFixedSize(true);

        adapter = new CountryAdapter(this);

        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        // Started after the adapter is attached, so the response always has an adapter to fill.
        loadCountries();
    }

    private static void launchAboutScreen(View view) {
        LaunchUtils.launchAcercaActivity(view.getContext(), 1);
    }

    private void refreshCountryList() {
        // Reads the adapter back from the RecyclerView rather than trusting the field.
        adapter = (CountryAdapter) recyclerView.getAdapter();

        // On the first onResume, before the countries arrive, this only refreshes what the adapter
        // already holds.
        if (countries != null) {
            adapter.setCountries(countries);
        }

        adapter.refreshVisibleCountries();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCountryList();
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws, so the two must stay symmetric.
        unregisterReceiver(countrySetReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerCountryReceiver();
    }

    private void registerCountryReceiver() {
        final IntentFilter filter = new IntentFilter();
        // Must match the action string checked in onReceive.
        filter.addAction("com.renvarix.encuentra24.ACTION_COUNTRY_SET");
        registerReceiver(countrySetReceiver, filter);
    }

    private void loadCountries() {
        // Without a network, a dialog is shown whose retry button dismisses it and calls this
        // method again. This repeats until a connection is available.
        if (NetworkUtils.isNetworkAvailable(this)) {
            final ApiRequest request = new ApiRequest();
            request.setServiceName("SERVICE_GET_COUNTRY");
            request.setMethod("GET");
            request.setUrl("https://www.classifieds.example/api.php/v1/user/country");
            // Lets a previously stored country list answer the request.
            request.setCacheEnabled(true);

            final CountryParser parser = new CountryParser();

            CachedCallService service = new CachedCallService<>(parser);
            service.executeAsync(request, this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(
                            R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(
                            R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryCountries(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryCountries(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        loadCountries();
    }

    @Override
    public void onCallObtained(String serviceCode, ServiceResponse serviceResponse) {
        runOnUiThread(() -> SelectCountryActivity.this.handleCountryResponse(serviceResponse,
                serviceCode));
    }

    private void handleCountryResponse(ServiceResponse serviceResponse,
                                       String serviceCode) {

        if (serviceResponse.isSuccess()) {

            // Nothing happens for an unsuccessful response here; failures delivered through
            // onError show a dialog instead. Unknown service codes are also ignored.
            switch (serviceCode) {
                // The features request started by onCountryClick ends the screen, using the same
                // result rule as the broadcast receiver.
                case "CONTENT_FEATURES":
                    if (countryId == null || countryId == Long.MIN_VALUE) {
                        setResult(1);
                    } else {
                        setResult(2);
                    }
                    dismissProgressDialog();
                    finish();
                    break;

                case "SERVICE_GET_COUNTRY":
                    // The cast relies on CountryParser producing a CountryResponse for this
                    // service code.
                    countries = ((CountryResponse) serviceResponse).getCountries();
                    AppPreferences.getInstance().setCountryList(countries);
                    refreshCountryList();
                    break;
            }
        }
    }

    @Override
    public void onError(ServiceError error) {
        runOnUiThread(() -> SelectCountryActivity.this.showServiceError(error));
    }

    private void showServiceError(ServiceError error) {
        // A null error or empty message gets the generic text. Both branches use the error dialog
        // variant that takes this activity to finish.
        if (error == null || StringUtils.isEmpty(error.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error.getMessage());
        }
    }

    @Override
    public void onCountryClick(Country country) {
        countryActivityActive = true;
        showProgressDialog(false);
        // The application is notified, then the new country is stored. The ad region and location
        // chosen for adding ads are cleared, since they belong to the previous country.
        Encuentra24Application.getInstance().onCountryChanged();
        AppPreferences.getInstance().setCountry(country);
        AppPreferences.getInstance().setAdAddRegion(null);
        AppPreferences.getInstance().setAdAddLocation(null);

        // Refreshes the messaging token after the new country has been stored.
        messagingService.refreshToken(this);

        FeaturesRequest request = new FeaturesRequest();
        CachedCallService service = new CachedCallService<>(new FeaturesParser());
        // Features may come from a cache of up to 72 hours; success reaches handleCountryResponse
        // and finishes the screen.
        service.setCacheMaxAge(StaticResources.SERVICE_TTL_72H);
        service.executeAsync(request, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without calling super, so no parent menu items are added.
        return true;
    }
}
