/*
 * Shows a feedback form in a dialog, checks the entered name, email and message, and posts them to
 * the contact service. show3 builds the dialog, sets the hints, prefills fields from the logged-in
 * user and wires the send button to validateAndSend, which passes valid input to sendMessage. The
 * dialog is kept in a field so the asynchronous response callback can close it. When the device is
 * offline, a retry dialog calls sendMessage again with the same values. A successful send also
 * turns off the app-rating prompt preference.
 */
package com.renvarix.encuentra24.views;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.contact.ContactPostParser;
import com.renvarix.encuentra24.api.contact.ContactPostRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

public class ContactDialog {

    // attrs
    private final Activity activity;
    /**
     * Set by show3 and dismissed from the response callback in sendMessage, so show3 must run
     * before any send can succeed.
     */
    private MaterialDialog dialog;

    public ContactDialog(Activity activity) {
        this.activity = activity;
    }

    public void show3() {

        // The dialog is shown first because the custom view is read back from the built dialog. If
        // getCustomView returns null, nothing below runs and the form stays empty with no send
        // handler.
        dialog = new MaterialDialog.Builder(this.activity)
                .customView(R.layout.dialog_rate_form, false)
                .show();

        View dialogView = dialog.getCustomView();
        if (dialogView != null) {

            TextView title = dialogView.findViewById(R.id.tv_contact_title);
            title.setText(ResourceUtils.getString(R.string.TR_AYUDENOS_MEJORAR_OPINION));

            EditText etName = dialogView.findViewById(R.id.et_contact_name);
            etName.setHint(ResourceUtils.getString(R.string.TR_NOMBRE));

            EditText etEmail = dialogView.findViewById(R.id.et_contact_email);
            etEmail.setHint(ResourceUtils.getString(R.string.TR_EMAIL));

            EditText etPhone = dialogView.findViewById(R.id.et_contact_phone);
            // The phone hint joins two strings with a space to mark the field as optional.
            // validateAndSend never requires a phone value.
            etPhone.setHint(ResourceUtils.getString(R.string.TR_TELEFONO) + " " + ResourceUtils.getString(R.string.TR_OPCIONAL));

            EditText etMessage = dialogView.findViewById(R.id.et_contact_message);
            etMessage.setHint(ResourceUtils.getString(R.string.TR_MENSAJE));

            TextView legal = dialogView.findViewById(R.id.tv_registry_legal);
            setupLegalText(legal);

            LinearLayout btnSend = dialogView.findViewById(R.id.btn_ad_detail_contact_send_message);
            TextView tvSend = dialogView.findViewById(R.id.btn_ad_detail_contact_send_message_text);
            tvSend.setText(ResourceUtils.getString(R.string.TR_ENVIAR));

            btnSend.setOnClickListener(v -> {
                validateAndSend(etName, etEmail, etPhone, etMessage, v);
            });

            // Prefill happens only when a user is logged in. Email and phone go through
            // nullToEmpty, while the full name is set exactly as returned.
            User user = LoginUtils.getInstance().getCurrentUser();
            if (user != null) {
                etEmail.setText(StringUtils.nullToEmpty(user.getEmail()));
                etName.setText(user.getFullName());
                etPhone.setText(StringUtils.nullToEmpty(user.getPhone()));
            }
        }

    }


