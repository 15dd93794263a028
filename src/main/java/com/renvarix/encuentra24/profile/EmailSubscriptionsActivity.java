/*
 * Lets the user choose which confirmed email addresses receive each kind of subscription, then
 * sends the choices back. onCreate reads the user's emails from the intent, builds the toolbar and
 * save button, and issues a GET. Its answer arrives through the CallListener callbacks, is moved
 * onto the UI thread, stored in the subscriptions field and rendered as one row per subscription.
 * Each row edits that subscription's email list in place, so the PUT sent by the save button reads
 * the user's edits straight from the same objects. A successful PUT closes the screen, and a
 * service error shows an error dialog.
 */
package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.model.UserSubscription;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.subscriptions.json.SubscriptionsJsonBody;
import com.renvarix.encuentra24.subscriptions.response.SubscriptionListResult;
import com.renvarix.encuentra24.subscriptions.response.SubscriptionResponseParser;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailSubscriptionsActivity extends DeepLinkActivity implements CallListener {

    /**
     * Email addresses of the user, read from the intent; each subscription row offers only the
     * confirmed, unblocked ones.
     */
    private List<UserEmail> userEmails;
    private LinearLayout subscriptionsContainer;
    /**
     * Null until the GET succeeds; rows mutate these objects' email lists, and saving serializes
     * them as they stand at tap time.
     */
    private List<UserSubscription> subscriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set first, since every setup step below looks up views in it; the
        // container is bound before the GET is launched because its response renders into it.
        setContentView(R.layout.activity_email_subscriptions);

        loadUserEmails();
        setupToolbar();
        bindSubscriptionsContainer();
        setupSaveButton();
        loadSubscriptions();
    }

    private void loadUserEmails() {

        // getExtras() is used without a check, so the intent is expected to carry extras.
        userEmails = getIntent().getExtras().getParcelableArrayList("EXTRA_KEY_USER_EMAILS");

        if (userEmails == null) {

            finish();
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        collapsingToolbar.setTitle(ResourceUtils.getString(R.string.TR_GESTIONE_SUS_SUSCRIPCIONES));

        TextView tvSubtitle = findViewById(R.id.subtitle);
        tvSubtitle.setText(ResourceUtils.getString(R.string.TR_GESTIONE_SUS_SUSCRIPCIONES_MENSAJE));
    }

    private void setupSaveButton() {

        Button saveButton = findViewById(R.id.btn_save_subscriptions);
        saveButton.setText(ResourceUtils.getString(R.string.TR_CONFIRMAR));
        // The click handler reads subscriptions at tap time, so a tap before the GET has returned
        // sends nothing.
        saveButton.setOnClickListener(this::saveSubscriptions);
    }

    private void saveSubscriptions(View view) {

        SubscriptionsJsonBody apiRequest = new SubscriptionsJsonBody();
        // Same endpoint as the load but with PUT; the service name is the tag that handleResponse
        // matches to recognise the save answer.
        apiRequest.setMethod("PUT");
        apiRequest.setUrl("https://www.classifieds.example/api.php/v1/user/subscription");
        apiRequest.setServiceName("USER_SUBSCRIPTIONS_PUT");

        if (subscriptions != null) {

            for (UserSubscription sus: subscriptions) {
                // Each subscription contributes its type and its current email list as edited by
                // the rows, e.g. a multi row with two checked boxes sends both addresses.
                apiRequest.addSubscription(sus.getTypeSubscription(), sus.getJsonEmail());

            }

            SubscriptionResponseParser parser = new SubscriptionResponseParser();
            // Only the save shows a progress dialog; handleResponse and showLoadError dismiss it
            // for either outcome.
            showProgressDialog(false);
            launchService(apiRequest, parser, this);

        }
    }

    private void bindSubscriptionsContainer() {

        subscriptionsContainer = findViewById(R.id.ll_subscriptions_container);
    }

    private void loadSubscriptions() {

        // Without a connection nothing is requested; the dialog's retry button dismisses it and
        // runs this check again, repeating until a network is available.
        if (NetworkUtils.isNetworkAvailable(this)) {

            ApiRequest apiRequest = new ApiRequest();
            // This tag routes the answer to the rendering branch of handleResponse.
            apiRequest.setServiceName("USER_SUBSCRIPTIONS");
            apiRequest.setMethod("GET");
            apiRequest.setUrl("https://www.classifieds.example/api.php/v1/user/subscription");
            SubscriptionResponseParser parser = new SubscriptionResponseParser();
            launchService(apiRequest, parser, this);

        } else {

            final NetworkConnectionDialog networkConnectionDialog =
                    NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                            ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            networkConnectionDialog.setOnClickListener(v -> retryLoadSubscriptions(networkConnectionDialog, v));
            networkConnectionDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoadSubscriptions(final NetworkConnectionDialog networkConnectionDialog, View v) {
        networkConnectionDialog.dismiss();
        loadSubscriptions();
    }

    private void renderSubscriptions() {

        // Rows are appended to the container, not replacing what is there, so this runs once per
        // successful GET.
        for (final UserSubscription sus: subscriptions) {

            View susView = createSubscriptionView(sus);
            subscriptionsContainer.addView(susView);
        }
    }

    private View createSubscriptionView(final UserSubscription sus) {

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated against the container for its layout parameters but attached later by
        // renderSubscriptions.
        View susView = inflater.inflate(R.layout.item_user_subscription, subscriptionsContainer, false);

        TextView tvTitle = susView.findViewById(R.id.tv_item_subscription_title);
        tvTitle.setText(sus.getLabel());

        TextView tvHelp = susView.findViewById(R.id.tv_item_subscription_help);

        if (!StringUtils.isEmpty(sus.getHelp())) {
            tvHelp.setText(sus.getHelp());

        } else {
            tvHelp.setVisibility(View.GONE);
        }

        // Built afresh for each row because the single-choice branch inserts a label at the front
        // of its own list.
        List<String> confirmedEmails = new ArrayList<>();

        for (UserEmail userEmail: userEmails) {

            if (userEmail.isConfirmed() && !userEmail.isBlocked()) {
                confirmedEmails.add(userEmail.getEmail());

            }
        }

        // Multi subscriptions get one checkbox row per confirmed address; single ones get a
        // spinner whose first entry means no address.
        if (sus.isMulti()) {

            LinearLayout llEmails = susView.findViewById(R.id.ll_item_user_subscriptions_emails);

            for (final String email: confirmedEmails) {

                View userEmailView = inflater.inflate(R.layout.item_user_subscription_email, llEmails, false);
                AppCompatCheckBox checkBox = userEmailView.findViewById(R.id.checkbox_item_user_subscription);
                TextView tvEmail = userEmailView.findViewById(R.id.tv_item_user_subscription);

                // The whole row, not just the checkbox, toggles the selection, keeping the box and
                // the subscription's email list in step.
                userEmailView.setOnClickListener(v -> toggleEmailSelection(checkBox, sus, email, v));

                // Addresses already subscribed start checked; unchecked ones are simply absent
                // from the list.
                if (sus.getEmail().contains(email)) {
                    checkBox.setChecked(true);

                }

                tvEmail.setText(email);

                llEmails.addView(userEmailView);
            }

            llEmails.setVisibility(View.VISIBLE);

        } else {

            // Position 0 becomes the no-selection label, shifting real addresses to positions 1
            // and up.
            confirmedEmails.add(0, ResourceUtils.getString(R.string.TR_SIN_SELECCION));

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_subscription,
                    confirmedEmails);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            AppCompatSpinner spinner = susView.findViewById(R.id.sp_subscription_emails);
            spinner.setAdapter(adapter);
            // An empty first stored email maps to the label; otherwise the stored address is
            // looked up. For example with addresses a and b and stored b, the adapter holds label,
            // a, b and the selection lands on position 2.
            spinner.setSelection(adapter.getPosition(StringUtils.isEmpty(sus.getEmail().get(0)) ?
                    ResourceUtils.getString(R.string.TR_SIN_SELECCION)
                    : sus.getEmail().get(0)));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Choosing the label writes an empty string into slot 0, the same value that
                    // maps back to the label when the row is rebuilt; any other choice writes that
                    // address.
                    sus.getEmail().set(0, adapter.getItem(i).equals(ResourceUtils.getString(R.string.TR_SIN_SELECCION)) ?
                            "" : adapter.getItem(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinner.setVisibility(View.VISIBLE);
        }

        return susView;
    }

    private static void toggleEmailSelection(AppCompatCheckBox checkBox, UserSubscription sus, String email, View v) {

        // The checkbox is flipped first, and its new state decides whether the address is added or
        // removed.
        checkBox.setChecked(!checkBox.isChecked());

        if (checkBox.isChecked()) {
            // The contains check keeps an address from being listed twice.
            if (!sus.getEmail().contains(email)) {
                sus.getEmail().add(email);
            }
        } else {
            sus.getEmail().remove(email);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated; only the home arrow enabled in setupToolbar produces selections.
        return true;
    }

    @Override
    public void onCallObtained(String tag, final ServiceResponse serviceResponse) {

        // The handlers touch views and dialogs, so the result is moved onto the UI thread.
        runOnUiThread(()-> handleResponse(tag, serviceResponse));
    }

    private void handleResponse(String tag, ServiceResponse serviceResponse) {

        // Dismissed for every tag, covering the dialog shown by saveSubscriptions.
        dismissProgressDialog();

        if ("USER_SUBSCRIPTIONS".equals(tag)) {

            // Failed or differently typed GET answers are ignored, leaving the container empty.
            if (serviceResponse.isSuccess() && serviceResponse instanceof SubscriptionListResult) {

                subscriptions = ((SubscriptionListResult) serviceResponse).getSubscriptions();
                renderSubscriptions();

            }

        } else if ("USER_SUBSCRIPTIONS_PUT".equals(tag) && serviceResponse.isSuccess() && serviceResponse instanceof SubscriptionListResult) {
            // The returned list replaces the edited one just before the screen closes.
            subscriptions = ((SubscriptionListResult) serviceResponse).getSubscriptions();

            finish();
        }
    }

    @Override
    public void onError(ServiceError error) {
        runOnUiThread(()-> showLoadError(error));
    }

    private void showLoadError(ServiceError error) {

        dismissProgressDialog();

        // The server's message is preferred; a null error or blank message falls back to a generic
        // retrieval-failure text.
        if (error != null && !StringUtils.isEmpty(error.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());

        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));

        }
    }
}
