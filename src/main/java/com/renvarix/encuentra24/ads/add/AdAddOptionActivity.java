package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.UploadPhotosIntentService;
import com.renvarix.encuentra24.ads.add.adapters.AdOptionAdapter;
import com.renvarix.encuentra24.api.adoption.AdOptionRequest;
import com.renvarix.encuentra24.api.adoption.AdOptionsParser;
import com.renvarix.encuentra24.api.adoption.AdOptionsResponse;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdOption;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.post.AdFieldsetParser;
import com.renvarix.encuentra24.network.ad.post.PostAdRequest;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.SpacesAdOptionItemDecoration;

import java.util.ArrayList;

/**
 * Options step (highlights). For a new ad it publishes the draft kept in AppPreferences with the
 * chosen plan and option (POST /ad), then uploads its photos in the background and goes to payment
 * when the ad waits for it, else to my ads. For an existing ad it adds the chosen option (PUT /ad),
 * or, coming from an extension, hands it on to the plan step.
 */
public class AdAddOptionActivity extends DeepLinkActivity implements AdOptionAdapter.OptionListener, CallListener {

    private boolean editMode;
    private boolean fromExtend;
    private Ad ad;
    private AdPlan plan;
    private final ArrayList<AdOptionItem> items = new ArrayList<>();
    private String selectedId;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_add_option);

        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
        fromExtend = intent.getBooleanExtra("EXTRA_KEY_INTENT_FROM_EXTEND", false);
        ad = intent.getParcelableExtra("AD");
        plan = intent.getParcelableExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN");

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_RESALTAR_ANUNCIO_DESCR));

        recyclerView = findViewById(R.id.recycler_ad_options);
        // The platinum option (view type 0) takes a whole row, the others share rows of two.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacesAdOptionItemDecoration(DimenUtils.dpToPx(this, 16)));

        Button publishButton = findViewById(R.id.btn_publish);
        publishButton.setText(ResourceUtils.getString(editMode ? R.string.TR_RESALTAR : R.string.TR_PUBLICAR));
        publishButton.setOnClickListener(this::onPublishClicked);

        AnalyticsTracker.getInstance().trackEvent("AD_PUBLISH_OPTIONS");
        loadOptions();
    }

    private String getCategorySlug() {
        if (editMode) {
            return ad.getCategorySlug();
        }
        Category category = AppPreferences.getInstance().getAdAddCategory();
        return category != null ? category.getSlug() : null;
    }

    private void loadOptions() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            new CachedCallService<>(new AdOptionsParser())
                    .executeAsync(new AdOptionRequest(getCategorySlug(), editMode ? ad.getId() : null), this);
        } else {
            showNoConnection(this::loadOptions);
        }
    }

    private void showNoConnection(Runnable retry) {
        NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
        dialog.setOnClickListener(v -> {
            dialog.dismiss();
            retry.run();
        });
        dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
    }

    @Override
    public void onOptionSelected(String id) {
        selectedId = id;
    }

    private AdOptionItem getSelectedOption() {
        for (AdOptionItem item : items) {
            if (item.getId().equals(selectedId)) {
                return item;
            }
        }
        return null;
    }

    private void onPublishClicked(View view) {
        AdOptionItem option = getSelectedOption();
        if (!editMode) {
            publishAd(option);
        } else if (option == null) {
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_RESALTAR_ANUNCIO_DESCR), Toast.LENGTH_SHORT).show();
        } else if (fromExtend) {
            loadPlans(option);
        } else {
            addOption(option);
        }
    }

    /**
     * The whole draft goes in one request, without the photos, which the upload service sends
     * once the ad exists.
     */
    private void publishAd(AdOptionItem option) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            AppPreferences preferences = AppPreferences.getInstance();
            PostAdRequest request = new PostAdRequest();
            request.setCategory(getCategorySlug());
            if (preferences.getAdAddRegion() != null) {
                request.setRegion(preferences.getAdAddRegion().getSlug());
            }
            request.setLocation(preferences.getAdAddLocation());
            request.setFields(preferences.getAdAddDescriptionFields());
            request.setFields(preferences.getAdAddContactFields());
            if (plan != null) {
                request.setAdPlan(plan.getPlan());
            }
            request.setPositions(plan, option != null ? option.getId() : "");
            AnalyticsTracker.getInstance().trackEvent("PUBLISH", "PUBLISH_AD", StringUtils.nullToEmpty(getCategorySlug()));
            new CachedCallService<>(new AdFieldsetParser()).executeAsync(request, this);
        } else {
            showNoConnection(() -> publishAd(option));
        }
    }

    private void addOption(AdOptionItem option) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            EditAdRequest request = new EditAdRequest(ad);
            request.setPositionIds(ad, option.getId(), null, false);
            new CachedCallService<>(new AdParser()).executeAsync(request, this);
        } else {
            showNoConnection(() -> addOption(option));
        }
    }

    private void loadPlans(AdOptionItem option) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            new CachedCallService<>(new AdPlansParser()).executeAsync(new AdPlanRequest(ad.getCategorySlug(), ad.getId()),
                    new CallListener() {
                        @Override
                        public void onCallObtained(String tag, ServiceResponse response) {
                            runOnUiThread(() -> {
                                dismissProgressDialog();
                                if (response.isSuccess() && response instanceof AdPlanResponse) {
                                    LaunchUtils.launchEditAdPlan(AdAddOptionActivity.this,
                                            ((AdPlanResponse) response).getPlans(), ad, option);
                                    finish();
                                } else {
                                    showError(null);
                                }
                            });
                        }

                        @Override
                        public void onError(ServiceError serviceError) {
                            AdAddOptionActivity.this.onError(serviceError);
                        }
                    });
        } else {
            showNoConnection(() -> loadPlans(option));
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("SERVICE_GET_AD_OPTION".equals(tag)) {
            runOnUiThread(() -> handleOptions(response));
        } else if ("SERVICE_POST_AD".equals(tag)) {
            runOnUiThread(() -> handlePublished(response));
        } else if ("SERVICE_EDIT_AD".equals(tag)) {
            runOnUiThread(() -> handleOptionAdded(response));
        }
    }

    private void handleOptions(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess() && response instanceof AdOptionsResponse) {
            items.clear();
            for (AdOption option : ((AdOptionsResponse) response).getOptions()) {
                items.addAll(option.getItemList());
            }
            recyclerView.setAdapter(new AdOptionAdapter(items, false, this, this));
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    private void handlePublished(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess() && response instanceof AdResult) {
            Ad publishedAd = ((AdResult) response).getAd();
            ArrayList<String> photos = AppPreferences.getInstance().getAdAddImages();
            AppPreferences.getInstance().clearAdAddDraft();
            if (photos != null && !photos.isEmpty()) {
                UploadPhotosIntentService.startUploadPhotos(this, publishedAd, photos, false);
            }
            Toast.makeText(this, ResourceUtils.getString(publishedAd.getAdStatusStringResource()), Toast.LENGTH_LONG).show();
            if (publishedAd.isPending()) {
                LaunchUtils.launchPaymentResumeMethodsActivity(this, publishedAd.getPendingItems(), publishedAd,
                        false, false, false, false);
            } else {
                LaunchUtils.launchMyAdList(this, publishedAd.getAdStatus());
            }
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_GUARDANDO_ANUNCIO)));
        }
    }

    private void handleOptionAdded(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess() && response instanceof AdResult) {
            Ad editedAd = ((AdResult) response).getAd();
            Intent redraw = new Intent("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH");
            redraw.putExtra("AD", editedAd);
            sendBroadcast(redraw);
            if (editedAd.isPending()) {
                LaunchUtils.launchPaymentResumeMethodsActivity(this, editedAd.getPendingItems(), editedAd,
                        false, false, false, true);
            }
            Intent result = new Intent();
            result.putExtra("EXTRA_KEY_INTENT_ADD_AD_OPTION", getSelectedOption());
            result.putExtra("AD", editedAd);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            DialogUtils.showErrorDialog(this, null,
                    response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
        }
    }

    @Override
    public void onError(ServiceError error) {
        runOnUiThread(() -> {
            dismissProgressDialog();
            showError(error);
        });
    }

    private void showError(ServiceError error) {
        DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                        : ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
