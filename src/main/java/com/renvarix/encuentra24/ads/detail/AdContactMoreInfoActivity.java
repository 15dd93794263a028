/*
 * Collects the extra required fields that an ad's job-contact form needs, then sends the contact,
 * uploading the attached file to Firebase Storage first. On creation it reads the caller's extras
 * and requests the ad's field set. The reply comes back through onCallObtained and
 * onContactResponse, which builds one AdFieldView per extra required field. Pressing send checks
 * that every view has a value, uploads the file unless its URL already points at Firebase Storage,
 * stores the download URL in filePath and posts the contact. A successful post fires a tracking
 * request, returns RESULT_OK and closes the screen; failures re-enable the send button or finish
 * after an error dialog.
 */
package com.renvarix.encuentra24.ads.detail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.adcontactjob.AdContactJobParser;
import com.renvarix.encuentra24.adcontactjob.GetAdContactJobRequest;
import com.renvarix.encuentra24.adcontactjob.PostAdContactJobRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own listener for field validity, field values and service callbacks, so both
 * the field-set load and the contact post report back to onCallObtained and onError.
 */
public class AdContactMoreInfoActivity extends DeepLinkActivity implements AdFieldView.ValidityListener, AdFieldView.ValueListener, CallListener
{

    /**
     * Contact data from the calling screen, passed through unchanged to PostAdContactJobRequest.
     */
    private long adId;
    private String adName;
    private String adEmail;
    private String adPhone;
    private String adMessage;

    /**
     * Starts as the attachment from the intent; after a successful upload it is replaced by the
     * storage download URL, so the post carries the stored location.
     */
    private String filePath;
    /**
     * Set only during an upload to a random UUID plus the original extension, and null if this
     * screen uploaded nothing.
     */
    private String fileName;
    /**
     * Tracking URL that trackContactView rewrites in place before requesting it.
     */
    private String biUrl;
    private  String biSourceType;

    /**
     * Null until the field-set request succeeds; adFieldViews holds only the fields actually
     * shown, and it is the list the send check walks.
     */
    private List<AdField> adFields;
    private List<AdFieldView> adFieldViews;

