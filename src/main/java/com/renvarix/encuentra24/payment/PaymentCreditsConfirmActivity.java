/*
 * Shows a confirmation screen for paying with credits. It reads the items, the total and several
 * flags from the launching intent, then fetches the user's credit balance asynchronously. When
 * that arrives, it lists each item with a nonzero fee and shows the balance left after subtracting
 * those fees. The pay button forwards the same extras to the order details screen with "credits"
 * as the method. A broadcast receiver registered in onCreate lets another screen close this one,
 * and a missing network connection shows a retry dialog that re-runs the load.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.credits.CreditHistoryParser;
import com.renvarix.encuentra24.api.credits.CreditHistoryRequest;
import com.renvarix.encuentra24.api.credits.CreditHistoryResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentCreditsConfirmActivity extends DeepLinkActivity implements CallListener {

    /**
     * Set to the fetched balance first, then reduced by each fee in addPaymentItems, so afterwards
     * it holds the remaining balance shown as saldo rather than the original balance.
     */
    private double creditsBalance = 0;
    private double totalPrice = 0;
    private LinearLayout itemsList;
    private ArrayList<PayItem> payItems;
    private TextView currentCreditsValue;
    private TextView saldoValue;
    private boolean isAdEditMode;
    private boolean isUserPay;
    private boolean isUserPlan;
    private Ad ad;

    /**
     * Tracks whether finishReceiver still needs unregistering; the receiver unregisters itself on
     * the broadcast, and unregistering the same receiver twice throws IllegalArgumentException, so
     * onDestroy checks this first.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored and leaves the receiver registered.
            if ("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                // Unregister the receiver after handling the broadcast
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
                finish(); // Close the current activity
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_credits_confirm);

        // Must run before bindViews, because bindViews starts the credit load whose response
        // iterates payItems.
        readExtras();
        setupToolbar();
        bindViews();

        registerFinishReceiver();
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_PAGO_CON_CREDITOS));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like the system back action.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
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

    /**
     * Each field keeps its default (null, 0 or false) when its key is absent.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Get payment list
            if (extras.containsKey("EXTRA_KEY_INTENT_ITEMS_TO_PAY")) {
                payItems = extras.getParcelableArrayList("EXTRA_KEY_INTENT_ITEMS_TO_PAY");
            }

            // Get Ad object
            if (extras.containsKey("AD")) {
                ad = extras.getParcelable("AD");
            }

            // Get the total price
            if (extras.containsKey("EXTRA_KEY_INTENT_TOTAL_PRICE")) {
                totalPrice = extras.getDouble("EXTRA_KEY_INTENT_TOTAL_PRICE");
            }

            if (extras.containsKey("EXTRA_KEY_INTENT_IS_USER_PAY")) {
                isUserPay = extras.getBoolean("EXTRA_KEY_INTENT_IS_USER_PAY");
                // The plan flag is read only when the user-pay key is present; getBoolean returns
                // false for a missing key.
                isUserPlan = extras.getBoolean("EXTRA_KEY_INTENT_IS_USER_PLAN");
            }

            if (extras.containsKey("EXTRA_KEY_INTENT_AD_EDIT_MODE")) {
                isAdEditMode = extras.getBoolean("EXTRA_KEY_INTENT_AD_EDIT_MODE");
            }
        }
    }

    private void bindViews() {
        ((TextView) findViewById(R.id.tv_current_credits_label)).setText(ResourceUtils.getString(R.string.TR_CREDITO_DISPONIBLE));
        currentCreditsValue = findViewById(R.id.tv_current_credits_value);
        ((TextView) findViewById(R.id.tv_saldo_label)).setText(ResourceUtils.getString(R.string.TR_SALDO));
        saldoValue = findViewById(R.id.tv_saldo_value);
        itemsList = findViewById(R.id.items_list);
        Button btnPay = findViewById(R.id.btn_pay);
        btnPay.setText(ResourceUtils.getString(R.string.TR_PAGAR));
        btnPay.setOnClickListener(this::onPayClicked);

        loadUserCredits();
    }

    private void onPayClicked(View view) {

        // Uses only the values read from the extras, not the fetched balance.
        LaunchUtils.launchPaymentOrderDetailsActivity(this, ad, totalPrice, "credits", payItems, null, isUserPay, isUserPlan, isAdEditMode);

    }

    private void addPaymentItems() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (PayItem payItem : payItems) {
            // Zero-fee items are neither shown nor subtracted from the balance.
            if (payItem.getFee() != 0) {
                View itemView = inflater.inflate(R.layout.item_payment_item, itemsList, false);

                TextView itemName = itemView.findViewById(R.id.tv_item_name);
                TextView itemPrice = itemView.findViewById(R.id.tv_item_price);

                itemName.setText(payItem.getDescr());
                // Locale.ROOT keeps a dot as decimal separator on every device, so a fee of 12.5
                // shows as "- $ 12.50".
                itemPrice.setText("- $ " + String.format(Locale.ROOT, "%.2f", payItem.getFee()));

                // For example, a balance of 100 with fees of 30 and 12.5 leaves 57.50; fees above
                // the balance give a negative result, shown as "$ -42.50" for a balance of 0.
                creditsBalance -= payItem.getFee();

                // Inserting at index 1 keeps the first existing child of itemsList on top and
                // places each new item directly below it, so items appear in reverse order of
                // payItems.
                itemsList.addView(itemView, 1);
            }
        }

        // Written after the loop, so it reflects every nonzero fee at once.
        saldoValue.setText("$ " + String.format(Locale.ROOT, "%.2f", creditsBalance));
    }

    private void loadUserCredits() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The progress dialog is closed in either callback, handleCreditsResponse or
            // handleServiceError.
            showProgressDialog(false);
            CreditHistoryRequest request = new CreditHistoryRequest(1);
            CachedCallService<CreditHistoryResponse> service = new CachedCallService<>(new CreditHistoryParser());
            // This activity is the listener, so the result arrives through onCallObtained or
            // onError.
            service.executeAsync(request, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));

            dialog.setOnClickListener(view -> onRetryClicked(dialog, view));

            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onRetryClicked(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        // loadUserCredits re-checks connectivity, so the dialog reappears for as long as there is
        // no network.
        loadUserCredits();
    }

    ///////////////////////////////////
    // CallListener Callbacks
    ///////////////////////////////////


    @Override
    public void onCallObtained(String serviceTag, ServiceResponse response) {
        // Responses with any other tag are ignored and leave the progress dialog showing;
        // runOnUiThread is needed because the handler updates views.
        if ("USER_PAYMENTS_CREDITS".equals(serviceTag)) {
            runOnUiThread(() -> handleCreditsResponse(response));
        }
    }

    private void handleCreditsResponse(ServiceResponse response) {
        dismissProgressDialog();

        if (response.isSuccess()) {
            // The cast relies on a successful response for this tag being a CreditHistoryResponse.
            // The balance must be stored before addPaymentItems, which subtracts from it.
            creditsBalance = ((CreditHistoryResponse) response).getCredits();
            currentCreditsValue.setText("$ " + String.format(Locale.ROOT, "%.2f", creditsBalance));
            addPaymentItems();
        } else {
            // A failed response always shows the generic retrieval error, never a server message.
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    @Override
    public void onError(ServiceError error) {
        runOnUiThread(() -> handleServiceError(error));
    }

    private void handleServiceError(ServiceError serviceError) {
        dismissProgressDialog();
        // A null error or an empty message falls back to the same generic text used for a failed
        // response.
        if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    serviceError.getMessage());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items beyond the
        // up arrow.
        return true;
    }

}
