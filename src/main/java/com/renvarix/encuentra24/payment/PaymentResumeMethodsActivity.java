/*
 * Reads the items and flags from the intent, lists each item with a fee and their total, registers
 * the receiver that closes this screen at the end of the flow, and then fetches the payment
 * methods through a CachedCallService. When the reply reaches the UI thread each method becomes a
 * tappable row, and a tap forwards the items, ad, computed total and flags to the next step chosen
 * by the method's id. No network offers a retry dialog, and a failed fetch ends in an error
 * dialog.
 */
package com.renvarix.encuentra24.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.api.adpayment.AdPaymentParser;
import com.renvarix.encuentra24.api.adpayment.AdPaymentRequest;
import com.renvarix.encuentra24.api.adpayment.AdPaymentResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdPayment;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * First step of a payment: the items to pay with their total, and the country's payment methods.
 * Credits go to PaymentCreditsConfirmActivity, a card to CardPaymentActivity and any other method
 * straight to PaymentOrderDetailsActivity. Closed by the ACTION_FINISH_ACTIVITY broadcast that
 * ends the payment.
 */
public class PaymentResumeMethodsActivity extends DeepLinkActivity implements CallListener {

    private ArrayList<PayItem> payItems;
    private Ad ad;
    /**
     * Set for a credits purchase, where the credits method itself is hidden.
     */
    private boolean isBuyCredits;
    private boolean isUserPay;
    private boolean isUserPlan;
    private boolean isAdEditMode;
    /**
     * Summed from the item fees in bindItems rather than read from the intent, and handed on to
     * every next step.
     */
    private double totalPrice;
    /**
     * Filled by showPaymentMethods; bindItems must run first to look it up.
     */
    private LinearLayout methodsList;

    private boolean receiverRegistered;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                // Unregisters itself and clears the flag first, so onDestroy skips a second
                // unregister, which would throw IllegalArgumentException.
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_resume_methods);

        // bindItems needs payItems from readExtras, and it sets methodsList, which
        // showPaymentMethods uses once the methods arrive.
        readExtras();
        setupToolbar();
        bindItems();
        registerFinishReceiver();

        loadPaymentMethods();
    }

    private void readExtras() {
        Intent intent = getIntent();
        payItems = intent.getParcelableArrayListExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY");
        // An absent list becomes empty, so bindItems shows no rows and a total of 0.00 rather than
        // failing.
        if (payItems == null) {
            payItems = new ArrayList<>();
        }
        ad = intent.getParcelableExtra("AD");
        isBuyCredits = intent.getBooleanExtra("EXTRA_KEY_INTENT_BUY_CREDITS", false);
        isUserPay = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PAY", false);
        isUserPlan = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", false);
        isAdEditMode = intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        // Not null, since the toolbar was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_METODOS_DE_PAGO));
    }

    /**
     * Lists the items with a fee, as PaymentCreditsConfirmActivity does, and adds the fees up.
     */
    private void bindItems() {
        LinearLayout itemsList = findViewById(R.id.items_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reset before summing so the total counts only the items bound in this pass.
        totalPrice = 0;
        for (PayItem payItem : payItems) {
            // Items with a zero fee are neither listed nor added; e.g. fees 10.0, 0 and 4.5 give
            // two rows and a total of "$ 14.50", formatted with Locale.ROOT so the dot separator
            // holds in every locale.
            if (payItem.getFee() != 0) {
                View itemView = inflater.inflate(R.layout.item_payment_item, itemsList, false);
                ((TextView) itemView.findViewById(R.id.tv_item_name)).setText(payItem.getDescr());
                ((TextView) itemView.findViewById(R.id.tv_item_price)).setText("$ " + String.format(Locale.ROOT, "%.2f", payItem.getFee()));
                itemsList.addView(itemView);
                totalPrice += payItem.getFee();
            }
        }
        ((TextView) findViewById(R.id.tv_total_label)).setText(ResourceUtils.getString(R.string.TR_COSTE_TOTAL));
        ((TextView) findViewById(R.id.tv_total_value)).setText("$ " + String.format(Locale.ROOT, "%.2f", totalPrice));
        ((TextView) findViewById(R.id.tv_methods_label)).setText(ResourceUtils.getString(R.string.TR_SELECCIONE_METODO_DE_PAGO));
        methodsList = findViewById(R.id.methods_list);
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
        // Stays registered while later payment screens are open, so the order screen's closing
        // broadcast finishes this one too.
        registerReceiver(finishReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    private void loadPaymentMethods() {
        // The call is made only with a connection; otherwise a dialog offers to retry this same
        // method.
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Dismissed in handlePaymentsResponse or onError, both run on the UI thread.
            showProgressDialog(false);
            CachedCallService<AdPaymentResponse> service = new CachedCallService<>(new AdPaymentParser());
            service.executeAsync(new AdPaymentRequest(), this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> {
                dialog.dismiss();
                loadPaymentMethods();
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    /**
     * Credits can't buy credits, so that method is left out of a credits purchase.
     */
    private void showPaymentMethods(ArrayList<AdPayment> payments) {
        // Cleared first so a repeated reply replaces the rows instead of adding to them.
        methodsList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (AdPayment payment : payments) {
            // Matched by id, so the check holds whatever name the server gives the method.
            if (isBuyCredits && "credits".equals(payment.getId())) {
                continue;
            }
            View row = inflater.inflate(R.layout.item_payment_method_row, methodsList, false);
            ((TextView) row.findViewById(R.id.tv_payment_method_name)).setText(payment.getName());
            // Each row's listener captures its own iteration's payment, so a tap opens the method
            // of that row.
            row.setOnClickListener(view -> onMethodSelected(payment));
            methodsList.addView(row);
        }
    }

    private void onMethodSelected(AdPayment payment) {
        AnalyticsTracker.getInstance().trackEvent("PAYMENT", "PAYMENT_METHOD_SELECTED", StringUtils.nullToEmpty(payment.getId()));
        // payItems goes on whole, zero-fee items included, while totalPrice counts only the fees
        // shown here.
        if ("credits".equals(payment.getId())) {
            LaunchUtils.launchPaymentCreditsConfirmActivity(this, ad, totalPrice, payItems, isUserPay, isUserPlan, isAdEditMode);
        } else if ("stripe".equals(payment.getId())) {
            LaunchUtils.launchCardPaymentActivity(this, ad, totalPrice, payItems, isUserPay, isUserPlan, isAdEditMode);
        } else {
            // Methods other than credits and card need no token, so null is passed and the order
            // is placed directly.
            LaunchUtils.launchPaymentOrderDetailsActivity(this, ad, totalPrice, payment.getId(), payItems, null, isUserPay, isUserPlan, isAdEditMode);
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("SERVICE_GET_AD_PAYMENT".equals(tag)) {
            runOnUiThread(() -> handlePaymentsResponse(response));
        }
    }

    private void handlePaymentsResponse(ServiceResponse response) {
        dismissProgressDialog();
        // A failed parse and a reply of another type both end in an error dialog.
        if (response.isSuccess() && response instanceof AdPaymentResponse) {
            showPaymentMethods(((AdPaymentResponse) response).getPayments());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    @Override
    public void onError(ServiceError error) {
        // Falls back to the generic text when the error or its message is missing.
        runOnUiThread(() -> {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                            : ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so no entries show beside the up arrow.
        return true;
    }
}
