/*
 * Shows the signed-in user's credit balance, loads the credit plans they can buy plus an optional
 * HTML content box, and passes the chosen plan to the payment-methods screen. onCreate picks the
 * theme from the balance, then builds the toolbar and views, which start both asynchronous loads,
 * and registers a broadcast receiver that closes the screen. Both responses arrive through
 * onCallObtained, which tells them apart by call id and moves the work to the UI thread. Tapping a
 * row stores the choice in selectedRadio and selectedOption, and the buy button copies it into
 * payItem before launching payment.
 */
package com.renvarix.encuentra24.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.api.creditplans.CreditPlansParser;
import com.renvarix.encuentra24.api.creditplans.CreditPlansRequest;
import com.renvarix.encuentra24.api.creditplans.CreditPlansResult;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.CreditOption;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity de planes con créditos
 */

public class CreditPlansActivity extends DeepLinkActivity implements CallListener {

    /**
     * Single payment item reused for every purchase; each buy click overwrites its id, fee and
     * description before it is wrapped in a one-element list.
     */
    private final PayItem payItem = new PayItem();
    private LinearLayout itemsContainer;
    /**
     * Radio button of the selected row, kept so the previous one can be unchecked, because each
     * row's radio lives in its own inflated view rather than in a shared group.
     */
    private AppCompatRadioButton selectedRadio;
    /**
     * Plan chosen by the user; it stays null until a row is tapped, and the buy button does
     * nothing while it is null.
     */
    private CreditOption selectedOption;
    private String creditsBalance;
    /**
     * Tracks whether finishReceiver is still registered so that onDestroy does not unregister it a
     * second time, which Android rejects with an IllegalArgumentException.
     */
    private boolean receiverRegistered;
    /**
     * Closes this screen when the finish-activity broadcast arrives; it unregisters itself and
     * clears the flag first, so onDestroy skips its own unregister.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
                finish();
            }
        }
    };
    private WebView contentWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Balance is read as a string from the current user's "credits" field and reused both for
        // the theme choice and for the toolbar label.
        creditsBalance = LoginUtils.getInstance().getCurrentUser().getField("credits");

        // The string is parsed and compared numerically, so "0" and "0.00" both select the
        // no-credits theme; the theme must be set before super.onCreate and setContentView so the
        // inflated views pick it up.
        if(Double.valueOf(creditsBalance) == 0) {
            setTheme(R.style.AppThemeNoCredits);
        } else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_plans);

        setupToolbar();
        setupViews();
        registerFinishReceiver();
    }

    private void setupToolbar() {

        final Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        ((TextView) findViewById(R.id.tv_credits_available)).setText(creditsBalance);
        ((TextView) findViewById(R.id.tv_credits_available_title)).setText(ResourceUtils.getString(R.string.TR_CREDITO_DISPONIBLE));
        ((TextView) findViewById(R.id.subtitle)).setText(ResourceUtils.getString(R.string.TR_COMPRE_CREDITO_Y_AHORRE));

        final RelativeLayout container = findViewById(R.id.rl_credits_available);
        // Deferred with post so the container has been laid out; read any earlier, its height
        // would still be 0 and the toolbar would collapse.
        container.post(() -> syncToolbarHeight(toolbar, container));

    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Makes the toolbar exactly as tall as the balance container so the two line up inside the
     * collapsing app bar.
     */
    private static void syncToolbarHeight(final Toolbar toolbar, final RelativeLayout container) {
        final CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        params.height = container.getHeight();
        toolbar.setLayoutParams(params);
    }


