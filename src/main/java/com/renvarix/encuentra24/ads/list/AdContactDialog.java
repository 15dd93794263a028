/*
 * Builds and drives a contact form dialog for an ad. showDialog inflates the form, prefills the
 * message from the ad id and title, prefills the contact fields from the logged-in user, and wires
 * the send button. Pressing send validates the fields in a fixed order. Ordinary ads are then
 * posted asynchronously through CachedCallService, while ads of fieldset type "job" need an
 * attached file and hand everything to another activity instead. The attachment flow needs calls
 * from the host: the attach row calls onAttachRequested, onStoragePermissionGranted opens a
 * picker, and the picker's result Intent must be handed to onDocumentResult, which checks size and
 * type before keeping attachFileUri.
 */
package com.renvarix.encuentra24.ads.list;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.NetworkOnMainThreadException;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.adcontactjob.AdContactJobParser;
import com.renvarix.encuentra24.adcontactjob.PostAdContactJobRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.io.File;

public class AdContactDialog {

    /**
     * Lets the form ask the host to start choosing a CV file; only the attach row of job ads
     * triggers it.
     */
    public interface AttachListener {
        /**
         * Called when the CV file should be attached to the contact request
         */
        void onAttachRequested();
    }

    private final Activity activity;
    private final AttachListener listener;
    private final String source;
    private final Ad ad;

    /**
     * Set by showDialog and null until then, which is why onMessageSent checks it.
     */
    private MaterialDialog dialog;

    private EditText nameField;
    private EditText useremailField;
    private EditText userphoneField;
    private EditText messageField;
    private LinearLayout attachFileBackgroundLinearLayout;
    private TextView attachFileTextView;
    /**
     * The chosen attachment, where null means none. Set by onDocumentResult and cleared by
     * resetAttachment or when a pick is rejected; it is required before a job ad can be sent.
     */
    private Uri attachFileUri;
    private ImageButton attachFileRemoveImageButton;
    private LinearLayout sendMessageLinearLayout;

    /**
     * Kept so the send button can be re-enabled after onSendClicked detaches it.
     */
    private View.OnClickListener sendButtonOnClickListener;

    public AdContactDialog(Activity activity, Ad ad, String source) {
        this.activity = activity;
        // The activity must implement AttachListener, otherwise this cast throws
        // ClassCastException at construction.
        this.listener = (AttachListener) activity;
        this.ad = ad;
        this.source = source;
    }

    public void showDialog() {
        // The dialog is shown first because the child views are looked up afterwards from
        // dialog.getCustomView().
        dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_contact_email, false)
                .show();