    private LinearLayout contentLayout;
    private Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_contact_more_info);

        // The list is created before initViews starts the load, so buildAdFieldViews and
        // onSendClicked never see it null.
        adFieldViews = new ArrayList<>();

        // Extras must be read before initViews, because loadContactInfo sends adId.
        readIntentExtras();

        initViews();
    }

    private void readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();

        // Without extras every field keeps its default: adId is 0 and the strings are null.
        if (extras != null)
        {
            adId = extras.getLong("EXTRA_KEY_INTENT_CONTACT_AD_ID");

            adName = extras.getString("EXTRA_KEY_INTENT_CONTACT_AD_NAME");

            adEmail = extras.getString("EXTRA_KEY_INTENT_CONTACT_AD_EMAIL");

            adPhone = extras.getString("EXTRA_KEY_INTENT_CONTACT_AD_PHONE");

            adMessage = extras.getString("EXTRA_KEY_INTENT_CONTACT_AD_MESSAGE");

            filePath = extras.getString("EXTRA_KEY_INTENT_CONTACT_AD_FILE");

            biUrl = extras.getString("EXTRA_KEY_INTENT_BI_URL");

            biSourceType = extras.getString("EXTRA_KEY_INTENT_BI_SOURCE_TYPE");
        }
    }

    private void initViews()
    {
        setupToolbar();

        bindViews();

        loadContactInfo();
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_INFORMACION_ADICIONAL));
    }

    private void bindViews()
    {
        TextView tvMoreInfo = findViewById(R.id.tv_more_info);
        tvMoreInfo.setText(ResourceUtils.getString(R.string.TR_INFO_ADICIONAL_TEXTO));

        contentLayout = findViewById(R.id.ll_more_info_content);

        sendButton = findViewById(R.id.btn_send_info);
        sendButton.setText(ResourceUtils.getString(R.string.TR_ENVIAR_INFORMACION));
        sendButton.setOnClickListener(this::onSendClicked);
    }

    private void onSendClicked(View view)
    {
        // Disabled at once so a second tap cannot start a second upload or post; each failure path
        // below turns it back on.
        sendButton.setEnabled(false);

        boolean hasError = false;

        // The loop does not stop at the first gap, so every empty field shows its error in the
        // same pass.
        for (AdFieldView adFieldView : adFieldViews)
        {
            // Only a null value counts as missing; an empty string passes this check.
            if (adFieldView.getField().getValue() == null)
            {
                adFieldView.showError(ResourceUtils.getString(R.string.TR_RELLENE_TODOS_CAMPOS));

                sendButton.setEnabled(true);

                hasError = true;
            }
        }

        if (!hasError)
        {
            // A file already stored in Firebase Storage does not need to be uploaded again
            if (filePath != null && filePath.startsWith("https://firebasestorage"))
            {
                submitContact();
            }
            else
            {
                // Any other path, such as a content URI from a file picker, goes through the
                // upload first.
                startUpload(Uri.parse(filePath));
            }
        }
    }

    private void startUpload(Uri pickedFile)
    {
        uploadFile(pickedFile);
    }

    private void uploadFile(Uri fileUri)
    {
        // The dialog is shown before the null check, so every branch below must dismiss it.
        ProgressDialog progressDialog = new ProgressDialog(AdContactMoreInfoActivity.this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(ResourceUtils.getString(R.string.TR_ENVIANDO_SU_HOJA_DE_VIDA));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();

        if (fileUri != null)
        {
            fileName = getFileName(fileUri);

            // Example: "cv.final.pdf" keeps ".pdf" from the last dot and becomes "<uuid>.pdf"; a
            // null, empty or dotless name becomes a bare UUID, so two uploads for the same ad
            // never share a name.
            if (fileName != null && !fileName.isEmpty() && fileName.contains("."))
            {
                fileName = String.valueOf(UUID.randomUUID()) + fileName.substring(fileName.lastIndexOf("."));
            }
            else
            {
                fileName = UUID.randomUUID().toString();
            }

            // Known only for content URIs; it is 0 otherwise, and the progress bar then stays at
            // 0.
            int fileSize = getFileSize(fileUri);

            // Files are stored under ad_files/<adId>/<fileName>.
            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("ad_files")
                    .child(String.valueOf(adId)).child(fileName);

            try {
                // openInputStream can throw FileNotFoundException, which is caught below before
                // any listener is attached.
                storageRef.putStream(getContentResolver().openInputStream(fileUri)).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        // The isFinishing checks keep dialogs from being shown on a screen that is
                        // already closing.
                        if (!isFinishing())
                        {
                            DialogUtils.showErrorDialog(AdContactMoreInfoActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                        ResourceUtils.getString(R.string.TR_ERROR_ENVIANDO_HOJA_DE_VIDA));

                            progressDialog.dismiss();
                            sendButton.setEnabled(true);
                        }
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
                {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                    {
                        @SuppressWarnings("VisibleForTests")
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / fileSize;

                        if (!isFinishing() && fileSize > 0)
                        {
                            progressDialog.setProgress((int) progress);
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                    {
                        // The finished upload does not carry the URL, so a second asynchronous
                        // call fetches it; it replaces filePath before submitContact builds the
                        // post.
                        storageRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>()
                        {
                            @Override
                            public void onComplete(Task<Uri> task)
                            {
                                if (task.isSuccessful())
                                {
                                    filePath = task.getResult().toString();

                                    submitContact();
                                }
                                else if (!isFinishing())
                                {
                                    DialogUtils.showErrorDialog(AdContactMoreInfoActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                                ResourceUtils.getString(R.string.TR_ERROR_ENVIANDO_HOJA_DE_VIDA));

                                    sendButton.setEnabled(true);
                                }

                                // Dismissed on both outcomes; on success submitContact has already
                                // shown its own progress through showProgress.
                                if (!isFinishing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                if (!isFinishing())
                {
                    DialogUtils.showErrorDialog(AdContactMoreInfoActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                ResourceUtils.getString(R.string.TR_ERROR_ENVIANDO_HOJA_DE_VIDA));

                    progressDialog.dismiss();
                    sendButton.setEnabled(true);
                }
            }
        }
        else
        {
            // With a null URI there is nothing to upload, so the error is shown at once and the
            // form is usable again.
            DialogUtils.showErrorDialog(AdContactMoreInfoActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        ResourceUtils.getString(R.string.TR_ERROR_ENVIANDO_HOJA_DE_VIDA));

            progressDialog.dismiss();
            sendButton.setEnabled(true);
        }
    }

    /**
     * For content URIs it asks the provider for the display name and gets "" when the cursor has
     * no row; other schemes, or a null cursor, fall back to the last path segment, so
     * file:/sdcard/cv.pdf gives "cv.pdf".
     */
    private String getFileName(Uri uri)
    {
        String result;

        if ("content".equals(uri.getScheme()))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null)
            {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = cursor.moveToFirst() ? cursor.getString(nameIndex) : "";
                cursor.close();
            }
            else
            {
                result = uri.getLastPathSegment();
            }
        }
        else
        {
            result = uri.getLastPathSegment();
        }

        return result;
    }

    /**
     * Only content URIs report a size; any other scheme, a null cursor or an empty cursor gives 0.
     */
    private int getFileSize(Uri uri)
    {
        int result = 0;

        if ("content".equals(uri.getScheme()))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null)
            {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                result = cursor.moveToFirst() ? cursor.getInt(sizeIndex) : 0;
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow, shown with a close icon, acts like the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Clearing first keeps a repeated successful load from doubling the list. Only required fields
     * are kept, apart from email, name, phone and message, which the contact data already
     * supplies.
     */
    private void buildAdFieldViews()
    {
        adFieldViews.clear();

        for (AdField field : adFields)
        {
            if (field.isRequired() && !field.getName().equals("fromemail") && !field.getName().equals("name") && !field.getName().equals("phone") && !field.getName().equals("message"))
            {
                AdFieldView adFieldView = new AdFieldView(contentLayout, field);
                adFieldView.setValidityListener(this);
                adFieldView.setValueListener(this);
                adFieldViews.add(adFieldView);
            }
        }
    }

    @Override
    public void onValidityChanged(boolean isValid)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a result for REQUEST_DROPDOWN_ITEM that came back OK with data is applied.
        if ((requestCode == StaticResources.REQUEST_DROPDOWN_ITEM) && (resultCode == RESULT_OK) && (data != null))
        {
            Bundle extras = data.getExtras();

            if ((extras != null) && (extras.containsKey("EXTRA_KEY_INTENT_DROPDOWN_ITEM")))
            {
                // This field names the view the chosen item belongs to; views are matched by field
                // name.
                AdField field = extras.getParcelable("EXTRA_KEY_INTENT_AD_FIELD");
                AdFieldChoice choice = null;

                Object dataObject = extras.get("EXTRA_KEY_INTENT_DROPDOWN_ITEM");

                // Only an AdFieldChoice is applied; any other object under the same key leaves
                // choice null and nothing changes.
                if (dataObject instanceof AdFieldChoice)
                {
                    choice = extras.getParcelable("EXTRA_KEY_INTENT_DROPDOWN_ITEM");
                }

                if ((field != null) && (choice != null))
                {
                    // Every view whose field name matches receives the choice.
                    for (AdFieldView fieldView : adFieldViews)
                    {
                        if (field.getName().equals(fieldView.getFieldName()))
                        {
                            fieldView.applyChoice(choice, null);
                        }
                    }
                }
            }
        }

        // The superclass receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadContactInfo()
    {
        // Without a network a dialog offers a retry, which dismisses it and calls this method
        // again.
        if (NetworkUtils.isNetworkAvailable(this))
        {
            showProgress();

            GetAdContactJobRequest callRequest = new GetAdContactJobRequest(adId);
            AdFieldsetParser parser = new AdFieldsetParser();

            // The result comes back asynchronously through onCallObtained or onError on this
            // activity.
            CachedCallService executor = new CachedCallService<>(parser);
            // The field set is cached for two hours.
            executor.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            executor.executeAsync(callRequest, this);
        }
        else
        {
            final NetworkConnectionDialog callDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            callDialog.setOnClickListener(view -> onLoadRetry(callDialog, view));
            callDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onLoadRetry(final NetworkConnectionDialog callDialog, View view)
    {
        callDialog.dismiss();

        loadContactInfo();
    }

    private void submitContact()
    {
        if (NetworkUtils.isNetworkAvailable(this))
        {
            showProgress();

            // adFieldViews is passed so the request can read the user's values from the views.
            PostAdContactJobRequest callRequest = new PostAdContactJobRequest(adId, adName, adEmail, adPhone, adMessage, filePath, fileName, adFieldViews);
            AdContactJobParser parser = new AdContactJobParser();

            CachedCallService executor = new CachedCallService<>(parser);
            executor.executeAsync(callRequest, this);
        }
        else
        {
            final NetworkConnectionDialog callDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            callDialog.setOnClickListener(view -> onSubmitRetry(callDialog, view));
            callDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onSubmitRetry(final NetworkConnectionDialog callDialog, View view)
    {
        callDialog.dismiss();

        submitContact();
    }

    private void showProgress()
    {
        showProgressDialog(false);
    }

    private void hideProgress()
    {
        dismissProgressDialog();
    }

    @Override
    public void onCallObtained(final String identifier, final ServiceResponse response)
    {
        // The response is handed to the UI thread because the handler touches views and dialogs.
        runOnUiThread(() -> onContactResponse(identifier, response));
    }

    private void onContactResponse(String identifier, ServiceResponse response)
    {
        hideProgress();

        AppLogger.debug("RESPONSE: " + identifier);

        // The identifier tells which of the two requests replied; any other identifier only hides
        // the progress.
        switch (identifier)
        {
            case "SERVICE_GET_AD_CONTACT_JOB":
            {
                if (response.isSuccess())
                {
                    // The cast relies on AdFieldsetParser producing an AdFieldsetResult for this
                    // request.
                    adFields = ((AdFieldsetResult) response).getFields();

                    buildAdFieldViews();
                }
                else
                {
                    // Without the field set there is no form to fill, so the error dialog closes
                    // the screen.
                    DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }

                break;
            }

            case "SERVICE_POST_AD_CONTACT_JOB":
            {
                if (response.isSuccess())
                {
                    // Tracking must come before finish(), because trackContactView does nothing
                    // once isFinishing() is true.
                    trackContactView();

                    setResult(RESULT_OK);

                    finish();

                }
                else
                {
                    // A failed post keeps the screen open for another try; filePath still holds
                    // any uploaded URL.
                    sendButton.setEnabled(true);

                    DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                response.getErrorMessage());
                }

                break;
            }
        }
    }

    // Loads the tracking URL as a 1x1 image so the contact event gets recorded
    private void trackContactView()
    {
        // Example: "a/lists?id=1&source_type=web&p=2" becomes "a/contacts?id=1&source_type=", then
        // biSourceType and "&contact_type=contacted_email" are appended; the 13 is the length of
        // "&source_type=", so the URL must contain that parameter.
        if (!isFinishing() && biUrl != null && !biUrl.isEmpty())
        {
            biUrl =  biUrl.replaceFirst("/lists", "/contacts");
            biUrl = biUrl.substring(0,  biUrl.indexOf("&source_type=") + 13);

            biUrl += biSourceType;

            biUrl += "&contact_type=";

            String contacType = "contacted_email";

            biUrl += contacType;

            // A 1x1 size with no memory or disk cache means each contact makes a fresh,
            // low-priority request.
            RequestOptions requestOptions = new RequestOptions()
                    .override(1, 1)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);

            // The ImageView is never attached to the layout; only the network request made for it
            // matters.
            Glide.with(this).asDrawable().load(biUrl)
                    .apply(requestOptions)
                    .into(new ImageView(this));
        }
    }

    @Override
    public void onError(final ServiceError error)
    {
        runOnUiThread(() -> onContactError(error));
    }

    /**
     * Any service error, from the load or the post, ends the screen after the dialog; a missing
     * error or an empty message falls back to the generic text.
     */
    private void onContactError(ServiceError error)
    {
        hideProgress();

        if (error == null || StringUtils.isEmpty(error.getMessage()))
        {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
        else
        {
            DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                                            error.getMessage());
        }
    }

    @Override
    public void onValueChanged(String textValue)
    {
        if (textValue.isEmpty())
        {
            for (AdFieldView adFieldView : adFieldViews)
            {
                if (adFieldView.getField().getValue() != null)
                {
                    adFieldView.getField().getValue().isEmpty();
                }
            }
        }
    }
}
