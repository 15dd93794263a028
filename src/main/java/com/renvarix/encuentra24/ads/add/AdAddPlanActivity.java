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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.adapters.AdPlanAdapter;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;

/**
 * Plan step. For a new ad the chosen plan goes on to the options step. For an existing ad
 * (extend, publish a draft) the plan, with the highlight option chosen before if any, is applied
 * at once with PUT /ad; a pending answer goes to payment, and the result carries the plan.
 */
public class AdAddPlanActivity extends DeepLinkActivity implements AdPlanAdapter.AdPlanAdapterListener, CallListener {

    private AdPlanAdapter adapter;
    private Button nextButton;
    private boolean editMode;
    private Ad ad;
    private AdOptionItem selectedOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_add_plan);

        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
        ad = intent.getParcelableExtra("AD");
        selectedOption = intent.getParcelableExtra("EXTRA_KEY_INTENT_ADD_AD_OPTION");
        ArrayList<AdPlan> plans = intent.getParcelableArrayListExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN_LIST");

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_SELECCIONE_PLAN));

        RecyclerView recyclerView = findViewById(R.id.recycler_ad_plans);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdPlanAdapter(this);
        adapter.setPlans(plans);
        if (ad != null) {
            adapter.selectPlanByName(ad.getAdPlan());
        }
        recyclerView.setAdapter(adapter);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setText(ResourceUtils.getString(editMode ? R.string.TR_EXTENDER : R.string.TR_SIGUIENTE));
        nextButton.setEnabled(adapter.getSelectedPlan() != null);
        nextButton.setOnClickListener(this::onNextClicked);
        AnalyticsTracker.getInstance().trackEvent("AD_PUBLISH_PLAN");
    }

    @Override
    public void enableNextButton() {
        nextButton.setEnabled(true);
    }

    private void onNextClicked(View view) {
        AdPlan plan = adapter.getSelectedPlan();
        if (plan == null) {
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_SELECCIONE_PLAN), Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("PUBLISH", "PUBLISH_PLAN", StringUtils.nullToEmpty(plan.getPlan()));
        if (editMode) {
            applyPlan(plan);
        } else {
            LaunchUtils.launchAddAdOption(this, plan);
            setResult(Activity.RESULT_OK);
            finish();
            overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
        }
    }

    private void applyPlan(AdPlan plan) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            EditAdRequest request = new EditAdRequest(ad);
            request.setPositionIds(ad, selectedOption != null ? selectedOption.getId() : null, plan.getPlan(), false);
            new CachedCallService<>(new AdParser()).executeAsync(request, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(v -> {
                dialog.dismiss();
                applyPlan(plan);
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("SERVICE_EDIT_AD".equals(tag)) {
            runOnUiThread(() -> handleEditResponse(response));
        }
    }

    private void handleEditResponse(ServiceResponse response) {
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
            result.putExtra("EXTRA_KEY_INTENT_ADD_AD_PLAN", adapter.getSelectedPlan());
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
            DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                            : ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        });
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
