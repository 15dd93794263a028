/*
 * Shows one filtered section of the user's ads in a paged vertical list, and runs the per-ad
 * actions (pause, reactivate, publish, extend, feature, pay, reposition) against the backend. The
 * parent fragment must implement AdsCallback. It supplies per-section ad counts that decide
 * whether a list load runs, and onAdsUpdated asks it to refresh after an edit or when the fragment
 * stops with an action still pending. Loading starts only once the fragment is both started and
 * visible. Each request asks for ten ads per page, and the next page is requested when scrolling
 * nears the end. Replies to list loads and plain ad edits come through the shared CallListener
 * methods, which branch on the call id and post view work to the UI thread; price and plan lookups
 * use their own listeners. An HTML content box is also fetched each time the view is created and
 * shown in a transparent WebView.
 */
package com.renvarix.encuentra24.profile;

import android.app.Activity;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.deletionprice.DeletionPriceParser;
import com.renvarix.encuentra24.deletionprice.DeletionPriceRequest;
import com.renvarix.encuentra24.deletionprice.DeletionPriceResponse;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.api.user.ads.UserAdsParser;
import com.renvarix.encuentra24.api.user.ads.UserAdsRequest;
import com.renvarix.encuentra24.api.user.ads.UserAdsResult;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.profile.adapter.MyAdsAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.SpacesMyAdsItemDecoration;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;

/**
 * fragment to suport the fragments withing the my ads fragment
 *
 */
