/*
 * Shows one of the user's own ads in a ViewPager and sets up two bottom action buttons by the ad's
 * draft flag and status string, so that each button starts a highlight, extend, reposition,
 * payment or publish flow. The ad and its status come from the launching intent or saved state.
 * They are later replaced by a non-exported broadcast, a successful publish or a repost result,
 * and after a replacement setupViewPager and setupActionButtons rebuild the screen. Each network
 * request goes through CachedCallService while a progress dialog is shown with setLoading, and its
 * callbacks move to the UI thread with runOnUiThread before hiding that dialog. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.renvarix.encuentra24.profile.myads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.profile.myads.adapter.AdDetailPagerAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;

public class MyAdDetailActivity extends PermissionCheck implements CallListener, MyAdDetailFragment.ProgressCallback {

    /**
     * The ad on screen, read by every button handler. It is null only when neither the intent nor
     * the saved state carries one, and in that case onCreate finishes the activity.
     */
    private Ad ad;
    /**
     * Compared in setupActionButtons against "expired", "pending" and "active". It starts from the
     * intent extra, and this class only ever moves it to "expired" or "pending" afterwards.
     */
    private String adStatus;
    private ViewPager viewPager;
    private AdDetailPagerAdapter adapter;
    /**
     * Set by the redraw broadcast so that the next onResume rebuilds the pager and buttons once
     * more.
     */
    private boolean needsRefresh;

    /**
     * Handles two actions. A redraw replaces the ad with the broadcast's copy and rebuilds the
     * screen, and a finish action closes the activity.
     */
    private final BroadcastReceiver adUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH".equals(intent.getAction())) {
                ad = intent.getParcelableExtra("AD");
                // Expired is checked before pending, so an ad that is both becomes "expired" here.
                // An ad that is neither keeps the previous status.
                if (ad.isExpired()) {
                    adStatus = "expired";
                } else if (ad.isPending()) {
                    adStatus = "pending";
                }
                setupViewPager();
                setupActionButtons();
                // The screen is already rebuilt above, and this flag repeats the same two setup
                // calls at the next onResume.
                needsRefresh = true;
            } else if ("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_ad_detail);
        // Registered before the null check, so the onDestroy that follows finish() has a
        // registration to remove. unregisterReceiver throws for a receiver that was never
        // registered.
        registerAdReceiver();
        loadAdFromIntent();

        // A saved ad overrides the intent's copy. It is the ad of the page shown at save time,
        // while adStatus is not saved and is read again from the intent.
        if (savedInstanceState != null) {
            ad = savedInstanceState.getParcelable("currentAd");
        }

        if (ad == null) {
            finish();
            return;
        }

        // loadHeaderImage needs the adapter and pager that setupViewPager creates, so it must run
        // after it.
        setupActionButtons();
        setupViewPager();

        loadHeaderImage(adapter.getAd(viewPager.getCurrentItem()));
    }

    /**
     * No items are inflated. Returning true only keeps the options menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without an "AD" extra, both ad and adStatus keep their values, because the status is only
     * read when the ad is present.
     */
    private void loadAdFromIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("AD")) {
            ad = intent.getParcelableExtra("AD");
            adStatus = intent.getStringExtra("EXTRA_KEY_INTENT_MY_ADS_TYPE");
        }
    }

    /**
     * Each call builds a new adapter holding at most the one current ad, using adStatus as it is
     * now, and replaces the previous adapter on the same pager.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.vp_ad_detail);

        adapter = new AdDetailPagerAdapter(getSupportFragmentManager(), adStatus);

        if (ad != null) {
            adapter.addAd(ad);
        }

        viewPager.setAdapter(adapter);

        // Set again on every rebuild, which replaces the earlier listener on the same view.
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, this::applyWindowInsets);
    }

    // Lets every page of the pager receive the window insets, not only the first one
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // The pager applies the insets to itself first. If that consumes them, no page receives
        // any.
        WindowInsetsCompat defaultInsets = ViewCompat.onApplyWindowInsets(v, insets);
        if (defaultInsets.isConsumed()) return defaultInsets;

        // Every child gets the same defaultInsets rather than what earlier children left. With
        // three pages where only the second consumes them, all three still see the full insets and
        // the method reports them consumed.
        boolean consumed = false;
        final int N = viewPager.getChildCount();
        for (int i = 0; i < N; i++) {
            WindowInsetsCompat childResult =
                    ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(i), defaultInsets);
            if (childResult.isConsumed()) {
                consumed = true;
            }
        }
        // Consumption is reported upward only when at least one page consumed the insets.
        return consumed ? defaultInsets.consumeSystemWindowInsets() : defaultInsets;
    }

    /**
     * Picks one of five button layouts, tested in order. A draft wins over any status, then
     * "expired", then "pending", then "active" with a repost value other than "disabled". Anything
     * else, including "active" with repost "disabled", falls to the last branch.
     */
    private void setupActionButtons() {
        final LinearLayout btnExtend = findViewById(R.id.ll_extend);
        final LinearLayout btnHighlight = findViewById(R.id.ll_resaltar);
        TextView tvEditBtn = findViewById(R.id.tv_resaltar);
        TextView tvExtendBtn = findViewById(R.id.tv_extend);
        ImageView ivEditBtn = findViewById(R.id.iv_resaltar);
        ImageView ivExtendBtn = findViewById(R.id.iv_extend);
        // Drafts get a single accent-coloured publish button, and the extend button is hidden.
        if (ad.isDraft()) {
            ivEditBtn.setVisibility(View.GONE);
            btnHighlight.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
            tvEditBtn.setText(ResourceUtils.getString(R.string.TR_PUBLICAR));
            btnExtend.setVisibility(View.GONE);
            btnHighlight.setOnClickListener(this::onPublishDraftClick);
        } else if (adStatus.equals("expired")) {
            btnHighlight.setVisibility(View.GONE);
            tvExtendBtn.setText(ResourceUtils.getString(R.string.TR_EXTENDER));
            btnExtend.setVisibility(View.VISIBLE);
            btnExtend.setOnClickListener(this::onExpiredExtendClick);
        } else if (adStatus.equals("pending")) {
            ivEditBtn.setVisibility(View.VISIBLE);
            btnHighlight.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
            tvEditBtn.setText(ResourceUtils.getString(R.string.TR_RESALTAR));
            tvExtendBtn.setText(ResourceUtils.getString(R.string.TR_PAGAR_Y_ACTIVAR));
            ivExtendBtn.setVisibility(View.GONE);
            btnExtend.setVisibility(View.VISIBLE);
            btnHighlight.setOnClickListener(this::onPendingHighlightClick);
            btnExtend.setOnClickListener(this::onPendingPayClick);
        } else if (adStatus.equals("active") && !ad.getRepost()
                .equals("disabled")) {
            ivEditBtn.setVisibility(View.VISIBLE);
            btnHighlight.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
            tvEditBtn.setText(ResourceUtils.getString(R.string.TR_RESALTAR));
            // With repost "active", the label is TR_REPOSICIONAR_ACTIVO on solid grey_34434A. Any
            // other non-disabled value gives TR_REPOSICIONAR on grey_34434A_80.
            tvExtendBtn.setText(
                    ResourceUtils.getString(ad.getRepost().equals("active") ?
                            R.string.TR_REPOSICIONAR_ACTIVO : R.string.TR_REPOSICIONAR));
            btnExtend.setBackgroundColor(ContextCompat.getColor(this,
                    ad.getRepost().equals("active") ? R.color.grey_34434A
                            : R.color.grey_34434A_80));
            ivExtendBtn.setImageResource(R.drawable.ic_reposition);
            btnExtend.setVisibility(View.VISIBLE);
            btnHighlight.setOnClickListener(this::onEditOptionClick);
            btnExtend.setOnClickListener(this::onRepositionClick);
        } else {
            // Fallback layout: highlight plus plain extend.
            ivEditBtn.setVisibility(View.VISIBLE);
            btnHighlight.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
            tvEditBtn.setText(ResourceUtils.getString(R.string.TR_RESALTAR));
            tvExtendBtn.setText(ResourceUtils.getString(R.string.TR_EXTENDER));
            btnExtend.setVisibility(View.VISIBLE);
            btnHighlight.setOnClickListener(this::onHighlightClick);
            btnExtend.setOnClickListener(this::onDefaultExtendClick);
        }
    }

    /**
     * Publishing a draft goes through the plan request, which uses the first plan returned.
     */
    private void onPublishDraftClick(View view) {
        requestExtendPlan(ad);
    }

    private void onExpiredExtendClick(View view) {
        extendAd();
    }

    /**
     * The analytics event is sent before the branch, so it is logged even when the extend flow
     * runs instead of the highlight flow.
     */
    private void onPendingHighlightClick(View view) {
        AnalyticsTracker.getInstance()
                .trackEvent("USER", "USER_AD_FEATURE_FROM_DETAIL",
                        StringUtils.valueOf(ad.getId()));
        // An expired ad without a pending plan has to be extended first. The extend flow starts
        // and a long toast explains why.
        if (ad.isExpired() && !ad.hasPlanInPending()) {
            extendAd();
            Toast.makeText(Encuentra24Application.getAppContext(),
                    ResourceUtils.getString(R.string.TR_ES_NECESARIO_ACTIVAR_EL_ANUNCIO),
                    Toast.LENGTH_LONG).show();
        } else {
            LaunchUtils.launchEditAdOption(this,
                    ad == null ? adapter.getAd(viewPager.getCurrentItem()) : ad, false);
        }
    }

    private void onPendingPayClick(View view) {
        AnalyticsTracker.getInstance()
                .trackEvent("PAYMENT", "PAYMENT_FROM_AD_PENDING",
                        StringUtils.valueOf(ad.getId()));
        // Opens payment for the ad's pending items. The boolean flags are passed through exactly
        // as written.
        LaunchUtils.launchPaymentResumeMethodsActivity(this, ad.getPendingItems(), ad,
                false, false,
                false, true);
    }

    private void onEditOptionClick(View view) {
        AnalyticsTracker.getInstance()
                .trackEvent("USER", "USER_AD_FEATURE_FROM_DETAIL",
                        StringUtils.valueOf(ad.getId()));
        LaunchUtils.launchEditAdOption(this,
                ad == null ? adapter.getAd(viewPager.getCurrentItem()) : ad, false);
    }

    private void onRepositionClick(View view) {
        AnalyticsTracker.getInstance()
                .trackEvent("USER", "USER_AD_REPOSITION_FROM_DETAIL",
                        StringUtils.valueOf(ad.getId()));
        // Passes the current repost state. The new value comes back through REQUEST_AD_REPOST in
        // onActivityResult.
        LaunchUtils.launchRepostAd(this, ad.getId(), ad.getRepost());
    }

    /**
     * Same highlight flow as onEditOptionClick, used in the fallback layout.
     */
    private void onHighlightClick(View view) {
        AnalyticsTracker.getInstance()
                .trackEvent("USER", "USER_AD_FEATURE_FROM_DETAIL",
                        StringUtils.valueOf(ad.getId()));
        LaunchUtils.launchEditAdOption(this,
                ad == null ? adapter.getAd(viewPager.getCurrentItem()) : ad, false);
    }

    private void onDefaultExtendClick(View view) {
        extendAd();
    }

    /**
     * Requests the image at 1x1 with memory and disk caching off and low priority, into a new
     * ImageView that is never attached. The request is made, but nothing is shown or kept.
     */
    private void loadHeaderImage(@Nullable Ad ad) {
        if (ad != null && ad.getBiurl() != null) {
            final RequestOptions options = new RequestOptions()
                    .override(1, 1)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);
            Glide.with(this)
                    .asDrawable()
                    .load(ad.getBiurl() + "&type=i")
                    .apply(options)
                    .into(new ImageView(this));
        }
    }

    /**
     * Pending ads go straight to payment. Any other ad fetches its plans by category slug and id,
     * then publishes with the first plan.
     */
    private void requestExtendPlan(Ad ad) {
        if (ad.isPending()) {
            LaunchUtils.launchPaymentResumeMethodsActivity(this, ad.getPendingItems(),
                    ad, false, false,
                    false, true);
        } else {
            // The progress dialog is shown as not cancelable (false) while plans load.
            setLoading(false);
            CachedCallService requestAdPlanService = new CachedCallService<>(
                    new AdPlansParser());
            requestAdPlanService.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            requestAdPlanService.executeAsync(new AdPlanRequest(ad.getCategorySlug(), ad.getId()),
                    new CallListener() {
                        @Override
                        public void onCallObtained(String requestId, ServiceResponse response) {
                            // Handlers show dialogs and rebuild views, so they run through
                            // runOnUiThread, which runs at once if already on the UI thread.
                            runOnUiThread(() -> handleExtendResponse(ad, response));
                        }

                        private void handleExtendResponse(Ad ad, ServiceResponse response) {
                            AnalyticsTracker.getInstance()
                                    .trackEvent("USER",
                                            "USER_AD_EXTEND_PLAN_FROM_DETAIL",
                                            StringUtils.valueOf(ad.getId()));
                            // Success needs both the success flag and the AdPlanResponse type. On
                            // the path where a plan is found, the dialog stays up, and
                            // publishDraftWithPlan hides it after its own request.
                            if (response.isSuccess() && response instanceof AdPlanResponse) {
                                AdPlanResponse adPlanResponse = (AdPlanResponse) response;
                                ArrayList<AdPlan> adPlans = adPlanResponse.getPlans();
                                // Only the first plan is used. A null list, an empty list or a
                                // null first entry just hides the dialog with no message.
                                if (adPlans != null && !adPlans.isEmpty() && adPlans.get(0) != null) {
                                    publishDraftWithPlan(ad, adPlans.get(0));
                                } else {
                                    hideLoading();
                                }
                            } else {
                                hideLoading();
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }

                        @Override
                        public void onError(ServiceError serviceError) {
                            runOnUiThread(() -> handleExtendError(serviceError));
                        }

                        private void handleExtendError(ServiceError serviceError) {
                            hideLoading();
                            if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        serviceError.getMessage());
                            } else {
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }
                    });
        }
    }

    /**
     * Sends an EditAdRequest for the ad with the chosen plan. On success it replaces the shown ad
     * with the server's copy, rebuilds the screen and, for a pending result, opens payment.
     */
    private void publishDraftWithPlan(final Ad ad, AdPlan adPlan) {
        setLoading(false);
        CachedCallService editService = new CachedCallService<>(
                new AdParser());
        EditAdRequest editAdRequest = new EditAdRequest(ad);
        editAdRequest.setPositionIds(ad, adPlan.getPlan(), null, true);
        editService.executeAsync(editAdRequest, new CallListener() {
            @Override
            public void onCallObtained(String requestId, ServiceResponse response) {
                runOnUiThread(() -> handlePublishResponse(ad, response));
            }

            private void handlePublishResponse(Ad ad, ServiceResponse response) {
                // Logged before the outcome is known, so failed publishes are counted too.
                AnalyticsTracker.getInstance()
                        .trackEvent("USER",
                                "USER_AD_PUBLISH_FROM_DRAFT",
                                StringUtils.valueOf(ad.getId()));
                hideLoading();
                if (response.isSuccess() && response instanceof AdResult) {
                    // The field takes the server's ad, while the parameter ad is still the old
                    // copy.
                    MyAdDetailActivity.this.ad = ((AdResult) response).getAd();
                    // Pending is checked before expired here, the reverse of the broadcast
                    // receiver, so an ad that is both becomes "pending" on this path.
                    if (MyAdDetailActivity.this.ad.isPending()) {
                        adStatus = "pending";
                    } else if (MyAdDetailActivity.this.ad.isExpired()) {
                        adStatus = "expired";
                    }
                    // Buttons are rebuilt first because both steps read the new adStatus, and the
                    // new adapter is then refreshed.
                    setupActionButtons();
                    setupViewPager();
                    adapter.notifyDataSetChanged();
                    // A freshly published pending ad goes straight to payment for its pending
                    // items.
                    if (MyAdDetailActivity.this.ad.isPending()) {
                        LaunchUtils.launchPaymentResumeMethodsActivity(MyAdDetailActivity.this,
                                MyAdDetailActivity.this.ad.getPendingItems(), MyAdDetailActivity.this.ad,
                                false, false, false, true);
                    }
                } else {
                    //this ad editing is known to have failed, publishing or simply updating.
                    //Error will be informed
                    DialogUtils.showErrorDialog(MyAdDetailActivity.this, null,
                            response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
                }
            }

            @Override
            public void onError(ServiceError serviceError) {
                runOnUiThread(() -> handlePublishError(serviceError));
            }

            private void handlePublishError(ServiceError serviceError) {
                hideLoading();
                if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
                    DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            serviceError.getMessage());
                } else {
                    DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            }
        });
    }

    /**
     * Interface entry point that runs the same extend flow as the buttons.
     */
    @Override
    public void onExtendClicked() {
        extendAd();
    }

    /**
     * With a connection, it fetches the ad's plans and opens the plan editor. Without one, it
     * shows a no-connection dialog whose button retries.
     */
    private void extendAd() {
        // Falls back to the ad on the current pager page when the field is null.
        final Ad ad = this.ad == null ? adapter.getAd(viewPager.getCurrentItem())
                : this.ad;
        if (NetworkUtils.isNetworkAvailable(this)) {
            setLoading(false);
            CachedCallService requestAdPlanService = new CachedCallService<>(
                    new AdPlansParser());
            requestAdPlanService.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            requestAdPlanService.executeAsync(new AdPlanRequest(ad.getCategorySlug(), ad.getId()),
                    new CallListener() {
                        @Override
                        public void onCallObtained(String requestId, ServiceResponse response) {
                            runOnUiThread(() -> handleEditPlanResponse(response, ad));
                        }

                        private void handleEditPlanResponse(ServiceResponse response, Ad ad) {
                            // Unlike the publish path, the dialog is hidden before either branch,
                            // because no second request follows.
                            hideLoading();
                            if (response.isSuccess() && response instanceof AdPlanResponse) {
                                AdPlanResponse adPlanResponse = (AdPlanResponse) response;
                                ArrayList<AdPlan> adPlans = adPlanResponse.getPlans();
                                // The whole plan list is passed on unfiltered, with no request
                                // code of its own.
                                LaunchUtils.launchEditAdPlan(MyAdDetailActivity.this, adPlans, ad, null);
                            } else {
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }

                        @Override
                        public void onError(ServiceError serviceError) {
                            runOnUiThread(() -> handleEditError(serviceError));
                        }

                        private void handleEditError(ServiceError serviceError) {
                            hideLoading();
                            if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        serviceError.getMessage());
                            } else {
                                DialogUtils.showErrorDialog(MyAdDetailActivity.this,
                                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }
                    });
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Each retry without a connection dismisses this dialog and shows a new one, so
            // retries repeat until the network is up.
            dialog.setOnClickListener(view -> onRetryExtend(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onRetryExtend(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        extendAd();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For REQUEST_AD_ADD, the plan key is checked before the option key, so a result carrying
        // both shows only the "extended" toast.
        if (requestCode == StaticResources.REQUEST_AD_ADD) {
            if (resultCode == RESULT_OK) {
                if (data.getExtras() != null && data.getExtras()
                        .containsKey("EXTRA_KEY_INTENT_ADD_AD_PLAN")) {
                    Toast.makeText(this,
                            ResourceUtils.getString(R.string.TR_SU_ANUNCIO_SE_HA_EXTENDIDO),
                            Toast.LENGTH_SHORT).show();
                } else if (data.getExtras() != null && data.getExtras()
                        .containsKey("EXTRA_KEY_INTENT_ADD_AD_OPTION")) {
                    Toast.makeText(this,
                            ResourceUtils.getString(R.string.TR_SU_ANUNCIO_SE_HA_RESALTADO),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == StaticResources.REQUEST_AD_REPOST && resultCode == RESULT_OK) {
            if (data.getExtras() != null && data.getExtras()
                    .containsKey("EXTRA_KEY_INTENT_REPOST")) {
                ad.setRepost(data.getStringExtra("EXTRA_KEY_INTENT_REPOST"));
            }
        }
    }

    @Override
    public void setLoading(boolean isCancelable) {
        // The flag is forwarded unchanged, and every call in this class passes false.
        showProgressDialog(isCancelable);
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current page under "currentAd", which onCreate reads back before
        // checking for null.
        outState.putParcelable("currentAd", adapter.getAd(viewPager.getCurrentItem()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void permissionGranted(String permission) {
        // The adapter exists only after setupViewPager has run, so the refresh is skipped before
        // then.
        if (adapter != null) {
            adapter.refreshPage(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and runs before the superclass teardown.
        unregisterReceiver(adUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            // Cleared before rebuilding, so one broadcast triggers a single extra rebuild.
            needsRefresh = false;
            setupViewPager();
            setupActionButtons();
        }
    }

    private void registerAdReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH");
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these two actions to this
        // receiver.
        registerReceiver(adUpdateReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }
}