        View rootView = dialog.getCustomView();
        // If the custom view is missing, none of the fields or listeners are set up, so the send
        // button never acts.
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.tv_ad_detail_title_contact_agent)).setText(
                    ResourceUtils.getString(R.string.TR_CONTACTAR_ANUNCIANTE));

            LinearLayout attachFileLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_attach_file);
            attachFileBackgroundLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_attach_file_background);

            attachFileTextView = (TextView) rootView.findViewById(R.id.tv_attach_file);
            attachFileTextView.setText(ResourceUtils.getString(R.string.TR_ADJUNTE_SU_HOJA_DE_VIDA));
            attachFileRemoveImageButton = (ImageButton) rootView.findViewById(R.id.ibtn_attach_file_remove);
            attachFileRemoveImageButton.setOnClickListener(this::resetAttachment);
            nameField = (EditText) rootView.findViewById(R.id.edittext_ad_detail_contact_name_lastname);
            useremailField = (EditText) rootView.findViewById(R.id.edittext_ad_detail_contact_email);
            userphoneField = (EditText) rootView.findViewById(R.id.edittext_ad_detail_contact_phone);
            messageField = (EditText) rootView.findViewById(R.id.edittext_ad_detail_contact_message);


            sendMessageLinearLayout = (LinearLayout) rootView.findViewById(R.id.btn_ad_detail_contact_send_message);
            TextView sendMessageTextView = (TextView) rootView.findViewById(R.id.btn_ad_detail_contact_send_message_text);
            sendMessageTextView.setText(ResourceUtils.getString(R.string.TR_CONTACTAR));
            nameField.setHint(ResourceUtils.getString(R.string.TR_NOMBRE_Y_APELLIDOS));
            useremailField.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
            userphoneField.setHint(ResourceUtils.getString(R.string.TR_TELEFONO));
            messageField.setHint(ResourceUtils.getString(R.string.TR_MENSAJE));

            // Use HTML text with translation to fill the message.
            String title = StringUtils.nullToEmpty(ad.getFieldsetString("f_title"));
            // The translated placeholder is filled by String.format with the ad id and the trimmed
            // title, then parsed as HTML, so the pattern must take those two arguments in that
            // order. A missing title becomes an empty string.
            messageField.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.TR_ME_INTERESA_EL_ANUNCIO_PLACEHOLDER), ad.getId(), title.trim())));



            // Only job ads show the attach row and relabel the button. getFieldsetType() must not
            // return null here or in onSendClicked.
            if (ad.getFieldsetType().equals("job")) {
                attachFileLinearLayout.setOnClickListener(this::onAttachClicked);
                attachFileLinearLayout.setVisibility(View.VISIBLE);
                sendMessageTextView.setText(ResourceUtils.getString(R.string.TR_ENVIAR_CV));
            }

            // Contact details come from the logged-in user; with no user the fields stay empty.
            User user = LoginUtils.getInstance().getCurrentUser();
            if (user != null) {
                useremailField.setText(StringUtils.nullToEmpty(user.getEmail()));
                nameField.setText(user.getFullName());
                userphoneField.setText(StringUtils.nullToEmpty(user.getPhone()));
            }

            // The lambda captures the local attach row so that the job branch of onSendClicked can
            // trigger it again from the reminder dialog.
            sendButtonOnClickListener = view -> onSendClicked(attachFileLinearLayout, view);
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        }
    }

    /**
     * Returns the attach row to its empty look and clears the URI, so a later send of a job ad is
     * blocked until a new file is picked.
     */
    private void resetAttachment(View v) {
        attachFileUri = null;
        attachFileRemoveImageButton.setVisibility(View.GONE);
        attachFileBackgroundLinearLayout.setBackgroundResource(R.drawable.background_attach_file);
        attachFileTextView.setText(ResourceUtils.getString(R.string.TR_ADJUNTE_SU_HOJA_DE_VIDA));
    }

    private void onAttachClicked(View view) {
        if (listener != null) {
            listener.onAttachRequested();
        }
    }

    /**
     * Detaches its own listener first so that repeated taps do nothing while a send is handled.
     * Checks run in order and stop at the first failure; for example, an empty name together with
     * a bad email shows only the name error. Each failing branch reattaches the listener so the
     * user can fix the field and retry.
     */
    private void onSendClicked(LinearLayout attachFileLinearLayout, View view) {
        sendMessageLinearLayout.setOnClickListener(null);

        if (StringUtils.isEmpty(nameField.getText().toString())) {
            nameField.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_TU_NOMBRE_Y_APELLIDOS));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (StringUtils.isEmpty(useremailField.getText().toString())) {
            useremailField.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (!StringUtils.isValidEmail(useremailField.getText().toString())) {
            useremailField.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (StringUtils.isEmpty(userphoneField.getText().toString())) {
            userphoneField.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_TELEFONO));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (!StringUtils.isValidPhone(userphoneField.getText().toString())) {
            userphoneField.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_TELEFONO_VALIDO));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (StringUtils.isEmpty(messageField.getText().toString())) {
            messageField.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_MENSAJE));
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (ad.getFieldsetType().equals("job") && attachFileUri == null) {
            attachFileTextView.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_LA_HOJA_DE_VIDA));
            DialogUtils.showCustomDialog(activity, ResourceUtils.getString(R.string.TR_ADJUNTE_HOJA_DE_VIDA),
                    ResourceUtils.getString(R.string.TR_ADJUNTE_HOJA_DE_VIDA_CONTENT),
                    R.drawable.ic_action_error_outline, true, ResourceUtils.getString(R.string.TR_ADJUNTAR),
                    (materialDialog, action) -> resendAfterAttach(attachFileLinearLayout, materialDialog, action),
                    ResourceUtils.getString(R.string.TR_CANCELAR), null);
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else if (ad.getFieldsetType().equals("job")) {
            LaunchUtils.launchAdContactMoreInfoActivity(activity, ad.getId(), nameField.getText().toString(),
                    useremailField.getText().toString(), userphoneField.getText().toString(), messageField.getText().toString(),
                    attachFileUri.toString(), ad.getBiurl(), source);
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
        } else {
            // Other ads are posted directly and the form is dismissed right away. The outcome is
            // shown later as a toast or an error dialog from the callback.
            sendMessage();
            dialog.dismiss();
        }
    }

    /**
     * Simulates a tap on the attach row, which runs onAttachClicked and so asks the listener for a
     * file; the dialog arguments are ignored.
     */
    private static void resendAfterAttach(LinearLayout attachFileLinearLayout, MaterialDialog materialDialog, DialogAction dialogAction) {
        attachFileLinearLayout.callOnClick();
    }

    public void onMessageSent() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void sendMessage() {


        // Connectivity is checked before posting; without a network, a retry dialog is shown
        // instead of sending.
        if (NetworkUtils.isNetworkAvailable(activity)) {

            CallListener callListener = new CallListener() {
                @Override
                public void onCallObtained(String url, ServiceResponse response) {
                    // Both callbacks move to the UI thread with runOnUiThread before building
                    // toasts or dialogs.
                    activity.runOnUiThread(() -> showResponse(response));
                }

                private void showResponse(ServiceResponse response) {
                    if (response.isSuccess()) {
                        Toast.makeText(activity, ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO_AL_ANUNCIANTE),
                                Toast.LENGTH_LONG).show();
                    } else {
                        DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                response.getErrorMessage());
                    }
                }

                @Override
                public void onError(ServiceError error) {
                    activity.runOnUiThread(() -> showError(error));
                }

                private void showError(ServiceError error) {
                    // Uses the error's own message when it has one, otherwise a generic translated
                    // error text, so a null error still shows a dialog.
                    if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                        DialogUtils.showErrorDialog(
                                activity,
                                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                error.getMessage());
                    } else {
                        DialogUtils.showErrorDialog(
                                activity,
                                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }
                }
            };

            PostAdContactJobRequest request;
            // The request carries only the four form fields; its last three arguments are null.
            request = new PostAdContactJobRequest(ad.getId(), nameField.getText().toString(),
                    useremailField.getText().toString(), userphoneField.getText().toString(), messageField.getText().toString()
                    , null, null, null);

            AdContactJobParser parser = new AdContactJobParser();
            CachedCallService imp = new CachedCallService(parser);
            // The service uses the default TTL from StaticResources as its cache max age.
            imp.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            imp.executeAsync(request, callListener);
        } else {
            // Re-enables the send button. The cast below requires the activity to be a
            // FragmentActivity.
            sendMessageLinearLayout.setOnClickListener(sendButtonOnClickListener);
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Retry closes this dialog and runs sendMessage again, which repeats the connectivity
            // check and may show a new dialog.
            dialog.setOnClickListener(view -> onRetryClicked(dialog, view));
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onRetryClicked(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        sendMessage();
    }

    public void onStoragePermissionGranted() {
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", "application/*");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        if (activity.getPackageManager().resolveActivity(sIntent, 0) != null) {
            chooserIntent = Intent.createChooser(sIntent, ResourceUtils.getString(R.string.TR_SELECCIONE_UN_FICHERO));
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            chooserIntent = Intent.createChooser(intent, ResourceUtils.getString(R.string.TR_SELECCIONE_UN_FICHERO));
        }

        // The result comes back to the activity with REQUEST_AD_DETAIL_FILE. Its Intent is what
        // onDocumentResult reads.
        activity.startActivityForResult(chooserIntent, StaticResources.REQUEST_AD_DETAIL_FILE);
    }

    /**
     * For content URIs, reads the OpenableColumns.SIZE column of the first row and closes the
     * cursor in finally. If the scheme differs, or the query yields no cursor, no row or a null
     * size, it falls back to the length of the file at the URI path, which File.length reports as
     * 0 when no such file exists.
     */
    private long getAttachmentSize(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return new File(uri.getPath()).length();
    }

    public void onDocumentResult(Intent data) {
        // The URI is stored before any checks, and a rejection for size or type sets it back to
        // null.
        attachFileUri = data.getData();
        if (attachFileUri != null) {
            // Maximum attachment size is 5 MB
            if ((getAttachmentSize(attachFileUri) / 1024L) <= 5120L) {
                try {
                    String mimeType;
                    // The MIME type comes from the first source that has one: the result Intent's
                    // type, then its CONTENT_TYPE extra, then the content resolver.
                    if (!StringUtils.isEmpty(data.getType())) {
                        mimeType = data.getType();
                    } else if (data.hasExtra("CONTENT_TYPE")) {
                        mimeType = data.getStringExtra("CONTENT_TYPE");
                    } else {
                        mimeType = activity.getContentResolver().getType(attachFileUri);
                    }

                    // Only a type accepted by StaticResources switches the attach row to its
                    // attached look and shows the remove button.
                    if (mimeType != null && StaticResources.getInstance().isMimeTypeAllowed(mimeType)) {
                        attachFileTextView.setText(ResourceUtils.getString(R.string.TR_HOJA_DE_VIDA_ADJUNTA));
                        attachFileBackgroundLinearLayout.setBackgroundResource(R.drawable.background_attached_file);
                        attachFileRemoveImageButton.setVisibility(View.VISIBLE);
                    } else {
                        DialogUtils.showErrorDialog(activity, null, ResourceUtils.getString(R.string.TR_ERROR_TIPO_FICHERO_INCORRECTO));
                        attachFileUri = null;
                    }

                } catch (NetworkOnMainThreadException e) {
                    // A NetworkOnMainThreadException raised while resolving the type is reported
                    // as a file-not-downloaded error.
                    e.printStackTrace();
                    DialogUtils.showErrorDialog(activity, null, ResourceUtils.getString(R.string.TR_ERROR_FICHERO_NO_DESCARGADO), true, null);
                }
            } else {
                DialogUtils.showErrorDialog(activity, null, ResourceUtils.getString(R.string.TR_ERROR_FICHERO_GRANDE), true, null);
                attachFileUri = null;
            }
        }
    }
}