    /**
     * Sets the receiverRegistered flag to true; finishReceiver clears it, and onDestroy checks it.
     */
    private void registerFinishReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY"); //PUT THIS IN A CONSTANT
        this.registerReceiver(finishReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered){
            this.unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    private void setupViews() {
        itemsContainer = findViewById(R.id.items_list);
        final Button button = findViewById(R.id.btn_buy_credits);
        button.setText(ResourceUtils.getString(R.string.TR_COMPRAR));
        button.setOnClickListener(this::onBuyClicked);


        // Starts hidden and becomes visible only in showContentBox after a successful content box
        // response, so a failed box leaves no empty space.
        contentWebView = findViewById(R.id.credits_content_box);
        contentWebView.setVisibility(View.GONE);
        // Fully transparent background (alpha 0) so the HTML shows over the screen's own
        // background.
        contentWebView.setBackgroundColor(0x00000000);
        contentWebView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");

        // Both requests run in parallel, and their results come back through onCallObtained in
        // whatever order they finish.
        loadCreditPlans();
        loadContentBox();
    }

    /**
     * Copies the selected plan into payItem, using the plan id as both id and description, then
     * launches payment and records the analytics event.
     */
    private void onBuyClicked(View view) {
        if(selectedOption != null) {
            payItem.setId(selectedOption.getId());
            payItem.setFee(selectedOption.getFee());
            payItem.setDescr(selectedOption.getId());

            launchPaymentMethods();

            AnalyticsTracker.getInstance().trackEvent("PAYMENT", "USER_CREDIT_PLANS_SELECTED", selectedOption.getId());
        }
    }

    /**
     * The payment screen takes a list, so the single item is wrapped in a one-element ArrayList.
     */
    private void launchPaymentMethods() {
        ArrayList<PayItem> payItems = new ArrayList<>();
        payItems.add(payItem);

        AnalyticsTracker.getInstance().trackEvent("PAYMENT", "PAYMENT_FROM_CREDIT", payItems.get(0).getId());
        LaunchUtils.launchPaymentResumeMethodsActivity(this, payItems, null, true, true, false, false);
    }

    /**
     * When online, shows a progress dialog and fetches plans with a cache age of 86,400,000 / 12 =
     * 7,200,000, a twelfth of the content box's 24-hour value. When offline, shows a dialog whose
     * retry button dismisses it and calls this method again.
     */
    private void loadCreditPlans() {
        if(NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            final CachedCallService cachedCallService =
                    new CachedCallService<>(new CreditPlansParser());
            cachedCallService.setCacheMaxAge(24 * 60 * 60 * 1000 / 12);
            cachedCallService.executeAsync(new CreditPlansRequest(), this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog
                    .newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                            ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> onRetryClicked(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onRetryClicked(final NetworkConnectionDialog dialog, final View view) {
        dialog.dismiss();
        loadCreditPlans();
    }

    /**
     * Uses its own listener whose onError does nothing, so a content box failure never reaches
     * this activity's onError, which would show an error dialog that finishes the screen.
     */
    private void loadContentBox() {
        final CachedCallService cachedCallService  =
                new CachedCallService<>(new ContentBoxParser());
        cachedCallService.setCacheMaxAge(24 * 60 * 60 * 1000); // 24H
        cachedCallService.executeAsync(new ContentBoxRequest("content_publish_info_options_mobile"), new CallListener() {
            @Override
            public void onCallObtained(final String callId, final ServiceResponse info) {
                CreditPlansActivity.this.onCallObtained(callId, info);
            }

            @Override
            public void onError(final ServiceError error) {
                // The content box is optional; without it the box simply stays hidden.
            }
        });

    }

    /**
     * Dispatches by call id and hops to the UI thread because views are touched. A content box
     * response is shown only when it succeeded and has the expected type; any other id is ignored.
     */
    @Override
    public void onCallObtained(final String callId, final ServiceResponse info) {
        if ("CREDIT_PLANS".equals(callId)) {
            runOnUiThread(() -> handleCreditPlansResponse(info));
        } else if ("CONTENT_BOX".equals(callId) && info.isSuccess() && info instanceof ContentBoxResponse) {
            runOnUiThread(() -> showContentBox(info));
        }
    }

    /**
     * On success with a non-null option list the rows are built; success with another response
     * type or a null list leaves the list empty; failure shows an error dialog that finishes the
     * activity.
     */
    private void handleCreditPlansResponse(final ServiceResponse info) {
        dismissProgressDialog();

        if (info.isSuccess()) {
            if (info instanceof CreditPlansResult) {
                final ArrayList<CreditOption> options = ((CreditPlansResult)info).getOptions();
                if (options != null) {
                    populateOptions(options);
                }
            }
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    private void showContentBox(ServiceResponse info) {
        contentWebView.setVisibility(View.VISIBLE);
        contentWebView.loadDataWithBaseURL("", ((ContentBoxResponse) info).getContent(),
                "text/html; charset=utf-8", null, null);
    }

    /**
     * Adds a separator before every row except the first, so three plans give item, separator,
     * item, separator, item. The saving is the credit amount minus the fee: amount "100" with fee
     * 85.0 shows "$85.00" and a saving of "$15.00", while a fee equal to or above the amount hides
     * the saving text. Locale.ROOT keeps a dot as the decimal separator whatever the device
     * language.
     */
    private void populateOptions(final ArrayList<CreditOption> options) {
        boolean first = true;

        for (CreditOption option : options) {
            if(!first) {
                View separator = LayoutInflater.from(itemsContainer.getContext()).inflate(R.layout.item_ad_plan_separator, itemsContainer, false);
                itemsContainer.addView(separator);

            } else {
                first = false;
            }

            final View item = LayoutInflater.from(itemsContainer.getContext()).inflate(R.layout.item_credit_option, itemsContainer, false);

            final AppCompatRadioButton radioButton = item.findViewById(R.id.rb_item_credit);

            final TextView credits = item.findViewById(R.id.tv_credit_name);
            credits.setText(option.getAmount() + " " + ResourceUtils.getString(R.string.TR_CREDITOS));

            final TextView price = item.findViewById(R.id.tv_item_price);
            price.setText("$" + String.format(Locale.ROOT, "%.2f", option.getFee()));

            final TextView saving = item.findViewById(R.id.tv_credit_saving);
            double savingAmount = (Double.parseDouble(option.getAmount()) - option.getFee());
            if (savingAmount > 0.0) {
                saving.setText(ResourceUtils.getString(R.string.TR_AHORRE) + " $" + String.format(Locale.ROOT, "%.2f", savingAmount));
            } else {
                saving.setVisibility(View.GONE);
            }

            item.setOnClickListener(view -> selectOption(radioButton, option, view));

            itemsContainer.addView(item);
        }
    }

    /**
     * Keeps a single choice by hand: it unchecks the previous radio, checks the new one and
     * remembers the plan. Tapping the same row again unchecks and then rechecks it, so the row
     * stays selected.
     */
    private void selectOption(final AppCompatRadioButton newRadioButton, final CreditOption option, final View view) {

        if(selectedRadio != null) {
            selectedRadio.setChecked(false);
        }

        newRadioButton.setChecked(true);
        selectedRadio = newRadioButton;

        selectedOption = option;
    }

    /**
     * Only the credit plans request reaches this, since the content box request uses its own
     * listener.
     */
    @Override
    public void onError(final ServiceError error) {
        runOnUiThread(() -> handleError(error));
    }

    /**
     * Shows the service's own message when it has one, otherwise a generic loading error; either
     * way the dialog finishes the activity.
     */
    private void handleError(final ServiceError serviceError) {
        dismissProgressDialog();

        if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())){
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), serviceError.getMessage());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

}
