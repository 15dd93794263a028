/*
 * Builds a form for reporting an ad, with a spinner of reasons, fields for contact email, phone
 * and description, and a legal line with clickable terms links. onCreate reads the ad id, sets up
 * the toolbar, wires the views, and then prefills the contact fields from the logged-in user.
 * Tapping send checks the three text fields in order. Once all are filled, it posts the ad id, the
 * chosen reason value and the contact data as a FLAG_ADS request, with this activity as the
 * listener. Both callbacks move to the UI thread and close the progress dialog, then either show a
 * toast and finish or show an error dialog.
 */
package com.renvarix.encuentra24.ads.report;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.BaseActivity;
import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets a user report an ad. The ad id comes from the launching intent, and the report is sent as a
 * POST whose reply comes back through the CallListener callbacks.
 */
public class ReportAdActivity extends BaseActivity implements CallListener {

    /**
     * Id of the ad being reported, read from the AD_ID extra and sent as a string under adid. The
     * value Long.MIN_VALUE is treated as invalid.
     */
    private long adId;

    /**
     * These fields are assigned in setupViews and read by submitReport and prefillContactFromUser,
     * so neither can run before setupViews.
     */
    private EditText emailField;
    private EditText phoneField;
    private EditText messageField;
    /**
     * Wire value of the chosen reason, set by the spinner listener and sent as type. It stays null
     * until that listener has fired.
     */
    private String selectedReason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_ad);

        // The ad id is read before the views are built, so an invalid id brings up the error
        // dialog before the form is wired.
        readAdId();
        setupToolbar();
        setupViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_REPORTAR_ANUNCIO));
    }

    private void readAdId(){
        if(getIntent().hasExtra("AD_ID")) {
            // Long.MIN_VALUE is the fallback that getLongExtra returns when the extra cannot be
            // read as a long, and the check below catches it.
            adId = getIntent().getLongExtra("AD_ID", Long.MIN_VALUE);
        }

        if(adId == Long.MIN_VALUE){
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        }
    }


    private void setupViews(){
        ((TextView)findViewById(R.id.tv_reason)).setText(ResourceUtils.getString(R.string.TR_RAZON));

        // choices pairs each wire value with its label, and items holds the same labels in the
        // same order for the adapter. The spinner offers these four reasons.
        final ArrayList<AdFieldChoice> choices = new ArrayList<>();
        final ArrayList<String> items = new ArrayList<>();

        choices.add(new AdFieldChoice(ReportReason.WRONG_CATEGORY.getValue(), ResourceUtils.getString(R.string.TR_REASON_WRONG_CATEGORY)));
        items.add(ResourceUtils.getString(R.string.TR_REASON_WRONG_CATEGORY));
        choices.add(new AdFieldChoice(ReportReason.SPAM.getValue(), ResourceUtils.getString(R.string.TR_REASON_SPAM)));
        items.add(ResourceUtils.getString(R.string.TR_REASON_SPAM));
        choices.add(new AdFieldChoice(ReportReason.SOLD_RENT.getValue(), ResourceUtils.getString(R.string.TR_REASON_SOLD_RENT)));
        items.add(ResourceUtils.getString(R.string.TR_REASON_SOLD_RENT));
        choices.add(new AdFieldChoice(ReportReason.OTHER_BAD_CONTENT.getValue(), ResourceUtils.getString(R.string.TR_REASON_OTHER_BAD_CONTENT)));
        items.add(ResourceUtils.getString(R.string.TR_REASON_OTHER_BAD_CONTENT));

        final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner spinner = findViewById(R.id.sp_reason);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label at the chosen position is matched back to its choice by text. If two
                // labels were equal, the last match would win.
                String selectedItem = (String) adapter.getItem(position);

                for(AdFieldChoice adFieldChoice : choices) {
                    if(adFieldChoice.getLabel().equals(selectedItem)) {
                        selectedReason = adFieldChoice.getValue();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        emailField = (EditText)findViewById(R.id.et_contact_email);
        emailField.setHint(ResourceUtils.getString(R.string.TR_EMAIL));

        phoneField = (EditText)findViewById(R.id.et_contact_phone);
        phoneField.setHint(ResourceUtils.getString(R.string.TR_TELEFONO) + " " + ResourceUtils.getString(R.string.TR_OPCIONAL));

        messageField = (EditText)findViewById(R.id.et_contact_message);
        messageField.setHint(ResourceUtils.getString(R.string.TR_DESCRIPCION));

        TextView tvLegal = findViewById(R.id.tv_registry_legal);
        setupTermsLinks(tvLegal);

        Button buttonSend = findViewById(R.id.btn_ad_report_send);
        buttonSend.setText(ResourceUtils.getString(R.string.TR_ENVIAR));
        buttonSend.setOnClickListener((v)-> onSendClicked(v));

        // Prefill runs last because it writes into emailField and phoneField, which are assigned
        // just above.
        prefillContactFromUser();
    }

    private void onSendClicked(View v){
        submitReport();
    }

    private void setupTermsLinks(TextView tvLegal){
        // Each link text is appended first, then spanned from the builder length minus its own
        // length up to the end, so the span covers only that text. For example, a 12-char prefix
        // plus a 9-char label gives a span from 12 to 21.
        SpannableStringBuilder registerAcceptTerms = new SpannableStringBuilder(ResourceUtils.getString(R.string.TR_ACEPTO_LAS) + " ");
        registerAcceptTerms.append(ResourceUtils.getString(R.string.TR_TERMINOS));

        registerAcceptTerms.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View textView) { LaunchUtils.launchAcercaActivity(ReportAdActivity.this, 0); }
                },
                registerAcceptTerms.length() - ResourceUtils.getString(R.string.TR_TERMINOS).length(), registerAcceptTerms.length(), 0);

        // The second link is built the same way, after the joining word, so the first span's range
        // is left as it was.
        registerAcceptTerms.append(" ").append(ResourceUtils.getString(R.string.TR_Y)).append(" ");
        registerAcceptTerms.append(ResourceUtils.getString(R.string.TR_POLITICAS));

        registerAcceptTerms.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View textView) { LaunchUtils.launchAcercaActivity(ReportAdActivity.this, 0); }
                },
                registerAcceptTerms.length() - ResourceUtils.getString(R.string.TR_POLITICAS).length(), registerAcceptTerms.length(), 0);

        // Without LinkMovementMethod, taps would not reach the ClickableSpans.
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());
        tvLegal.setText(registerAcceptTerms, TextView.BufferType.SPANNABLE);
    }

    private void submitReport(){
        // Fields are checked in the order email, phone, description. Only the first empty one gets
        // an error on each tap, and nothing is sent until all three are filled.
        if (StringUtils.isEmpty(emailField.getText().toString())) {
            emailField.setError(ResourceUtils.getString(R.string.TR_ES_OBLIGATORIO_INTORDUCIR_UN_EMAIL));
        } else if (StringUtils.isEmpty(phoneField.getText().toString())) {
            phoneField.setError(ResourceUtils.getString(R.string.TR_ES_OBLIGATORIO_INTORDUCIR_UN_NUMERO_DE_TELEFONO));
        } else if (StringUtils.isEmpty(messageField.getText().toString())) {
            messageField.setError(ResourceUtils.getString(R.string.TR_ES_OBLIGATORIO_INTORDUCIR_UNA_DESCRIPCION));
        } else {
            Map<String, Object> params = new HashMap<>();
            // All values are sent as strings. type can be null if the spinner listener has not yet
            // set a reason.
            params.put("adid", String.valueOf(adId));
            params.put("type", selectedReason);
            params.put("email", emailField.getText().toString());
            params.put("phone", phoneField.getText().toString());
            params.put("descr", messageField.getText().toString());

            ApiRequest apiRequest = new ApiRequest();
            apiRequest.setServiceName("FLAG_ADS");
            apiRequest.setMethod("POST");
            apiRequest.setUrl("https://www.classifieds.example/api.php/v1/ad/flag");
            apiRequest.setParams(params);

            FlagAdResponseParser parser = new FlagAdResponseParser();

            // The progress dialog is shown before the call and closed again in both callbacks.
            showProgressDialog(false);
            // Passing this as the listener routes the reply to onCallObtained or onError.
            launchService(apiRequest, parser, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow closes the form.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here, so the options menu has no items of its own.
        return true;
    }

    private void prefillContactFromUser() {
        // Both the login state and a non-null user are checked before any user field is read.
        if(LoginUtils.getInstance().isLoged() && LoginUtils.getInstance().getCurrentUser() != null) {
            User user = LoginUtils.getInstance().getCurrentUser();

            emailField.setText(user.getEmail());

            // Se usa la segunda parte del teléfono separada por espacios
            String phone = user.getPhone();
            if (phone != null && phone.contains(" ")) {
                // For example, a stored phone of "+507 61234567" splits into two parts and
                // "61234567" goes into the field. A phone with no space leaves the field empty.
                String[] phoneSplitted = phone.split(" ");
                if (phoneSplitted.length >= 2) {
                    phoneField.setText(phoneSplitted[1]);
                }
            }
        }
    }

    //Service callbacks
    @Override
    public void onCallObtained(final String pApiRequestTag, final ServiceResponse pCall) {
        // The work is posted to the UI thread, so the dialogs and toast run there whichever thread
        // delivers the callback.
        runOnUiThread(()-> handleFlagResponse(pApiRequestTag, pCall));
    }

    private void handleFlagResponse(String pApiRequestTag, ServiceResponse pCall){
        // Both hide and dismiss run before any branch, so the progress dialog closes for every
        // reply.
        hideProgressDialog();
        dismissProgressDialog();

        // Replies with any other tag only close the progress dialog.
        if ("FLAG_ADS".equals(pApiRequestTag)){
            if(pCall.isSuccess()) {
                Toast.makeText(this, ResourceUtils.getString(R.string.TR_DENUNCIA_ENVIADA_CORRECTAMENTE), Toast.LENGTH_LONG).show();
                finish();
            } else {
                DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        }
    }

    @Override
    public void onError(final ServiceError pError){
        runOnUiThread(()-> handleError(pError));
    }

    private void handleError(ServiceError pError){
        hideProgressDialog();
        dismissProgressDialog();

        // The error's own message is preferred. A null error or an empty message falls back to the
        // generic text.
        if (pError != null && !StringUtils.isEmpty(pError.getMessage())){
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), pError.getMessage());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }
}
