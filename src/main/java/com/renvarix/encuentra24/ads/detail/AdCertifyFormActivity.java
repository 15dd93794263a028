/*
 * Screen that fetches the fields of a certification form for one ad and lets the user fill in and
 * send them, as a car inspection when canInspectCar is set and as a real-estate valuation
 * otherwise. onCreate reads the intent extras, builds the toolbar and send button, then initViews
 * starts an asynchronous fetch. Results come back through onCallObtained, which routes them by
 * service tag onto the UI thread. A fetch builds one EditText per required field into
 * contentLayout and into editTexts. Sending checks those same views for blanks and posts them. Any
 * service error shows a dialog that closes the screen.
 */
package com.renvarix.encuentra24.ads.detail;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.ad.inspection.InspectionRequest;
import com.renvarix.encuentra24.net.ad.inspection.InspectionResponse;
import com.renvarix.encuentra24.net.ad.inspection.InspectionParser;
import com.renvarix.encuentra24.net.ad.inspection.InspectionSubmitRequest;
import com.renvarix.encuentra24.net.ad.inspection.InspectionSubmitParser;
import com.renvarix.encuentra24.net.ad.valuation.ValuationRequest;
import com.renvarix.encuentra24.net.ad.valuation.ValuationResponse;
import com.renvarix.encuentra24.net.ad.valuation.ValuationParser;
import com.renvarix.encuentra24.net.ad.valuation.ValuationSubmitRequest;
import com.renvarix.encuentra24.net.ad.valuation.ValuationSubmitParser;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.CertificationForm;
import com.renvarix.encuentra24.model.InspectValuateField;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdCertifyFormActivity extends DeepLinkActivity implements CallListener{

    /**
     * Sent with both the fetch and the submit requests, together with certificationType.
     */
    private long adId;
    private String certificationName;
    private String certificationType;
    /**
     * Chooses car inspection (true) or real-estate valuation (false) for the title, the service
     * pair called and whether a price is shown.
     */
    private boolean canInspectCar;
    /**
     * Supplies the HTML texts for the info block and the terms dialog; initViews reads it
     * unchecked.
     */
    private CertificationForm certificationForm;

    private LinearLayout contentLayout;
    private Button sendButton;
    /**
     * Fields from the latest inspection or valuation response; only the required ones get views.
     */
    private ArrayList<InspectValuateField> inspectFields;

    /**
     * The inputs currently on screen, in render order; the submit requests receive this list.
     */
    private List<EditText> editTexts;
    private LayoutInflater inflater;
    /**
     * Picks which content text of certificationForm fills the info block.
     */
    private boolean isAccount;


    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.activity_ad_certify_form);

        // Extras must be read first, because the toolbar title and initViews both depend on
        // canInspectCar, certificationForm and isAccount.
        readIntentExtras();
        setupToolbar();


        // The button is created before initViews starts the fetch, since the error and validation
        // paths enable or disable it.
        setupSendButton();
        initViews();

    }

    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if(extras != null){
            // When there are no extras at all, every field keeps its Java default: 0, false or
            // null.
            this.adId = extras.getLong("EXTRA_KEY_INTENT_CONTACT_AD_ID");
            this.certificationName = extras.getString("EXTRA_KEY_INTENT_CERTIFICATION_NAME");
            this.certificationType = extras.getString("EXTRA_KEY_INTENT_CERTIFICATION_TYPE");
            this.canInspectCar = extras.getBoolean("EXTRA_KEY_INTENT_IS_CANINSPECTCAR");
            this.certificationForm = extras.getParcelable("EXTRA_KEY_INTENT_CERTIFICATION");
            this.isAccount = extras.getBoolean("EXTRA_KEY_INTENT_IS_ACCOUNT");
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Inspection titles embed certificationName through a format string; valuation uses one
        // fixed title.
        if(this.canInspectCar) {

            getSupportActionBar().setTitle(String.format(ResourceUtils.getString(R.string.TR_DIAGNOSTICO_CON_X), this.certificationName));
        }else{

            getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_AVALUE_SU_PROPIEDAD));
        }
    }

    private void initViews() {

        inflater = LayoutInflater.from(this);
        editTexts = new ArrayList<>();
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        TextView tvMoreInfo = (TextView) findViewById(R.id.tv_more_info);
        // For accounts, the certify text is used as a format string with adId as its only
        // argument; otherwise the diagnose text is shown as is.
        tvMoreInfo.setText(GenericUtils.fromHtml(this.isAccount? String.format(certificationForm.getContent_Certify(), this.adId):certificationForm.getContent_Diagnose()));

        TextView tvTerminos = (TextView) findViewById(R.id.tv_terminos);
        // With no terms text the link is hidden. The click listener is still attached, but a GONE
        // view receives no taps.
        if(certificationForm.getContent_Terminos().isEmpty()){

            tvTerminos.setVisibility(View.GONE);
        }else{

            tvTerminos.setText(ResourceUtils.getString( R.string.TR_TERMINOS_CONDICIONES));
        }
        tvTerminos.setOnClickListener(this::showTermsDialog);
        this.loadFormData();
    }

    private void showTermsDialog(View view){
        new MaterialDialog.Builder(this)
                .title(ResourceUtils.getString(R.string.TR_TERMINOS_CONDICIONES))
                .content(GenericUtils.fromHtml(certificationForm.getContent_Terminos()))
                .show();

    }

    private void setupSendButton() {

        this.sendButton = (Button) findViewById(R.id.btn_send_info);
        this.sendButton.setText(ResourceUtils.getString(R.string.TR_PIDA_SU_CITA_AHORA));
        this.sendButton.setOnClickListener(this::onSendClicked);

    }

    /**
     * validateFields returns true when something is blank, so the request is only sent when every
     * field has text. Disabling the button blocks repeated taps while the request is pending; the
     * result or error handler enables it again.
     */
    private void onSendClicked(View view){
        if(!this.validateFields()){

            this.sendButton.setEnabled(false);
            this.submitForm();
        }
    }

    private boolean validateFields() {

        boolean hasEmptyFields = false;
        // The loop does not stop at the first blank, so every empty field gets its own error
        // marker. An empty list returns false and lets the form be sent.
        for(EditText editText:editTexts){

            if(editText.getText().toString().isEmpty()){
                editText.setError(ResourceUtils.getString(R.string.TR_RELLENE_TODOS_CAMPOS));
                this.sendButton.setEnabled(true);
                hasEmptyFields = true;
            }
        }
        return hasEmptyFields;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows only the home-as-up close
        // action.
        return true;
    }

    private void loadFormData() {
        //Check if there's connection
        if (NetworkUtils.isNetworkAvailable(this)) {

            showProgressDialog(false);
            // Both branches use the same CachedCallService pattern; only the request and parser
            // types differ. The reply tag chooses the handler in onCallObtained.
            if(this.canInspectCar) {
                InspectionRequest inspectionRequest = new InspectionRequest(this.adId, this.certificationType);
                InspectionParser inspectionParser = new InspectionParser();
                new CachedCallService<>(inspectionParser).executeAsync(inspectionRequest, this);
            }else{
                ValuationRequest valuationRequest = new ValuationRequest(this.adId, this.certificationType);
                ValuationParser valuationParser = new ValuationParser();
                new CachedCallService<>(valuationParser).executeAsync(valuationRequest, this);
            }

        } else {

            NetworkConnectionDialog myDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Retry dismisses the dialog and calls loadFormData again, which re-checks the
            // network. While offline, the user can keep retrying indefinitely.
            myDialog.setOnClickListener(view -> AdCertifyFormActivity.this.retryLoad(myDialog, view));
            myDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoad(NetworkConnectionDialog myDialog, View view) {

        myDialog.dismiss();
        this.loadFormData();
    }

    private void submitForm() {

        //Check if there's connection
        if (NetworkUtils.isNetworkAvailable(this)) {

            showProgressDialog(false);
            if(this.canInspectCar) {
                // The live EditText list and certificationType go with adId, so the values sent
                // are whatever the inputs hold when submitForm runs.
                InspectionSubmitRequest submitRequest = new InspectionSubmitRequest(this.adId, editTexts, this.certificationType);
                InspectionSubmitParser submitParser = new InspectionSubmitParser();
                new CachedCallService<>(submitParser).executeAsync(submitRequest, this);
            }else{

                ValuationSubmitRequest submitRequest = new ValuationSubmitRequest(this.adId, editTexts, this.certificationType);
                ValuationSubmitParser submitParser = new ValuationSubmitParser();
                new CachedCallService<>(submitParser).executeAsync(submitRequest, this);

            }

        } else {

            NetworkConnectionDialog myDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Mirrors loadFormData's offline handling, but retry calls submitForm again instead.
            myDialog.setOnClickListener(view -> AdCertifyFormActivity.this.retrySubmit(myDialog, view));
            myDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");

        }

    }

    private void retrySubmit(NetworkConnectionDialog myDialog, View view) {

        myDialog.dismiss();
        this.submitForm();

    }

    private void renderRequiredFields() {
        // Clearing first keeps editTexts matched to the fields of the latest response. Fields that
        // are not required get no view, so they are never checked or sent.
        editTexts.clear();
        for(InspectValuateField field:this.inspectFields){

            if(field.isRequired()){
                addFieldView(field);
            }
        }
    }
    private void addFieldView(InspectValuateField inspectValuateField) {
        //Add text items
        ViewGroup base = (ViewGroup) inflater.inflate(
                R.layout.layout_ad_add_contact_edit_text, contentLayout, false);
        base.setMinimumHeight(DimenUtils.dpToPx(this, 65));
        ImageView iconView = (ImageView) base.findViewById(R.id.iv_label_icon);
        // The field key picks the icon and can override the server type: phone and phone2 become
        // numeric (0), email becomes email (5), and any other key hides the icon but keeps its
        // space.
        if("name".equals(inspectValuateField.getField())) {
            iconView.setImageResource(R.drawable.ic_contact_person);
        }else if("phone".equals(inspectValuateField.getField()) || "phone2".equals(inspectValuateField.getField())){
            iconView.setImageResource(R.drawable.ic_contact_phone);
            inspectValuateField.setType(0);
        }else if("email".equals(inspectValuateField.getField())){
            iconView.setImageResource(R.drawable.ic_contact_email);
            inspectValuateField.setType(5);
        }else{
            iconView.setVisibility(View.INVISIBLE);
        }
        EditText tv = ((EditText)base.findViewById(R.id.ad_add_contact_item_text));
        // Each EditText carries its field key as its tag and starts with the server-supplied
        // value.
        tv.setTag(inspectValuateField.getField());
        tv.setHint(inspectValuateField.getLabel());
        tv.setText(inspectValuateField.getValue());
        // Field types: 0 numeric, 1 text, 5 email
        switch (inspectValuateField.getType()){
            case 0:
                tv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 1:
                tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 5:
                tv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                break;
        }
        contentLayout.addView(base);
        editTexts.add(tv);
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {

        // Callbacks may not arrive on the main thread, so each handler is posted with
        // runOnUiThread. Tags that match none of these branches are ignored.
        if("SERVICE_GET_AD_CAR_INSPECTION".equals(tag)){

            runOnUiThread(() -> this.handleInspectionResult(response));
        }else if("SERVICE_GET_AD_REAL_ESTATE_VALUATION".equals(tag)){

            runOnUiThread(() -> this.handleValuationResult(response));
        }else if("SERVICE_POST_AD_CAR_INSPECTION".equals(tag) || "SERVICE_POST_AD_REAL_ESTATE_VALUATION".equals(tag)){

            runOnUiThread(() -> this.handleSubmitResult(response));
        }
    }

    private void handleInspectionResult(ServiceResponse response){

        dismissProgressDialog();
        // A success with an unexpected response class is treated as an error. The error dialog is
        // skipped while the activity is already finishing, so it never opens on a closing window.
        if(response.isSuccess() && response instanceof InspectionResponse){

            this.inspectFields = ((InspectionResponse)response).getFields();
            renderRequiredFields();
        }else{
            if(!isFinishing()) {
                DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), response.getErrorMessage());
            }
        }
    }
    private void handleValuationResult(ServiceResponse response){

        dismissProgressDialog();
        if(response.isSuccess() && response instanceof ValuationResponse){

            ValuationResponse valuationResponse = (ValuationResponse)response;
            this.inspectFields = valuationResponse.getFields();
            renderRequiredFields();
            TextView valuationPrice = (TextView) findViewById(R.id.tv_valuation_price);
            // Always true in practice, because valuation is only fetched when canInspectCar is
            // false.
            if(!this.canInspectCar){
                valuationPrice.setVisibility(View.VISIBLE);
                // Locale.ROOT forces a dot decimal separator with two places and no grouping; for
                // example 1234.5 becomes "$1234.50".
                valuationPrice.setText(String.format("$%s", String.format(Locale.ROOT,"%.2f",valuationResponse.getPrice())));
            }
        }else{
            if(!isFinishing()) {
                DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), response.getErrorMessage());
            }
        }
    }
    private void handleSubmitResult(ServiceResponse response) {

        dismissProgressDialog();
        if(response.isSuccess()){
            // The application context is used so the toast stays visible after finish() closes
            // this screen.
            Toast.makeText(Encuentra24Application.getAppContext(), ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO), Toast.LENGTH_LONG).show();
            finish();
        }else{
            if(!isFinishing()) {

                // Unlike the fetch errors, a failed submit keeps the screen open and enables the
                // button so the user can try again.
                DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), response.getErrorMessage());
                this.sendButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onError(ServiceError error) {
        // Network errors are moved to the UI thread before they touch views or dialogs.
        runOnUiThread(() -> this.handleError(error));
    }

    private void handleError(ServiceError error){
        dismissProgressDialog();
        this.sendButton.setEnabled(true);
        // A null error or an empty message falls back to the generic text. In both cases the
        // dialog is the kind that finishes the activity.
        if(error == null || StringUtils.isEmpty(error.getMessage())){
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }else {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),error.getMessage());
        }
    }
}