public class MyAdsFragment extends Fragment implements
        CallListener,
        MyAdsAdapter.AdActionListener {

    /**
     * Host activity, set in onAttach. Network calls, dialogs and reply handlers check it for null
     * before running, so work that arrives before attachment is dropped.
     */
    private Activity activity;
    private MyAdsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Filter key for this tab, read from the arguments. The value "active" also controls the
     * empty-state panel. While it is null, no adapter is built and no list load runs.
     */
    private String section;
    private FrameLayout layoutProgressGif;
    private RelativeLayout rlNoActiveAds;
    /**
     * Initial ads from the arguments, passed to the adapter as its list. Its size decides whether
     * the full-screen progress or the empty-state panel is shown.
     */
    private ArrayList<Ad> adsList = new ArrayList<>();
    private WebView contentBox;

    /**
     * A reset load runs only when both flags are true, so whichever of onStart and
     * setUserVisibleHint comes second triggers it.
     */
    private boolean isStarted = false;
    private boolean isVisible = false;

    /**
     * 1-based page last requested or confirmed by the server. A totalPages of 0 means no paging
     * info has arrived yet, so scrolling requests no further pages.
     */
    private int currentPage = 1;
    private int totalPages = 0;
    /**
     * Set when a list load is sent and cleared by its reply or error handler. While it is set,
     * scroll-triggered paging is held back.
     */
    private boolean isRequestInProgress;
    /**
     * Set by actions that change an ad or open another screen for it, and cleared by any reply or
     * error through the shared listener. If it is still set at onStop, the parent is asked to
     * refresh.
     */
    private boolean pendingRequest;

    private AdsCallback callback;


     /**
      * Packs the section, the count and the initial ads list into the arguments under fixed keys.
      * onCreate reads back the section and the list; the count is stored but not read there.
      */
     public static MyAdsFragment newInstance(String section, int count, ArrayList<Ad>adsList) {
        MyAdsFragment fragment = new MyAdsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_KEY_INTENT_AD_FILTER", section);
        bundle.putInt("EXTRA_KEY_INTENT_AD_COUNT", count);
        bundle.putParcelableArrayList("EXTRA_KEY_INTENT_ADS_LIST", adsList);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resolves the parent callback before anything uses it. A parent that does not implement
        // AdsCallback makes this throw ClassCastException, so the fragment must be nested inside
        // one.
        onAttachToParentFragment(getParentFragment());

        if (getArguments() != null) {
            this.section = getArguments().getString("EXTRA_KEY_INTENT_AD_FILTER");
            // Keeps the empty default list when the arguments carry none, so adsList stays
            // non-null from here on.
            if(getArguments().getParcelableArrayList("EXTRA_KEY_INTENT_ADS_LIST")!= null){
                adsList = getArguments().getParcelableArrayList("EXTRA_KEY_INTENT_ADS_LIST");
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_ads, container, false);
        rlNoActiveAds = view.findViewById(R.id.rl_no_active_ads);
        TextView tvNoActiveAdsTitle = view.findViewById(R.id.tv_no_active_ads_title);
        tvNoActiveAdsTitle.setText(ResourceUtils.getString(R.string.TR_SIN_ANUNCIOS_ACTIVOS));
        TextView tvNoActiveAdsSubTitle = view.findViewById(R.id.tv_no_active_ads_subtitle);
        tvNoActiveAdsSubTitle.setText(ResourceUtils.getString(R.string.TR_SIN_ANUNCIOS_ACTIVOS_SUBTITULO));
        layoutProgressGif = view.findViewById(R.id.layout_progress_gif);
        mRecyclerView = view.findViewById(R.id.recycler_category);
        // Declared final so the scroll listener below can query the last fully visible position.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_my_ads);
        // Add the decoration to the recyclerView.
        mRecyclerView.addItemDecoration(new SpacesMyAdsItemDecoration(spacing));
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked example: after page 1 returns 10 ads, the next page is requested once a
                // position above 5 (10 - 5) is fully visible, that is from position 6, provided no
                // load is running and currentPage < totalPages. The page number is raised before
                // the call, and the failure paths step it back.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() > mAdapter.getItemCount() - 5 && !isRequestInProgress &&
                        (currentPage < totalPages)) {
                    currentPage++;
                    launchFindMyAdsService(false);
                } else if (!recyclerView.canScrollVertically(1) && isRequestInProgress && mAdapter.getItemCount() != 0 && currentPage != 1) {
                    showFullProgress();
                }
            }


        });

        // Must run before any scroll event, because the listener dereferences mAdapter. The
        // adapter is built only when both the activity and the section are known.
        setAdapter();

        // Active tab with no initial ads starts with the empty-state panel visible. A later list
        // load or setAdsList can hide it.
        if (section != null && section.equals("active") && adsList.size() ==  0) {
         rlNoActiveAds.setVisibility(View.VISIBLE);
        }
        contentBox = view.findViewById(R.id.content_box);
        // Color 0 gives a fully transparent background, and software rendering lets the HTML blend
        // over the layout behind it.
        contentBox.setBackgroundColor(0);
        contentBox.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        contentBox.getSettings().setDefaultTextEncodingName("utf-8");
        // Runs on every view creation; the reply can come from a cache kept for up to 24 hours.
        launchContentBoxService();

        return view;
    }

    /**
     * Marks the fragment started, and loads page 1 right away only if it is already visible;
     * otherwise setUserVisibleHint triggers the load later.
     */
    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;

        if (isVisible) {
            launchFindMyAdsService(true);
        }
    }

    /**
     * Records visibility and, once started, reloads from page 1 each time the tab becomes visible.
     * A BadParcelableException from the superclass is printed and swallowed, so the flag is still
     * updated.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        try {
            super.setUserVisibleHint(isVisibleToUser);
        } catch (BadParcelableException ex) {
            ex.printStackTrace();
        }

        this.isVisible = isVisibleToUser;

        if (isStarted && isVisibleToUser) {
            launchFindMyAdsService(true);
        }
    }

    private void showFullProgress() {
        layoutProgressGif.setVisibility(View.VISIBLE);
    }

    private void hideFullProgress() {
        layoutProgressGif.setVisibility(View.GONE);
    }

    /**
     * Replaces the adapter contents with the given ads. If the parent reports more ads for this
     * section than were given, for example a count of 25 with 10 ads, it reloads from page 1. Does
     * nothing before the adapter exists.
     */
    public void setAdsList(ArrayList<Ad> adsList) {
        if (mAdapter != null) {
            mAdapter.clearAds();

            mAdapter.addAds(adsList);

            //volver a realizar llamada en caso que la cantidad sea mayor al tamaño del listado
            if (callback.getAdsCount(this.section) > adsList.size()) {
                launchFindMyAdsService(true);
            }
        }
    }
    /**
     * Reset list pagination data
     */
    private void resetList() {
        currentPage = 1;
        totalPages = 0;
    }

    /**
     * Loads the current page, or page 1 when reset is true. It requires the activity and the
     * section. When offline it shows a retry dialog that repeats the call with the same reset
     * flag. The request is sent only when the parent reports a count above 0 for this section;
     * otherwise it only updates the active tab's empty-state panel.
     */
    public void launchFindMyAdsService(boolean reset) {

        if (reset) {
            resetList();
        }
        // Check if the internet connection is available before launching the call
        if (activity != null && section != null) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                isRequestInProgress = true;

                CachedCallService service = new CachedCallService<>(new UserAdsParser());

                final UserAdsRequest request = new UserAdsRequest();
                request.setPage(currentPage);
                // Page size of 10, which is the basis for the "- 5" prefetch threshold worked
                // through in the scroll listener.
                request.setPerPage(10);
                request.setFilter(section);

                if (callback.getAdsCount((section)) > 0) {

                    // The full overlay is used only when nothing is on screen yet; later pages
                    // load behind the visible list.
                    if (adsList.size() == 0) {
                        showFullProgress();
                    }
                    // The reply returns to this fragment's own onCallObtained or onError.
                    service.executeAsync(request, MyAdsFragment.this);
                } else if (section.equals("active") && adsList.size() != 0) {
                    rlNoActiveAds.setVisibility(View.GONE);
                } else if (section.equals("active") && adsList.size() == 0) {
                    rlNoActiveAds.setVisibility(View.VISIBLE);
                }
            } else {
                final NetworkConnectionDialog dialog = NetworkConnectionDialog
                        .newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                                ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
                dialog.setOnClickListener(view -> {
                    dialog.dismiss();
                    launchFindMyAdsService(reset);
                });

                // The dialog is shown only while a fragment manager exists, the activity is not
                // finishing and the fragment is started, so nothing is shown to a screen that is
                // going away.
                if (getFragmentManager() != null && !activity.isFinishing() && isStarted) {
                    dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host context is cast directly, so the fragment must be attached to an Activity.
        this.activity = (Activity) context;
    }

    private void onAttachToParentFragment(Fragment parentFragment) {

        try {
            this.callback = (AdsCallback) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement callbackGoogleLogin");
        }
    }

    private void setAdapter() {

        // The adapter keeps this fragment as its action listener, so its row buttons call back
        // into the handlers below.
        if (activity != null && section != null) {
            mAdapter = new MyAdsAdapter(activity, adsList, this, section);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    //region View events
    @Override
    public void onItemClicked(Ad item, String section) {

        // Pops the back stack first, then opens the detail screen for the ad and section passed by
        // the adapter.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }

        if (activity != null) {


            LaunchUtils.launchMyAdDetailActivity(activity, item, section);

        }


    }

    /**
     * Marks an action as pending and shows the overlay, then asks the server what disabling costs
     * before anything is changed.
     */
    @Override
    public void onPauseClicked(final Ad item, final int position) {

        pendingRequest = true;

        showFullProgress();

        checkCanDisable(item, position);
    }

    private void checkCanDisable(final Ad item, final int position) {

        // Asks for the price of the "disable" action for this ad's id.
        final DeletionPriceRequest request = new DeletionPriceRequest(item.getId(), "disable");

        final CachedCallService service = new CachedCallService<>(new DeletionPriceParser());
        // Uses its own listener rather than the fragment's, so the reply keeps the item and row
        // position it belongs to.
        service.executeAsync(request, new CallListener() {
            @Override
            public void onCallObtained(String callId, final ServiceResponse response) {

                // Both handlers touch views, so they are posted to the UI thread.
                activity.runOnUiThread(() -> onDeletionPriceResponse(response, item, position));
            }

            @Override
            public void onError(final ServiceError mError) {

                activity.runOnUiThread(() -> onRequestError(mError));
            }

            private void onDeletionPriceResponse(ServiceResponse response, Ad item, int position) {

                hideFullProgress();

                DeletionPriceResponse priceResponse = (DeletionPriceResponse) response;

                // An unsuccessful price reply only hides the overlay; the ad is left as it is.
                if (priceResponse.isSuccess()) {
                    // A cost above 0 needs the user's consent through the dialog. A free disable
                    // removes the row at once, then sends the edit, so the list changes before the
                    // server confirms.
                    if (priceResponse.getCost() > 0) {
                        showDeletionHasCostDialog(item, priceResponse, position);
                    } else {
                        mAdapter.removeAd(item, position);

                        disableAd(item);
                    }
                }
            }

            private void onRequestError(ServiceError sError) {

                hideFullProgress();

                if (sError != null && !StringUtils.isEmpty(sError.getMessage())) {
                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), sError.getMessage());
                } else {
                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            }
        });
    }


    /**
     * Builds an edit request with the ad's current position ids and disapproves it, logs the
     * analytics event, then sends it. The reply goes to the edit branch of onCallObtained, which
     * picks the enabled or disabled toast from result.isApprovedUser().
     */
    private void disableAd(final Ad item) {

        final EditAdRequest request = new EditAdRequest(item);
        request.setPositionIds(item, null, null, true);
        request.disapprove();


        AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_DISABLE", StringUtils.valueOf(item.getId()));

        final CachedCallService service = new CachedCallService<>(new AdParser());
        service.executeAsync(request, MyAdsFragment.this);
    }


    /**
     * The positive button depends on whether the credits cover the cost. With cost 5 and credits 8
     * it reads "disable", removes the row and disables the ad. With cost 5 and credits 3 it reads
     * "buy credits" and opens the credit plans screen.
     */
    private void showDeletionHasCostDialog(final Ad item, DeletionPriceResponse response, final int position) {

        final View dialogView = new MaterialDialog.Builder(activity)
                .title(ResourceUtils.getString(R.string.TR_DESACTIVAR_ANUNCIO_TITLE_DIALOG))
                .customView(R.layout.dialog_ad_deletion_price, true)
                .positiveText(ResourceUtils.getString(response.getCost() <= response.getCredits() ? R.string.TR_DESACTIVAR : R.string.TR_COMPRAR_CREDITOS))
                .onPositive((dialog1, which) -> {

                    if (response.getCost() <= response.getCredits()) {
                        mAdapter.removeAd(item, position);

                        disableAd(item);
                    } else {
                        LaunchUtils.launchCreditPlansActivity(activity);
                    }
                })
                .negativeText(ResourceUtils.getString(R.string.TR_CANCELAR))
                .negativeColor(ContextCompat.getColor(activity, R.color.text_base_80))
                .show().getCustomView();

        // The custom view is filled only when the dialog returns one; the dialog is already
        // showing at this point.
        if (dialogView != null) {

            TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_content);
            tvContent.setText(response.getMessage());

            TextView tvCreditsAvailableLabel = (TextView) dialogView.findViewById(R.id.tv_credits_available_label);
            tvCreditsAvailableLabel.setText(String.format("%s:", ResourceUtils.getString(R.string.TR_CREDITO_DISPONIBLE)));

            TextView tvCreditsAvailabelValue = (TextView) dialogView.findViewById(R.id.tv_credits_available_value);
            // Credits are shown as "$" plus the raw value, in the accent color when they cover the
            // cost and in red otherwise.
            tvCreditsAvailabelValue.setText(String.format("$%s", response.getCredits()));
            tvCreditsAvailabelValue.setTextColor(response.getCost() <= response.getCredits() ? ContextCompat.getColor(activity, R.color.accent) : ContextCompat.getColor(activity, R.color.red));

            TextView tvTotalCostLabel = (TextView) dialogView.findViewById(R.id.tv_total_cost_label);
            tvTotalCostLabel.setText(ResourceUtils.getString(R.string.TR_COSTE_TOTAL));

            TextView tvTotalCostValue = (TextView) dialogView.findViewById(R.id.tv_total_cost_value);
            tvTotalCostValue.setText(String.format("$%s", response.getCost()));

            TextView tvTotalCostRepeat = (TextView) dialogView.findViewById(R.id.tv_total_cost_repeat);
            tvTotalCostRepeat.setText(ResourceUtils.getString(R.string.TR_EN_CREDITOS_VIRTUALES));
        }
    }

    /**
     * Counterpart of disableAd: it approves the ad through the same edit request, with no price
     * check. The overlay stays up until the shared listener handles the reply.
     */
    @Override
    public void onReactivate(Ad item) {

        pendingRequest = true;

        showFullProgress();

        final EditAdRequest request = new EditAdRequest(item);
        request.setPositionIds(item, null, null, true);
        request.approve();

        AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_ENABLE", StringUtils.valueOf(item.getId()));

        final CachedCallService service = new CachedCallService<>(new AdParser());
        service.executeAsync(request, MyAdsFragment.this);
    }

    @Override
    public void onPublish(final Ad item) {

        pendingRequest = true;

        // An ad with unpaid pending items goes straight to the payment screen. Otherwise the plans
        // for its category are fetched and the ad is published with the first plan. pendingRequest
        // is set in both cases.
        if (item.isPending()) {
            LaunchUtils.launchPaymentResumeMethodsActivity(activity, item.getPendingItems(), item, false, false, false,true);
        } else {
            if (activity != null) {

                // Check if the internet connection is available before launching the call
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    showFullProgress();

                    final AdPlanRequest request = new AdPlanRequest(item.getCategorySlug(), item.getId());

                    CachedCallService service = new CachedCallService<>(new AdPlansParser());
                    // Plan lists are cached for two hours, a twelfth of the day used for the content
                    // box.
                    service.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
                    service.executeAsync(request, new CallListener() {
                        @Override
                        public void onCallObtained(String callId, final ServiceResponse response) {

                            activity.runOnUiThread(() -> onPlansResponse(item, response));
                        }

                        @Override
                        public void onError(ServiceError mError) {

                            activity.runOnUiThread(() -> onPlansError(mError));
                        }

                        private void onPlansResponse(Ad item, final ServiceResponse response) {

                            // The event is logged for every reply, whether it succeeds or fails.
                            AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_EXTEND_PLAN_FROM_LIST", StringUtils.valueOf(item.getId()));

                            if (response.isSuccess() && response instanceof AdPlanResponse) {
                                ArrayList<AdPlan> plans = ((AdPlanResponse) response).getPlans();

                                // The first plan in the list is used as the mandatory plan. A null
                                // or empty list, or a null first entry, shows the generic error
                                // instead.
                                if (plans != null && !plans.isEmpty() && plans.get(0) != null) {
                                    editAdWithMandatoryPlan(item, plans.get(0));
                                } else {
                                    hideFullProgress();

                                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                                }
                            } else {
                                hideFullProgress();

                                DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }

                        private void onPlansError(ServiceError mError) {
                            hideFullProgress();

                            if (mError != null && !StringUtils.isEmpty(mError.getMessage())) {
                                DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), mError.getMessage());
                            } else {
                                DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                            }
                        }
                    });
                } else {
                    final NetworkConnectionDialog dialog = NetworkConnectionDialog
                            .newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
                    dialog.setOnClickListener(view -> {
                        dialog.dismiss();
                        // The retry button runs the whole publish flow again, including the
                        // pending-payment check.
                        onPublish(item);
                    });

                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
                    }
                }
            }
        }
    }

    /**
     * Sends an edit that sets the chosen plan's id as the ad's position ids. If the returned ad
     * still has pending payment, the payment screen opens; otherwise the parent is asked to
     * refresh. The overlay is shown here and hidden by either handler.
     */
    private void editAdWithMandatoryPlan(final Ad item, final AdPlan plan) {

        showFullProgress();

        final EditAdRequest request = new EditAdRequest(item);
        request.setPositionIds(item, plan.getPlan(), null, true);

        final CachedCallService service = new CachedCallService<>(new AdParser());
        service.executeAsync(request, new CallListener() {
            @Override
            public void onCallObtained(String callId, final ServiceResponse response) {

                // The reply is dropped while no activity is attached.
                if (activity != null) {
                    activity.runOnUiThread(() -> onPublishResponse(item, response));

                }
            }

            @Override
            public void onError(ServiceError mError) {

                if (activity != null) {
                    activity.runOnUiThread(() -> onPublishError(mError));
                }
            }

            private void onPublishResponse(Ad item, ServiceResponse response) {

                AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_PUBLISH_FROM_DRAFT", StringUtils.valueOf(item.getId()));

                hideFullProgress();

                if (response.isSuccess() && response instanceof AdResult) {
                    Ad result = ((AdResult) response).getAd();

                    if (result.isPending()) {
                        LaunchUtils.launchPaymentResumeMethodsActivity(activity, result.getPendingItems(), result, false, false, false,true);
                    } else {

                        callback.onAdsUpdated();
                    }
                } else {
                    // A failed or wrongly typed reply shows the response's error message, with the
                    // update-error text passed as the alternative.
                    DialogUtils.showErrorDialog(activity, null, response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
                }
            }

            private void onPublishError(ServiceError mError) {

                hideFullProgress();

                if (mError != null && !StringUtils.isEmpty(mError.getMessage())) {
                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), mError.getMessage());
                } else {
                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            }
        });
    }

    /**
     * Fetches the plans for the ad's category and opens the plan editing screen with the returned
     * list. The retry dialog runs onExtend again. Unlike the other actions, this does not set
     * pendingRequest.
     */
    @Override
    public void onExtend(final Ad item) {

        if (activity != null) {

            // Check if the internet connection is available before launching the call
            if (NetworkUtils.isNetworkAvailable(activity)) {
                showFullProgress();

                final AdPlanRequest request = new AdPlanRequest(item.getCategorySlug(), item.getId());

                CachedCallService service = new CachedCallService<>(new AdPlansParser());
                service.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
                service.executeAsync(request, new CallListener() {
                    @Override
                    public void onCallObtained(String callId, final ServiceResponse response) {
                        activity.runOnUiThread(() -> onExtendPlansResponse(item, response));
                    }

                    @Override
                    public void onError(ServiceError mError) {

                        activity.runOnUiThread(() -> onExtendError(mError));
                    }

                    private void onExtendPlansResponse(Ad item, final ServiceResponse response) {

                        // The overlay is hidden before the reply is checked, so it goes away on
                        // both outcomes.
                        hideFullProgress();

                        AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_EXTEND_PLAN_FROM_LIST", StringUtils.valueOf(item.getId()));

                        if (response.isSuccess() && response instanceof AdPlanResponse) {
                            ArrayList<AdPlan> plans = ((AdPlanResponse) response).getPlans();

                            LaunchUtils.launchEditAdPlan(activity, plans, item, null);
                        } else {
                            DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                        }
                    }

                    private void onExtendError(ServiceError mError) {
                        hideFullProgress();

                        if (mError != null && !StringUtils.isEmpty(mError.getMessage())) {
                            DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), mError.getMessage());
                        } else {
                            DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                        }

                    }
                });
            } else {
                final NetworkConnectionDialog dialog = NetworkConnectionDialog
                        .newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                                ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
                dialog.setOnClickListener(view -> {
                    dialog.dismiss();
                    onExtend(item);
                });

                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
                }
            }
        }
    }


    @Override
    public void onResaltar(Ad item) {
        if (activity != null) {
            //enviar evento a analiticas
            AnalyticsTracker.getInstance().trackEvent("USER","USER_AD_FEATURE_FROM_LIST",StringUtils.valueOf(item.getId()));
        }
        // An expired ad with no plan in pending has to be reactivated first, so the extend flow
        // runs and a toast explains why. Any other ad opens the edit-option screen.
        if (item.isExpired() && !item.hasPlanInPending()) {
            onExtend(item);
            Toast.makeText(Encuentra24Application.getAppContext(), ResourceUtils.getString(R.string.TR_ES_NECESARIO_ACTIVAR_EL_ANUNCIO), Toast.LENGTH_LONG).show();
        }else {
            LaunchUtils.launchEditAdOption(activity, item, false);
        }
    }

    @Override
    public void onPay(Ad item) {
        // Marked pending so the parent refreshes when the payment screen covers this fragment and
        // onStop runs.
        pendingRequest = true;

        AnalyticsTracker.getInstance().trackEvent("PAYMENT","PAYMENT_FROM_AD_PENDING",StringUtils.valueOf(item.getId()));

        LaunchUtils.launchPaymentResumeMethodsActivity(activity, item.getPendingItems(), item, false, false, false,true);
    }

    @Override
    public void onReposition(Ad item) {
        // Opens the repost screen with the ad's id and repost data. This is not marked pending, so
        // onStop does not refresh the parent for it.
        AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_REPOSITION_FROM_LIST", StringUtils.valueOf(item.getId()));
        LaunchUtils.launchRepostAd(activity, item.getId(), item.getRepost());
    }
    //endregion

    //region CallListener implementation
    @Override
    public void onCallObtained(String callId, final ServiceResponse response) {

        // Any reply is ignored while no activity is attached. Otherwise pendingRequest is cleared
        // for every call id, including the content box.
        if (activity != null) {
            pendingRequest = false;

            if ("SERVICE_USER_ADS".equals(callId)) {
                activity.runOnUiThread(() -> {
                    hideFullProgress();

                    if (response.isSuccess() && response instanceof UserAdsResult) {
                        // The first page, or an empty list, replaces the adapter contents with
                        // animation; later pages are appended.
                        if (adsList.size() == 0 || currentPage == 1) {
                            mAdapter.setAnimate(true);

                            mAdapter.clearAds();
                        }

                        mAdapter.addAds(((UserAdsResult) response).getAds());
                        // The server's page numbers are adopted. With currentPage 2 and totalPages
                        // 3, the next scroll asks for page 3, and after that paging stops because
                        // 3 < 3 is false.
                        currentPage = ((UserAdsResult) response).getCurrentPage();
                        totalPages = ((UserAdsResult) response).getTotalPages();
                        // Pings the BI URL once for each successful page reply.
                        callBIUrl(((UserAdsResult) response));
                        isRequestInProgress = false;

                        if (section.equals("active") && adsList.size() != 0) {
                            rlNoActiveAds.setVisibility(View.GONE);
                        } else if (section.equals("active") && adsList.size() == 0) {
                            rlNoActiveAds.setVisibility(View.VISIBLE);
                        }
                    } else {
                        isRequestInProgress = false;
                        // A failed page rolls back the increment the scroll listener made, so the
                        // same page is asked for again on the next scroll. Page 1 is never
                        // decremented.
                        if (currentPage > 1) {
                            currentPage--;
                        }
                        DialogUtils.showErrorDialog(activity, null, response.getErrorMessage());
                    }
                });


            } else if ("SERVICE_EDIT_AD".equals(callId)) {
                activity.runOnUiThread(() -> {
                    hideFullProgress();

                    if (response.isSuccess() && response instanceof AdResult) {
                        Ad result = ((AdResult) response).getAd();

                        // Asks the parent to refresh, then the toast reports enabled or disabled
                        // from the returned ad's approval state.
                        callback.onAdsUpdated();

                        String message = result.isApprovedUser() ?
                                ResourceUtils.getString(R.string.TR_AD_ENABLED_SUCCESS) :
                                ResourceUtils.getString(R.string.TR_AD_DISABLED_SUCCESS);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showErrorDialog(activity, null, response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
                    }
                });
            } else if ("SERVICE_DELETE_AD".equals(callId)) {
                activity.runOnUiThread(() -> {
                    hideFullProgress();

                    if (response.isSuccess()) {
                        // A successful delete reloads the list from page 1, and the success text
                        // is shown through the error-dialog helper with no title.
                        launchFindMyAdsService(true);

                        String message = ResourceUtils.getString(R.string.TR_AD_DELETED_SUCCESS);
                        DialogUtils.showErrorDialog(activity, null, message);
                    } else {
                        DialogUtils.showErrorDialog(activity, null, response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_DELETING_AD)));
                    }
                });

            }

            else if ("CONTENT_BOX".equals(callId)) {
                // A content box reply that failed or has the wrong type is dropped without any
                // message.
                if (!response.isSuccess() || !(response instanceof ContentBoxResponse)) {
                    return ;
                }
                if (getActivity() != null) {
                    // Loads the HTML with an empty base URL and a UTF-8 content type. It is posted
                    // only while getActivity() is non-null.
                    getActivity().runOnUiThread(() -> contentBox.loadDataWithBaseURL("", ((ContentBoxResponse) response).getContent(), "text/html; charset=utf-8", null, null));
                }
            }
        }
    }

    @Override
    public void onError(final ServiceError mError) {
        // Shared error handler. It clears pendingRequest even when no activity is attached.
        pendingRequest = false;

        if (activity != null) {
            activity.runOnUiThread(() -> {
                hideFullProgress();

                // If a list load was in flight, it is cleared and the page is stepped back, just
                // as for a failed list reply.
                if (isRequestInProgress) {
                    isRequestInProgress = false;
                    if (currentPage > 1) {
                        currentPage--;
                    }
                }

                // A dialog appears only when the error has a non-empty message; otherwise hiding
                // the overlay is the only visible effect.
                if (mError != null && !StringUtils.isEmpty(mError.getMessage())) {
                    DialogUtils.showErrorDialog(activity, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), mError.getMessage());
                }
            });
        }
    }
    //endregion


    private void callBIUrl(UserAdsResult response) {
        // Requests the BI URL by loading it as a 1x1 image into a throwaway ImageView that is
        // never added to the screen. Memory and disk caching are off and priority is low, so each
        // call reaches the network again.
        if (response.getBiUrl() != null && getActivity() != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);
            Glide
                    .with(getActivity())
                    .asDrawable()
                    .load(response.getBiUrl())
                    .apply(requestOptions)
                    .into(new ImageView(getActivity()));
        }

    }

    @Override
    public void onStop() {
        // An action left pending, for example one that opened another screen, makes the parent
        // refresh its counts and lists. The flag is then cleared and the next started-and-visible
        // pair reloads.
        if (pendingRequest) {
            callback.onAdsUpdated();
        }

        isStarted = false;

        super.onStop();
    }

    /**
     * Contract the parent fragment must implement. getAdsCount returns the known total for a
     * section; it is used to skip loads for empty sections and to decide reloads in setAdsList.
     * onAdsUpdated asks the parent to refresh after changes.
     */
    public interface AdsCallback {

        int getAdsCount(String section);

        void onAdsUpdated();
    }

    private void launchContentBoxService() {
        // Requests a fixed content key with a 24-hour cache. The reply arrives in the content box
        // branch of onCallObtained.
        final CachedCallService cachedCallService = new CachedCallService<>(new ContentBoxParser());
        cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        cachedCallService.executeAsync(new ContentBoxRequest("content_publish_info_options_mobile"), this);
    }
}
