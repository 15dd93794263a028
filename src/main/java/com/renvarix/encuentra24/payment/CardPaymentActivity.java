/*
 * Collects a card number, expiry month and year and CVC, checks their shape, and asks the Stripe
 * SDK to turn them into a token while a progress dialog shows. On success the token id is
 * forwarded to PaymentOrderDetailsActivity with the order data this screen received in its intent;
 * on failure a rejection dialog is shown and the inputs stay for another try. A receiver
 * registered in onCreate finishes the screen when the payment flow ends, and receiverRegistered
 * keeps onDestroy from unregistering it a second time.
 */
package com.renvarix.encuentra24.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Card payment: the card is turned into a token by the card processor, and the token goes with
 * the order to PaymentOrderDetailsActivity, which charges it through the API ("stripe" method).
 */
public class CardPaymentActivity extends DeepLinkActivity {

    private Ad ad;
    private double totalPrice;
    private ArrayList<PayItem> payItems;
    private boolean isUserPay;
    private boolean isUserPlan;
    private boolean isAdEditMode;
    private EditText numberInput, monthInput, yearInput, cvcInput;

    /**
     * True only between registration in onCreate and the first unregister; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                // The receiver removes itself and clears the flag before finish, so onDestroy
                // skips its own unregister.
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);

        // The extras are only held to be passed on; a missing price reads as 0 and missing flags
        // as false.
        Intent intent = getIntent();
        ad = intent.getParcelableExtra("AD");
        totalPrice = intent.getDoubleExtra("EXTRA_KEY_INTENT_TOTAL_PRICE", 0);
        payItems = intent.getParcelableArrayListExtra("EXTRA_KEY_INTENT_ITEMS_TO_PAY");
        isUserPay = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PAY", false);
        isUserPlan = intent.getBooleanExtra("EXTRA_KEY_INTENT_IS_USER_PLAN", false);
        isAdEditMode = intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        // Not null here, since the toolbar was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_PAGO_CON_TARJETA));

        ((TextView) findViewById(R.id.tv_total_label)).setText(ResourceUtils.getString(R.string.TR_COSTE_TOTAL));
        ((TextView) findViewById(R.id.tv_total_value)).setText("$ " + String.format(Locale.ROOT, "%.2f", totalPrice));
        numberInput = findViewById(R.id.et_card_number);
        numberInput.setHint(ResourceUtils.getString(R.string.TR_NUMERO_DE_TARJETA));
        monthInput = findViewById(R.id.et_card_month);
        monthInput.setHint(ResourceUtils.getString(R.string.TR_MES));
        yearInput = findViewById(R.id.et_card_year);
        yearInput.setHint(ResourceUtils.getString(R.string.TR_ANYO));
        cvcInput = findViewById(R.id.et_card_cvc);
        cvcInput.setHint("CVC");
        Button payButton = findViewById(R.id.btn_pay);
        payButton.setText(ResourceUtils.getString(R.string.TR_PAGAR));
        payButton.setOnClickListener(this::onPayClicked);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
        // Kept registered while this screen sits in the back stack, so the broadcast sent when the
        // order screen closes finishes it too.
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
     * Every field is required; the month has one or two digits and the year two or four.
     */
    private void onPayClicked(View view) {
        // Spaces are removed so a number typed in groups of four is sent as one run of digits.
        String number = numberInput.getText().toString().replace(" ", "");
        String month = monthInput.getText().toString();
        String year = yearInput.getText().toString();
        String cvc = cvcInput.getText().toString();
        // Besides requiring the fields, the regexes ensure the Integer.parseInt calls below only
        // see one to four digits and cannot throw NumberFormatException.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(cvc) || !month.matches("\\d{1,2}") || !year.matches("\\d{2}|\\d{4}")) {
            DialogUtils.showErrorDialog(this, null, ResourceUtils.getString(R.string.TR_RELLENE_TODOS_CAMPOS));
            return;
        }
        // Stays up until one of the two callbacks below dismisses it.
        showProgressDialog(false);
        new Stripe(getApplicationContext(), "").createCardToken(
                new CardParams(number, Integer.parseInt(month), Integer.parseInt(year), cvc),
                new ApiResultCallback<Token>() {
                    @Override
                    public void onSuccess(Token token) {
                        dismissProgressDialog();
                        // Passes on the intent's data unchanged, with "stripe" as the payment
                        // method and the token id in place of the card data.
                        LaunchUtils.launchPaymentOrderDetailsActivity(CardPaymentActivity.this, ad, totalPrice, "stripe",
                                payItems, token.getId(), isUserPay, isUserPlan, isAdEditMode);
                    }

                    @Override
                    public void onError(Exception e) {
                        dismissProgressDialog();
                        // The inputs are not cleared, so the user can correct them and tap pay
                        // again.
                        DialogUtils.showErrorDialog(CardPaymentActivity.this,
                                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                ResourceUtils.getString(R.string.TR_PAGO_CON_TARJETA_RECHAZADO));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so no menu entries show beside the up arrow.
        return true;
    }
}
