/*
 * Reads the order from its intent and, on first creation, sends it through a CachedCallService
 * with AdPayParser, as a PaymentRequest when the user pays for themselves or an AdPayRequest for
 * an ad. The reply, or a service error, is moved to the UI thread, where the progress dialog is
 * dismissed and either an error dialog or the status, order number, total and optional HTML are
 * shown. A paid membership is also applied to the current user. Done and back both broadcast the
 * end of the flow so the earlier payment screens close too.
 */
package com.renvarix.encuentra24.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.api.adpay.AdPayParser;
import com.renvarix.encuentra24.api.adpay.AdPayRequest;
import com.renvarix.encuentra24.api.adpay.AdPayResponse;
import com.renvarix.encuentra24.api.payment.PaymentRequest;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.login.UpdateUserJob;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdPay;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Places the order with the chosen payment method (POST /ad/pay for an ad, POST /user/pay for
 * credits or a membership) and shows its confirmation. Closing it ends the whole payment flow
 * with the ACTION_FINISH_ACTIVITY broadcast.
 */
public class PaymentOrderDetailsActivity extends DeepLinkActivity implements CallListener {

    private Ad ad;
    private double totalPrice;
    private String paymentMethod;
    private ArrayList<PayItem> payItems;
    /**
     * Null unless the user came from CardPaymentActivity; PaymentResumeMethodsActivity passes null
     * for every other method.
     */
    private String stripeToken;
    private boolean isUserPay;
    private boolean isUserPlan;
    private TextView statusText;
    private TextView orderText;
    private WebView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_order_details);

        Intent intent = getIntent();
        ad = intent.getParcelableExtra("AD");
        totalPrice = intent.getDoubleExtra("EXTRA_KEY_INTENT_TOTAL_PRICE", 0);
        paymentMethod = intent.getStringExtra("EXTRA_KEY_INTENT_PAYMENT_METHOD");
        payItems = intent.getParcelableArrayListExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY");
        stripeToken = intent.getStringExtra("EXTRA_KEY_INTENT_STRIPE_TOKEN");
        isUserPay = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PAY", false);
        isUserPlan = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", false);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_DETALLES_DEL_PEDIDO));

        statusText = findViewById(R.id.tv_order_status);
        orderText = findViewById(R.id.tv_order_info);
        contentView = findViewById(R.id.wv_order_content);
        Button doneButton = findViewById(R.id.btn_done);
        doneButton.setText(ResourceUtils.getString(R.string.TR_ACEPTAR));
        doneButton.setOnClickListener(this::onDoneClicked);

        // A saved state means this activity is being recreated after the order was already sent,
        // so it is not placed twice.
        if (savedInstanceState == null) {
            placeOrder();
        }
    }

    private void placeOrder() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            ApiRequest request;
            if (isUserPay) {
                // Only the first item's id is sent for a user payment, so credits or a membership
                // travel as a single item.
                request = new PaymentRequest(payItems.get(0).getId(), paymentMethod, stripeToken);
            } else {
                // ad must be present for an ad payment; its id and the full item list go with the
                // request.
                request = new AdPayRequest(paymentMethod, ad.getId(), payItems, stripeToken);
            }
            new CachedCallService<>(new AdPayParser()).executeAsync(request, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Retrying repeats the network check, so a still-missing connection shows a new
            // dialog.
            dialog.setOnClickListener(view -> {
                dialog.dismiss();
                placeOrder();
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("SERVICE_GET_AD_PAY".equals(tag) || "USER_PAY".equals(tag)) {
            // handlePayResponse updates views, so it runs on the UI thread whatever thread
            // delivered the reply.
            runOnUiThread(() -> handlePayResponse(response));
        }
    }

    private void handlePayResponse(ServiceResponse response) {
        dismissProgressDialog();
        // A reply of any other type counts as a missing order and takes the error path.
        AdPay adPay = response instanceof AdPayResponse ? ((AdPayResponse) response).getAdPay() : null;
        if (!response.isSuccess() || adPay == null || "error".equals(adPay.getStatus())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_INESPERADO)));
            return;
        }
        // Tracked only after a placed order, with an empty label when the method is null.
        AnalyticsTracker.getInstance().trackEvent("PAYMENT", "PAYMENT_ORDER_PLACED", StringUtils.nullToEmpty(paymentMethod));
        if (isUserPay) {
            // For user payments only "ok" shows as paid and any other status as pending; ad
            // payments take their wording from the AdPay.
            statusText.setText(ResourceUtils.getString("ok".equals(adPay.getStatus())
                    ? R.string.TR_PAGO_REALIZADO : R.string.TR_PAGO_PENDIENTE));
            // The membership is applied locally only when paid at once; a pending plan leaves the
            // user as is.
            if (isUserPlan && "ok".equals(adPay.getStatus())) {
                onMembershipPaid();
            }
        } else {
            statusText.setText(ResourceUtils.getString(adPay.getAdStatusStringResource()));
        }
        StringBuilder info = new StringBuilder();
        // The order line is left out when the server sent no order id.
        if (!StringUtils.isEmpty(adPay.getOrderId())) {
            info.append(ResourceUtils.getString(R.string.TR_PEDIDO)).append(": ").append(adPay.getOrderId()).append('\n');
        }
        // The server's amount is shown unless it is NaN or 0, when the locally summed total is
        // used; e.g. amount 0 and totalPrice 15 give "$ 15.00", and Locale.ROOT keeps the dot
        // separator.
        info.append(ResourceUtils.getString(R.string.TR_COSTE_TOTAL)).append(": $ ")
                .append(String.format(Locale.ROOT, "%.2f", Double.isNaN(adPay.getAmount()) || adPay.getAmount() == 0 ? totalPrice : adPay.getAmount()));
        orderText.setText(info.toString());
        if (!StringUtils.isEmpty(adPay.getContentHTML())) {
            contentView.setVisibility(View.VISIBLE);
            // The HTML is loaded as inline data, with its charset given in the MIME type and no
            // history URL.
            contentView.loadDataWithBaseURL("", adPay.getContentHTML(), "text/html; charset=utf-8", null, null);
        }
    }

    /**
     * As after a free plan: the user is refreshed in three minutes, and until then the expired-plan
     * warning tells that the new membership is being activated.
     */
    private void onMembershipPaid() {
        User user = LoginUtils.getInstance().getCurrentUser();
        // Scheduled even when no user is logged in.
        UpdateUserJob.scheduleJob(this, TimeUnit.MINUTES.toMillis(3L));
        if (user != null) {
            // These changes apply to the current user at once; the new plan id is taken from the
            // first paid item.
            AppPreferences.getInstance().markRecentlyRenewed(user.getId());
            user.setMemberPlan(payItems.get(0).getId());
            user.getDialogs().remove("user.plan.expired");
        }
    }

    private void onDoneClicked(View view) {
        // Broadcast before finish so the method and card screens, still registered, close along
        // with this one.
        Intent intent = new Intent();
        intent.setAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as done, so leaving this screen always ends the whole payment flow
        // instead of returning to an earlier step.
        onDoneClicked(null);
    }

    @Override
    public void onError(ServiceError error) {
        // Same handling as a failed reply, falling back to the generic message when the error or
        // its message is missing.
        runOnUiThread(() -> {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                            : ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