    /**
     * Reports one error at a time, in the order name, email, message. For example, with name
     * "Ana", an empty email and an empty message, only the email field gets an error. Text is not
     * trimmed, so a single space counts as filled. The email format is checked only once all three
     * fields are filled, and sendMessage runs only if that check passes.
     */
    private void validateAndSend(EditText etName, EditText etEmail, EditText etPhone, EditText etMessage, View v) {

        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String phone = etPhone.getText().toString();
        String message = etMessage.getText().toString();

        if (name.isEmpty() || email.isEmpty() || message.isEmpty()) {

            if (name.isEmpty()) {
                etName.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_TU_NOMBRE_Y_APELLIDOS));
            } else if (email.isEmpty()) {
                etEmail.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            } else {
                etMessage.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_MENSAJE));
            }

        } else {
            if (StringUtils.isValidEmail(email)) {
                sendMessage(name, email, phone, message);
            } else {
                etEmail.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            }
        }
    }

    private void setupLegalText(TextView legal) {

        // Each span covers the word just appended: its start is the current length minus that
        // word's length. A 13-character prefix followed by a 5-character terms word gives a span
        // from 13 to 18.
        SpannableStringBuilder myTextBuilder = new SpannableStringBuilder(ResourceUtils.getString(R.string.TR_ACEPTO_LAS) + " ");
        myTextBuilder.append(ResourceUtils.getString(R.string.TR_TERMINOS));
        myTextBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LaunchUtils.launchAcercaActivity(activity, 0);
            }
        }, myTextBuilder.length() - ResourceUtils.getString(R.string.TR_TERMINOS).length(), myTextBuilder.length(), 0);

        // The separator is appended after the first span is set, so it stays outside the clickable
        // range.
        myTextBuilder.append(" ").append(ResourceUtils.getString(R.string.TR_Y)).append(" ");

        myTextBuilder.append(ResourceUtils.getString(R.string.TR_POLITICAS));
        // Both links open the same activity with argument 0.
        myTextBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LaunchUtils.launchAcercaActivity(activity, 0);
            }

        }, myTextBuilder.length() - ResourceUtils.getString(R.string.TR_POLITICAS).length(), myTextBuilder.length(), 0);

        // Without LinkMovementMethod, taps on the text are not delivered to the ClickableSpan
        // handlers.
        legal.setMovementMethod(LinkMovementMethod.getInstance());

        legal.setText(myTextBuilder, TextView.BufferType.SPANNABLE);

    }

    /**
     * Connectivity is checked on every call, retries included, so a retry made while still offline
     * opens another connection dialog.
     */
    private void sendMessage(String name, String email, String phone, String message) {
        if(NetworkUtils.isNetworkAvailable(activity)){

            ContactPostRequest request = new ContactPostRequest(name, email, "", phone, message, true);
            ContactPostParser expParser = new ContactPostParser();
            CachedCallService expService = new CachedCallService<>(expParser);

            // The form is dismissed once a response arrives. If onError is called instead, the
            // form stays open and an error dialog is shown, so the user can send again.
            expService.executeAsync(request, new CallListener() {
                @Override
                public void onCallObtained(String barId, ServiceResponse response) {
                    // The dialog and any toast are touched only on the UI thread. The form closes
                    // on any response, successful or not.
                    activity.runOnUiThread(() -> {
                        dialog.dismiss();
                        handleResponse(response);
                    });
                }

                @Override
                public void onError(ServiceError error) {
                    // The same connectivity message is shown for every ServiceError, and the form
                    // stays open.
                    activity.runOnUiThread(() -> DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO)));
                }

                private void handleResponse(ServiceResponse response) {
                    if (response.isSuccess()) {
                        Toast.makeText(activity, ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO), Toast.LENGTH_LONG).show();
                        // Turning this preference off stops rateAppBanner in EmbeddedBanners from
                        // offering the rating banner again.
                        AppPreferences.getInstance().setRateAppShowDialog(false);
                    } else {
                        // By this point the form is already closed, so the server's error message
                        // appears over the page and the typed text is lost.
                        DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), response.getErrorMessage());
                    }
                }
            });
        }else{

            // The cast requires the activity to be a FragmentActivity; any other Activity throws
            // ClassCastException here.
            NetworkConnectionDialog connectionDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            connectionDialog.setOnClickListener(view -> retrySend(connectionDialog, name, email, phone, message, view));
            connectionDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "INTERNET_NO_CONNECTION");

        }

    }

    /**
     * The connection dialog is dismissed before resending so that a repeated offline result does
     * not stack a second one on top.
     */
    private void retrySend(NetworkConnectionDialog connectionDialog, String name, String email, String phone, String message, View view) {
        connectionDialog.dismiss();
        sendMessage(name, email, phone, message);
    }
}
