/*
 * Contact form that checks name, email and message, posts them with optional user id and phone,
 * and shows help content in a WebView below. setupForm wires the fields and starts the content box
 * load. A submit validates the fields, checks connectivity and sends the post, or offers a retry
 * dialog. Both the post result and the content box result reach onCallObtained and go through
 * handleServiceResponse on the UI thread, sorted by response type. Errors from the post go to
 * onError. The content box listener drops its errors.
 */
package com.renvarix.encuentra24.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.contact.ContactPostParser;
import com.renvarix.encuentra24.api.contact.ContactPostRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class ContactActivity extends DeepLinkActivity implements CallListener {


    /**
     * Hidden until a successful content box response is loaded into it; a failed or missing box
     * leaves it hidden.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_contact);
        // Setup toolbar
        setupToolbar();
        // Initilize views
        setupForm();
    }

    private void setupToolbar() {
        // Setup toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_CONTACT));
    }

    private void setupForm(){
        // Set name
        final EditText name = (EditText) findViewById(R.id.et_contact_name);
        name.setHint(ResourceUtils.getString(R.string.TR_NOMBRE));
        // Set email
        final EditText email = (EditText) findViewById(R.id.et_contact_email);
        email.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
        // Set user id
        final EditText userId = (EditText) findViewById(R.id.et_contact_userid);
        // The optional label matches submitForm, which never checks user id or phone and sends
        // them even when empty.
        userId.setHint(ResourceUtils.getString(R.string.TR_ID_USUARIO) + " " + ResourceUtils.getString(R.string.TR_OPCIONAL));
        // Set phone
        final EditText phone = (EditText) findViewById(R.id.et_contact_phone);
        phone.setHint(ResourceUtils.getString(R.string.TR_TELEFONO) + " " + ResourceUtils.getString(R.string.TR_OPCIONAL));
        // Message
        final EditText message = (EditText) findViewById(R.id.et_contact_message);
        message.setHint(ResourceUtils.getString(R.string.TR_MENSAJE));
        // Terms link
        final TextView terms = (TextView) findViewById(R.id.tv_registry_legal);
        setupTermsText(terms);
        // Send message button
        final Button contact = (Button) findViewById(R.id.btn_contact_send_msg);
        contact.setText(ResourceUtils.getString(R.string.TR_CONTACTAR));
        // The lambda keeps the field views and reads their text only when the button is tapped, so
        // the latest input is sent.
        contact.setOnClickListener(v -> submitForm(name,email,userId,phone,message,v));

        // Get WebView
        this.webView = (WebView) findViewById(R.id.contact_webview);
        this.webView.setVisibility(View.GONE);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // Sets UTF-8 as the default encoding for content loaded into the WebView.
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        loadContentBox();
    }

    private void submitForm(EditText name, EditText email, EditText userId, EditText phone, EditText message, View v) {
        final String nameStr = name.getText().toString();
        final String emailStr = email.getText().toString();
        final String userIdStr = userId.getText().toString();
        final String phoneStr = phone.getText().toString();
        final String messageStr = message.getText().toString();

        // Only the first empty field, in the order name, email, message, gets an error; with both
        // name and message empty, only name is flagged until it is filled.
        if(nameStr.isEmpty() || emailStr.isEmpty() || messageStr.isEmpty()) {
            if (nameStr.isEmpty()) {
                // Alert error
                name.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUR_UN_NOMBRE_DE_USUARIO));
            } else if (emailStr.isEmpty()) {
                // Alert error
                email.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            } else {
                // Alert error
                message.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_MENSAJE));
            }
        }else {
            // A filled but malformed email gets the same error text as an empty one, and nothing
            // is sent.
            if(StringUtils.isValidEmail(emailStr)){
                sendContactMessage(nameStr, emailStr, userIdStr, phoneStr,  messageStr);
            }else{
                email.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupTermsText(TextView terms){
        // The trailing space here and the spaces around the conjunction keep the linked words
        // apart from the plain text.
        String terminos = ResourceUtils.getString(R.string.TR_ACEPTO_LAS) + " ";
        String y = " " + ResourceUtils.getString(R.string.TR_Y) + " ";

        SpannableStringBuilder s = new SpannableStringBuilder(terminos);
        s.append(ResourceUtils.getString(R.string.TR_TERMINOS));
        // The span covers just the text appended last: with a prefix of 11 characters and a link
        // word of 7, s.length() is 18 and the span runs from 11 to 18.
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Open legal info
                LaunchUtils.launchAcercaActivity(ContactActivity.this, 0);
            }
        }, s.length() - ResourceUtils.getString(R.string.TR_TERMINOS).length(), s.length(), 0);

        // The second link is worked out the same way after appending the conjunction, and it opens
        // the same legal info screen (mode 0) as the first.
        s.append(y).append(ResourceUtils.getString(R.string.TR_POLITICAS));
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Open legal info
                LaunchUtils.launchAcercaActivity(ContactActivity.this, 0);
            }
        }, s.length() - ResourceUtils.getString(R.string.TR_POLITICAS).length(), s.length(), 0);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // the links would do nothing.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(s, TextView.BufferType.SPANNABLE);
    }


    private void sendContactMessage(final String name, final String email, final String userId, final String phone, final String message) {
        // Connectivity is checked before any dialog or request, so offline taps never start a
        // call.
        if(NetworkUtils.isNetworkAvailable(this)) {
            // Start load dialog
            showGifProgressDialog(false);
            // Send request to server
            CachedCallService service = new CachedCallService<>(new ContactPostParser());
            // The response type is expected to be SERVICE_POST_CONTACT, which
            // handleServiceResponse uses to dismiss the dialog and either finish or show the
            // server's message.
            service.executeAsync(new ContactPostRequest(name, email, userId, phone, message, false), this);
        } else {
            // Dismiss progress dialog
            dismissProgressDialog();
            // Show connection error message
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO)
            );
            // The retry keeps the values read at submit time, so edits made while the dialog is
            // open are not sent.
            dialog.setOnClickListener(v -> retrySendContact(dialog, name, email, userId, phone, message, v));
            // Once instance state is saved, FragmentManager throws if a dialog fragment is shown,
            // so the dialog is skipped then.
            if(!savedInstanceStateDone) {
                dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
            }
        }
    }

    /**
     * Calls sendContactMessage again, which shows a new dialog if the network is still down, so
     * the user can retry as often as needed.
     */
    private void retrySendContact(NetworkConnectionDialog dialog, String name, String email, String userId, String phone, String message, View v) {
        // Dismiss dialog
        dialog.dismiss();
        // Retry
        sendContactMessage(name, email, userId, phone, message);
    }


    // ---------------------------------------BOX CONTENT -------------------------------------------
    private void loadContentBox(){
        // Load content box, cached for one day
        CachedCallService cachedService = new CachedCallService<>(new ContentBoxParser());
        // With a 24-hour max age, reopening the form within a day can reuse the cached box.
        cachedService.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        // Uses the same help box key as AcercaActivity mode 2, cached for one day.
        cachedService.executeAsync(new ContentBoxRequest("content_ayuda_app"), new CallListener() {
            @Override
            public void onCallObtained(String type, ServiceResponse entity) {
                // Forwarding to the activity's own handler puts the box result through the same
                // UI-thread path as the contact post.
                ContactActivity.this.onCallObtained(type, entity);
            }

            @Override
            public void onError(ServiceError error) {
                // The help content is optional, so a failure leaves the WebView hidden.
            }
        });
    }

    @Override
    public void onCallObtained(final String type, final ServiceResponse entity) {
        runOnUiThread(()-> handleServiceResponse(type, entity));
    }


    /**
     * The type string decides the branch: the contact post and the content box share this handler,
     * and any other type is ignored.
     */
    private void handleServiceResponse(String type, ServiceResponse entity) {
        if("SERVICE_POST_CONTACT".equals(type)){
            // The dialog is dismissed only for the contact post response.
            dismissProgressDialog();
            // On success the activity closes after the toast; on failure it stays open with the
            // server's error text so the user can edit and resend.
            if(entity.isSuccess()){
                Toast.makeText(this,ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO), Toast.LENGTH_LONG).show();
                finish();
            }else{
                DialogUtils.showErrorDialog(this, null, entity.getErrorMessage());
            }
        }else if ("CONTENT_BOX".equals(type)) {
            if (entity.isSuccess() && entity instanceof ContentBoxResponse) {
                webView.setVisibility(View.VISIBLE);
                try {
                    // The HTML is loaded with an empty base URL and the mime type declares UTF-8,
                    // so the encoding argument is left null.
                    webView.loadDataWithBaseURL("", ((ContentBoxResponse) entity).getContent(), "text/html; charset=utf-8", null, null);
                } catch (Exception e) {
                    // If loading throws, the WebView is hidden again and the form stays usable.
                    webView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(ServiceError error) {
        // Errors from the contact post end in a dialog that finishes the
        // activity.
        runOnUiThread(()->showError(error));
    }

    /**
     * Falls back to a generic message when the error is null or carries no text; either way the
     * dialog finishes the activity.
     */
    private void showError(ServiceError error) {
        dismissProgressDialog();

        if(error != null && !StringUtils.isEmpty(error.getMessage())){
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
        }else{
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
