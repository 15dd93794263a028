/*
 * Shows another user's public profile and the ads that user has published, and lets the viewer
 * contact the advertiser about any of those ads. onCreate reads the user id, binds views, sets up
 * the ad grid and requests the profile. A successful profile response fills the header and starts
 * paging ads through the shared AdSearchCache singleton, which holds the current page and total
 * across calls. Both network services report back to this activity as CallListener, and
 * handleResponse tells them apart by action string. The contact bottom sheet comes from a ViewStub
 * that is inflated on first use, so its view fields are null until setContactOptions runs.
 */
package com.renvarix.encuentra24.profile;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.ads.AdSearchCache;
import com.renvarix.encuentra24.ads.list.AdContactDialog;
import com.renvarix.encuentra24.ads.list.adapter.AdActionListener;
import com.renvarix.encuentra24.ads.list.adapter.ListAdsAdapter;
import com.renvarix.encuentra24.ads.list.sort.SortHolder;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.api.publicprofile.AdsPublicProfileRequest;
import com.renvarix.encuentra24.net.ads.track.AdTrackService;
import com.renvarix.encuentra24.net.ads.trackrequest.AdTrackRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileParser;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileRequest;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.UserPublicProfile;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.DrawableUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;
import com.renvarix.encuentra24.utils.SpacesAdsListItemDecoration;
import com.renvarix.encuentra24.utils.StaticResources;
import com.renvarix.encuentra24.utils.customtabs.CustomTabActivityHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublicProfileActivity extends PermissionCheck implements AdContactDialog.AttachListener,
        AdActionListener, ListAdsAdapter.RequestGate, CallListener, CustomTabActivityHelper.ConnectionCallback {

    // ARGUMENTS
    private long userId;
    /**
     * Position in the business image list of the next slideshow image; it wraps back to 0 after
     * the last image, whether that image loaded or failed.
     */
    private int slideshowIndex = 0;
    private final Handler handler = new Handler();
    private Runnable slideshowRunnable;
    /**
     * True until the first slideshow run, so the first image goes into the switcher's current view
     * and later ones into its next view.
     */
    private boolean showFirstImage = true;

    // Views
    private boolean detailsExpanded;
    private CircleImageView profilePhoto;
    private ImageSwitcher imageSwitcher;
    private View backgroundPattern;
    private TextView usernameText;
    private TextView adsNumberText;
    private TextView memberSinceText;
    private TextView profileIdText;
    private TextView locationText;
    private TextView webText;
    private CustomTabActivityHelper customTabHelper;
    // Broker
    private LinearLayout brokerLicenseLayout;
    private TextView brokerLicenseText;
    // More Details
    private ImageView chevronIcon;
    private LinearLayout moreDetailsContent;
    private LinearLayout locationLayout;
    private LinearLayout webLayout;
    private ImageButton callButton;
    // Reputation
    private ProgressBar reputationProgress;
    private TextView progressText;
    /**
     * Counts the banner-type items seen across every page loaded since the last refresh;
     * refreshBannerOrder uses its remainder to decide which grid column a banner should land in.
     * reloadAds resets it to 0.
     */
    private int bannerCounter = 0;

    // Verification
    private ImageView verifiedE24Icon;
    private ImageView verifiedFacebookIcon;

    // DATA RECEIVED
    private UserPublicProfile profile;
    // Ads
    private ArrayList<Ad> ads;
    private StaggeredGridLayoutManager layoutManager;
    private ListAdsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * True while an ads page request is in flight. It blocks the scroll listener from requesting
     * another page and makes isRequestInProgress defer ad actions.
     */
    private boolean loadingAds;
    private View dimBackground;
    private FrameLayout callLayout;
    private FrameLayout smsLayout;
    private FrameLayout whatsappLayout;
    private View contactOptionsView;
    private TextView phoneText;
    private TextView callText;
    private ImageView callIcon;
    private TextView smsText;
    private TextView whatsappText;
    private ImageView emailIcon;
    private AdContactDialog adActions;

    /**
     * One deferred ad action, saved by isRequestInProgress while a page is loading and replayed in
     * handleResponse once that page is shown. A newer request overwrites an older one, so only the
     * last is replayed.
     */
    private Ad pendingAd;
    private boolean pendingFlag;
    private int pendingPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_profile);

        // The order matters: readExtras must set userId before loadProfile builds the request, and
        // setupRecycler must create the adapter and swipe layout before any response can reach
        // handleResponse or stopRefreshing.
        readExtras();
        bindViews();
        setupRecycler();
        loadProfile();

        customTabHelper = new CustomTabActivityHelper();
        customTabHelper.setConnectionCallback(this);
        // Paired with unregisterReceiver in onDestroy, so the receiver stays active for the whole
        // life of the activity, including while it is in the background.
        registerFavoriteReceiver();
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id or missing extras both close the screen. finish() only schedules the
            // close, so onCreate still goes on to bind views and request a profile with userId
            // left at 0.
            if (extras.containsKey("EXTRA_KEY_INTENT_USER_ID")) {
                userId = extras.getLong("EXTRA_KEY_INTENT_USER_ID");
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void bindViews() {
        final CoordinatorLayout root = findViewById(R.id.root);

        // Negative bottom margin on the collapsing toolbar from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CollapsingToolbarLayout collapsingLayout = findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) collapsingLayout.getLayoutParams();
            layoutParams.bottomMargin = DimenUtils.dpToPx(this, -20);
            collapsingLayout.setLayoutParams(layoutParams);
        }

        imageSwitcher = findViewById(R.id.view_switcher);
        Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        imageSwitcher.setInAnimation(in);
        imageSwitcher.setOutAnimation(out);
        profilePhoto = findViewById(R.id.cv_profile_photo);
        backgroundPattern = findViewById(R.id.background_pattern);
        progressText = findViewById(R.id.tv_progress);
        reputationProgress = findViewById(R.id.progress_reputation);
        verifiedE24Icon = findViewById(R.id.iv_profile_verified_e24);
        verifiedFacebookIcon = findViewById(R.id.iv_profile_verified_facebook);
        usernameText = findViewById(R.id.tv_profile_username);
        adsNumberText = findViewById(R.id.tv_profile_ads_number);

        // More Details
        LinearLayout moreDetailsLayout = findViewById(R.id.ll_profile_more_details);
        TextView moreDetailsText = findViewById(R.id.tv_profile_more_details);
        moreDetailsText.setText(ResourceUtils.getString(R.string.TR_MAS_DETALLES));

        brokerLicenseLayout = findViewById(R.id.ll_profile_real_estate_broker_license);
        brokerLicenseText = findViewById(R.id.tv_real_estate_broker_license);
        chevronIcon = findViewById(R.id.iv_chevron_more_details);
        memberSinceText = findViewById(R.id.tv_profile_member_since);
        profileIdText = findViewById(R.id.tv_profile_id);
        locationLayout = findViewById(R.id.ll_profile_location);
        locationText = findViewById(R.id.tv_profile_location);
        webLayout = findViewById(R.id.ll_profile_web);
        webText = findViewById(R.id.tv_profile_web);
        webText.setText(ResourceUtils.getString(R.string.TR_WEB_DEL_ANUNCIANTE));
        moreDetailsContent = findViewById(R.id.ll_profile_more_details_content);

        // The lambda captures the root so that toggleMoreDetails can animate the whole coordinator
        // layout.
        moreDetailsLayout.setOnClickListener(view -> toggleMoreDetails(root, view));

        findViewById(R.id.ibtn_profile_back).setOnClickListener(view -> goBack(view));
        findViewById(R.id.ibtn_profile_share).setOnClickListener(view -> shareProfile(view));
        callButton = findViewById(R.id.ibtn_call_public_profile);
        // The call button starts hidden and is shown by showProfile only when the profile has a
        // phone number, so callPhone only runs once a profile is loaded.
        callButton.setOnClickListener(view -> callPhone(view));
    }

    private void toggleMoreDetails(CoordinatorLayout root, View view) {
        // beginDelayedTransition has to run before the visibility change, so that the bounds
        // change and fade animate instead of jumping.
        TransitionManager.beginDelayedTransition(root, new TransitionSet().addTransition(new ChangeBounds()).addTransition(new Fade()));
        detailsExpanded = !detailsExpanded;
        chevronIcon.setImageResource(detailsExpanded ? R.drawable.ic_chevron_up_black : R.drawable.ic_chevron_down_black);
        moreDetailsContent.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
    }

    private void goBack(View view) {
        onBackPressed();
    }

    private void shareProfile(View view) {
        LaunchUtils.shareUserProfile(this, profile);
    }

    private void callPhone(View view) {
        super.launchPhoneCall(profile.getPhone(), null);
        // Records the contact through the profile's tracking URL, tagged as a call.
        trackContact(profile.getBiurl(), "contacted_call");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding waits until a profile exists because onCustomTabsConnected can only prewarm the
        // profile's website. On the first load, showProfile does the binding itself.
        if (profile != null) customTabHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        customTabHelper.unbindCustomTabsService(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the slideshow loop, which otherwise re-posts itself every 6 seconds through the
        // handler.
        if (slideshowRunnable != null) handler.removeCallbacks(slideshowRunnable);
        customTabHelper.setConnectionCallback(null);
        unregisterReceiver(favoriteReceiver);
    }

    private void registerFavoriteReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE");
        registerReceiver(favoriteReceiver, intentFilter);
    }

    private void loadProfile() {
        // With no network, a retry dialog is shown instead. Its button dismisses the dialog and
        // calls this method again, so the check repeats until a connection exists.
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Call service
            showProgressDialog(false);
            PublicProfileRequest publicProfileRequest = new PublicProfileRequest(userId);
            // The result arrives asynchronously through onCallObtained or onError on this
            // activity, where it is matched by its action string.
            CachedCallService<PublicProfileResponse> callService = new CachedCallService<>(new PublicProfileParser());
            callService.executeAsync(publicProfileRequest, this);
        } else {
            String message = ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO);
            String actionButtonText = ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO);
            NetworkConnectionDialog networkConnectionDialog = NetworkConnectionDialog.newInstance(message, actionButtonText);
            networkConnectionDialog.setOnClickListener(view -> retryLoadProfile(networkConnectionDialog, view));
            networkConnectionDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoadProfile(NetworkConnectionDialog networkConnectionDialog, View view) {
        networkConnectionDialog.dismiss();
        loadProfile();
    }

    /**
     * Requests one page of the user's ads. The page size comes from an integer resource, and the
     * page number is normally the one held in AdSearchCache.
     */
    private void loadAds(int page) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Set before the request so that scroll events and ad actions arriving in the meantime
            // see a load in progress.
            loadingAds = true;
            // Call service
            showProgressDialog(false);
            AdsPublicProfileRequest adsPublicProfileRequest = new AdsPublicProfileRequest();
            adsPublicProfileRequest.setPage(page);
            adsPublicProfileRequest.setResultsPerPage(getResources().getInteger(R.integer.results_for_page_ads_list));
            adsPublicProfileRequest.setUserId(userId);
            CachedCallService<AdListResult> callService = new CachedCallService<>(new AdListParser());
            callService.executeAsync(adsPublicProfileRequest, this);
        } else {
            String message = ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO);
            String actionButtonText = ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO);
            NetworkConnectionDialog networkConnectionDialog = NetworkConnectionDialog.newInstance(message, actionButtonText);
            // Offline: clears the loading flag and the swipe spinner so that scrolling or swiping
            // can try again. The retry button reloads the same page number.
            loadingAds = false;
            stopRefreshing();
            networkConnectionDialog.setOnClickListener(view -> retryLoadAds(networkConnectionDialog, page, view));
            networkConnectionDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoadAds(NetworkConnectionDialog networkConnectionDialog, int page, View view) {
        networkConnectionDialog.dismiss();
        loadAds(page);
    }

    @Override
    public void onCallObtained(String action, ServiceResponse response) {
        // The callback may arrive off the main thread, and handleResponse touches views, so the
        // work is moved to the UI thread.
        runOnUiThread(() -> handleResponse(action, response));
    }

    private void handleResponse(String action, ServiceResponse response) {
        // Each response, for either service, first clears the progress dialog and the
        // pull-to-refresh spinner.
        dismissProgressDialog();
        stopRefreshing();
        // Handle response
        if ("GET_PUBLIC_PROFILE".equals(action)) {
            // A failed profile response is ignored here. A successful one with no profile closes
            // the screen.
            if (response.isSuccess()) {
                PublicProfileResponse publicProfileResponse = (PublicProfileResponse) response;
                profile = publicProfileResponse.getProfile();
                // Show user profile
                if (profile != null) {
                    showProfile(profile);
                } else {
                    finish();
                }
            }
        } else if ("SERVICE_GET_ADS_PUBLIC_PROFILE".equals(action)) {
            if (response.isSuccess()) {
                // Page 1 means a fresh load or a refresh, so earlier rows are removed before the
                // new batch is added.
                if (AdSearchCache.getInstance().getPage() == 1) {
                    adapter.clearAll();
                }
                // Show user ads
                final AdListResult result = (AdListResult) response;
                loadBanner(result);
                loadingAds = false;
                // ads is a per-page buffer, not the full list. It is cleared on every response and
                // holds only this page's items before they are handed to the adapter.
                if (ads == null) {
                    ads = new ArrayList<>();
                }
                ads.clear();
                List<Ad> adsList = result.getAds();
                if (result.getActiveSort() != null) {
                    // Keep the sort returned by the server
                    SortHolder.getInstance().setSort(result.getActiveSort());
                }
                // Featured ads go in as a group at the current end of the adapter. An empty Ad is
                // added as the first buffer entry, so the position arithmetic in
                // refreshBannerOrder counts an extra slot when a featured group is present.
                if (!result.getFeaturedAds().isEmpty()) {
                    adapter.putGroup(adapter.getItemCount(), result.getFeaturedAds());
                    ads.add(new Ad());
                }
                ads.addAll(adsList);
                AdSearchCache.getInstance().addAds(adsList);
                // The total from the server replaces the Integer.MAX_VALUE set by reloadAds and
                // from then on limits how far the scroll listener pages.
                AdSearchCache.getInstance().setTotal(result.getTotalPages());
                AdSearchCache.getInstance().setQuery(result.getBannerInterstitial());

                // Must run before applyPendingAds: the reordering measures positions from
                // adapter.getItemCount(), which is the index where this batch will start only
                // while the batch has not yet been added.
                refreshBannerOrder();
                applyPendingAds();

                // Replays the ad action that isRequestInProgress postponed while this page was
                // loading, then clears it so it runs once.
                if (pendingAd != null) {
                    adapter.onAdAction(pendingAd, pendingPosition, pendingFlag);
                    pendingAd = null;
                }
            }
        }
    }

    @Override
    public void onError(ServiceError error) {
        // As with responses, error handling touches views and is moved to the UI thread.
        runOnUiThread(() -> showError(error));
    }

    private void showError(ServiceError error) {
        stopRefreshing();
        dismissProgressDialog();
        final String buttonText = ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR);
        // Without a server message a generic text is used. Either dialog finishes the activity, so
        // any service error closes the screen.
        if (error == null || StringUtils.isEmpty(error.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    buttonText, ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    buttonText, error.getMessage());
        }
    }

    private void showProfile(final UserPublicProfile userProfile) {

        // Binds custom tabs as soon as a profile exists, so the website can be prewarmed once the
        // connection comes up.
        customTabHelper.bindCustomTabsService(this);

        // The logo wins over the personal photo. Only the chosen URL is loaded into the avatar and
        // passed to the image viewer, so the viewer always gets a single image.
        if (!userProfile.getLogo().isEmpty() || !userProfile.getPhoto().isEmpty()) {
            final ArrayList<String> images = new ArrayList<>();

            GlideUrl glideUrl;
            if (!userProfile.getLogo().isEmpty()) {
                // The image is requested with an explicit User-Agent header attached through the
                // GlideUrl.
                glideUrl = new GlideUrl(userProfile.getLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                images.add(userProfile.getLogo());
            } else {
                glideUrl = new GlideUrl(userProfile.getPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                images.add(userProfile.getPhoto());
            }

            // Skips the load when the activity is already finishing, for example after readExtras
            // closed it.
            if (!isFinishing())
                ChatGlide.getForContext(profilePhoto.getContext())
                        .load(glideUrl)
                        .placeholder(R.drawable.ic_user_photo_placeholder)
                        .into(profilePhoto);

            profilePhoto.setOnClickListener(view -> openImageViewer(images, view));
        }

        // Only business profiles with at least one business image get the background slideshow.
        // Each run loads one image and schedules the next run 6 seconds later.
        if (userProfile.isBusiness() && !userProfile.getBusinessImages().isEmpty()) {
            slideshowRunnable = new Runnable() {
                @Override
                public void run() {
                    // slideshowIndex is advanced only in the Glide listener, so a run that fires
                    // before the previous load finished requests the same index again.
                    final GlideUrl glideUrl = new GlideUrl(userProfile.getBusinessImages().get(slideshowIndex), new LazyHeaders.Builder()
                            .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                            .build());
                    ChatGlide.getForContext(PublicProfileActivity.this)
                            .load(glideUrl)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(R.color.text_base)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    backgroundPattern.setVisibility(View.GONE);
                                    // Returning true below tells Glide not to set the drawable
                                    // itself. setImageDrawable puts it into the switcher's next
                                    // view and shows that view with the fade in and fade out
                                    // animations set in bindViews.
                                    imageSwitcher.setImageDrawable(resource);
                                    slideshowIndex++;
                                    // Wraps the index. With three images it goes 0, 1, 2, 0, and
                                    // so on.
                                    if (slideshowIndex == userProfile.getBusinessImages().size()) {
                                        slideshowIndex = 0;
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false leaves the failure handling to Glide; the
                                    // index still advances so the next image is tried.
                                    slideshowIndex++;
                                    if (slideshowIndex == userProfile.getBusinessImages().size()) {
                                        slideshowIndex = 0;
                                    }
                                    return false;
                                }
                            })
                            .into((ImageView) (showFirstImage ? imageSwitcher.getCurrentView() : imageSwitcher.getNextView()));
                    showFirstImage = false;
                    handler.postDelayed(this, 6000);
                }
            };
            // A delay of 0 starts the first image on the next handler cycle; onDestroy removes the
            // runnable.
            handler.postDelayed(slideshowRunnable, 0);
        }

        // Rating
        animateReputation(userProfile.getRating());

        // Verifications
        verifiedE24Icon.setImageResource(userProfile.isVerified()
                ? R.drawable.ic_verified_e24
                : R.drawable.ic_verified_e24_disabled);
        verifiedFacebookIcon.setImageResource(userProfile.isFacebookVerified()
                ? R.drawable.ic_verified_facebook
                : R.drawable.ic_verified_facebook_disabled);

        // Information
        usernameText.setText(userProfile.getName());
        // The singular text is used only when the count is exactly 1; 0 and larger counts use the
        // plural text.
        adsNumberText.setText(userProfile.getAdCount() == 1
                ? String.format(ResourceUtils.getString(R.string.TR_PLACEHOLDER_ANUNCIO_SINGULAR), userProfile.getAdCount())
                : String.format(ResourceUtils.getString(R.string.TR_PLACEHOLDER_ANUNCIOS), userProfile.getAdCount()));

        // More Details
        memberSinceText.setText(ResourceUtils.toStyledText(String.format(ResourceUtils.getString(R.string.TR_DESDE_PLACEHOLDER),
                GenericUtils.transformDateFormat(userProfile.getMemberSince(), "yyyy-MM-dd", "dd/MM/yyyy"))));
        // The date from the server is expected as yyyy-MM-dd and shown as dd/MM/yyyy.
        profileIdText.setText("ID " + userProfile.getId());

        // Call button
        if (!userProfile.getPhone().isEmpty()) callButton.setVisibility(View.VISIBLE);

        // An empty city, broker license or website hides its row in the expandable details
        // section.
        if (userProfile.getCity().isEmpty()) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationText.setText(userProfile.getCity());
        }
        if (userProfile.getRealtorNum().isEmpty()) {
            brokerLicenseLayout.setVisibility(View.GONE);
        } else {
            brokerLicenseText.setText(String.format(ResourceUtils.getString(R.string.TR_LICENCIA_CORREDOR_PLACEHOLDER), userProfile.getRealtorNum()));
        }
        if (userProfile.getWeb().isEmpty()) {
            webLayout.setVisibility(View.GONE);
        } else {
            webText.setOnClickListener(view -> openWebsite(userProfile, view));
        }

        // Then load the ads published by this user
        if (userProfile.getAdCount() > 0) {
            AdSearchCache.getInstance().setPage(1);
            loadAds(1);
        }
    }

    private void openImageViewer(ArrayList<String> images, View view) {
        LaunchUtils.launchImageViewerChatActivity(this, images, 0);
    }

    private void openWebsite(final UserPublicProfile userProfile, View view) {
        LaunchUtils.launchURL(this, userProfile.getWeb());
    }

    private void animateReputation(int rating) {
        // Animates the bar from 0 to the rating over 1.8 seconds, slowing down toward the end.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(reputationProgress, "progress", 0, rating);
        objectAnimator.addUpdateListener(valueAnimator -> updateProgressText(rating, valueAnimator));
        objectAnimator.setDuration(1800);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    private void updateProgressText(int rating, ValueAnimator valueAnimator) {
        // The label follows the same interpolated fraction as the bar. With a rating of 80 and a
        // fraction of 0.5 it shows "40%", and at the end it shows "80%".
        progressText.setText(String.valueOf((int) (rating * valueAnimator.getAnimatedFraction())) + "%");
    }

    private void setupRecycler() {
        // Swipe
        swipeRefresh = findViewById(R.id.swipe_container_menu);
        // A pull of 200dp, converted to pixels, is needed to start a refresh.
        swipeRefresh.setDistanceToTriggerSync(DimenUtils.dpToPx(this, 200));
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary));
        swipeRefresh.setOnRefreshListener(() -> reloadAds());

        final RecyclerView adsList = findViewById(R.id.recycler_user_ads);
        adsList.setHasFixedSize(false);

        adsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Each span reports its own last visible position; only the first span's value is
                // checked.
                final int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);

                // Starts the next page when the first span shows an item within 10 of the end.
                // With 40 items, a last position of 31 triggers it and 30 does not. The page
                // number advances in AdSearchCache before the request.
                if (lastPositions[0] > adapter.getItemCount() - 10) {
                    if (!loadingAds && AdSearchCache.getInstance().getPage() < AdSearchCache.getInstance().getTotal()) {
                        AdSearchCache.getInstance().nextPage();
                        loadAds(AdSearchCache.getInstance().getPage());
                    }
                }
            }
        });

        // The adapter gets this activity as ad action listener and as request gate, so ad actions
        // pass through isRequestInProgress first.
        adapter = new ListAdsAdapter(this, 1, this, this);
        adapter.setSearchQuery("user_ads");
        adapter.setCompactMode(true);
        adsList.setAdapter(adapter);

        final Resources resources = getResources();
        int spacesItem = resources.getDimensionPixelSize(R.dimen.spacing_ads_list);
        int layoutMarginDef = resources.getDimensionPixelSize(R.dimen.spacing);
        final Configuration configuration = resources.getConfiguration();
        adsList.addItemDecoration(new SpacesAdsListItemDecoration(spacesItem, layoutMarginDef, configuration));

        // Three columns from a smallest width of 720dp up, two columns below that.
        // refreshBannerOrder uses the same 720dp boundary to choose between modulo 3 and modulo 2
        // placement.
        if (configuration.smallestScreenWidthDp >= 720) {
            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        } else if (configuration.smallestScreenWidthDp >= 600) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        adsList.setLayoutManager(layoutManager);
        dimBackground = findViewById(R.id.dim_bg);
        // Tapping the dimmed background closes the contact sheet if it is showing.
        dimBackground.setOnClickListener(this::hideContactOptions);
    }

    private void reloadAds() {
        // Resets everything a fresh page 1 depends on: banner parity, the adapter rows, the page
        // number, and a total of Integer.MAX_VALUE that keeps paging open until the server sends
        // the real count.
        bannerCounter = 0;
        loadingAds = true;
        adapter.clearAll();
        AdSearchCache.getInstance().setPage(1);
        AdSearchCache.getInstance().setTotal(Integer.MAX_VALUE);
        loadAds(AdSearchCache.getInstance().getPage());
    }

    private void hideContactOptions(View view) {
        // The sheet is null until it is first used, and it is hidden with an animation only while
        // visible.
        if (contactOptionsView != null && contactOptionsView.getVisibility() == View.VISIBLE) {
            animateOutContactOptions(contactOptionsView);
        }
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open contact sheet. Only when no sheet is visible does it leave the
        // screen.
        if (contactOptionsView != null && contactOptionsView.getVisibility() == View.VISIBLE) {
            animateOutContactOptions(contactOptionsView);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachRequested() {
        // Asks for storage permission with rationale texts and request code 3. The key
        // "onAttachDoc" comes back in permissionGranted, which forwards the grant to the contact
        // dialog.
        super.setPermissionCheck(R.string.TR_PERMISSION_STORAGE_RATIONALE, R.string.TR_PERMISSION_STORAGE,
                R.drawable.ic_storage_permission, 3);
        super.checkPermission("onAttachDoc");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both results go to the contact dialog that openContactDialog or openEmailDialog created.
        // The file result also needs returned data.
        if (requestCode == StaticResources.REQUEST_AD_DETAIL_FILE && resultCode == RESULT_OK && data != null) {
            adActions.onDocumentResult(data);
        } else if (requestCode == StaticResources.REQUEST_AD_DETAIL_MORE_INFO && resultCode == RESULT_OK) {
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_SU_MENSAJE_HA_SIDO_ENVIADO_AL_ANUNCIANTE), Toast.LENGTH_LONG).show();
            adActions.onMessageSent();
        }
    }

    @Override
    public void permissionGranted(String callbackMethod) {
        if (callbackMethod.equals("onAttachDoc")) {
            adActions.onStoragePermissionGranted();
        }
    }

    /**
     * Builds a tracking URL from an ad or profile tracking URL and fires it as a 1x1 image
     * request. 13 is the length of "&source_type=", so the substring keeps everything up to that
     * marker and drops what followed. For example, "/lists?id=5&source_type=feed&p=2" becomes
     * "/contacts?id=5&source_type=user_ads&contact_type=contacted_call".
     */
    private void trackContact(String url, String contact) {
        if (url != null && !url.isEmpty()) {
            // TRACK
            String biUrl = url.replaceFirst("/lists", "/contacts");
            int i = biUrl.indexOf("&source_type=") + 13;
            biUrl = biUrl.substring(0, i);
            biUrl += "user_ads";
            biUrl += "&contact_type=";
            biUrl += contact;
            // The 1x1 size, no memory or disk cache and low priority make each call a fresh
            // network hit used only for tracking. The throwaway ImageView is just the load target.
            RequestOptions imageRequestOptions = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
            Glide.with(this).asDrawable().load(biUrl).apply(imageRequestOptions).into(new ImageView(this));
        }
    }

    @Override
    public void onCallClicked(String phone, final Ad ad, boolean isNewLead, String buttonId) {
        showCallOptions(phone, ad, isNewLead, buttonId);
    }

    @Override
    public void onChatClicked(String emails, Ad ad, boolean isNewLead, String buttonId) {
        // A null ad makes the chat click do nothing.
        if (ad != null) {
            showEmailOptions(ad, isNewLead, buttonId);
        }
    }

    @Override
    public void onWhatsappClicked(String phone, Ad ad, boolean isNewLead, String buttonId) {
        // Ads with safe shopping open a sheet with WhatsApp, chat and email choices; other ads go
        // straight to WhatsApp with the ad link and log the contact.
        if (ad.hasSafeShopping()) {
            showChatOptions(phone, ad, isNewLead, buttonId);
        } else {
            AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_WHATSAPP", StringUtils.valueOf(ad.getId()));
            trackCall(ad.getId(), "call");
            LaunchUtils.launchWhatsApp(this, phone, ad.getLink());
            trackContact(ad.getBiurl(), "contacted_whatsapp");
        }
    }

    @Override
    public void onSafeShoppingClicked(String link) {
        LaunchUtils.launchAuthenticatedURL(this, link);
    }

    /**
     * Reports a contact of the given kind for an ad. The result is only logged, so a failure here
     * never reaches the user.
     */
    private void trackCall(long id, String service) {
        new CachedCallService<>(new AdTrackService())
                .executeAsync(new AdTrackRequest(id, service), new CallListener() {
                    @Override
                    public void onCallObtained(String action, ServiceResponse response) {
                        AppLogger.debug("CALL SERVICE: " + response);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AppLogger.error("CALL SERVICE: FAIL");
                    }
                });
    }

    private void showCallOptions(String phone, final Ad ad, boolean isNewLead, String buttonId) {
        // Must run before the field accesses below, because it inflates the sheet and assigns
        // phoneText and the layouts on first use.
        setContactOptions(1);
        phoneText.setText(phone);
        // Setup actions
        callLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
        callLayout.setOnClickListener(view -> onCallAdClick(ad, phone, view));
        // SMS
        if (ad.isMobile()) {
            smsLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
            smsLayout.setOnClickListener(view -> onSmsClick(phone, ad, view));
        } else {
            final ColorDrawable foreground = new ColorDrawable(ContextCompat.getColor(this, R.color.white_80));
            smsLayout.setForeground(foreground);
            smsLayout.setOnClickListener(null);
        }
        // The sheet is shown 400 ms later; setContactOptions leaves it GONE until then.
        delayShowContactOptions(contactOptionsView);
    }

    private void onCallAdClick(final Ad ad, String phone, View view) {
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_CALL", StringUtils.valueOf(ad.getId()));
        // The service-side call tracking is passed as a callback, while analytics and the tracking
        // pixel are sent as soon as the call is started.
        super.launchPhoneCall(phone, () -> trackCallForAd(ad));
        trackContact(ad.getBiurl(), "contacted_call");
    }

    private void trackCallForAd(Ad ad) {
        trackCall(ad.getId(), "call");
    }

    private void onSmsClick(String phone, Ad ad, View view) {
        // An empty phone shows an invalid-number toast instead of opening the SMS app.
        if (!StringUtils.isEmpty(phone)) {
            AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_SMS", StringUtils.valueOf(ad.getId()));
            trackCall(ad.getId(), "sms");
            LaunchUtils.launchSMS(this, phone, ad.getLink());
            trackContact(ad.getBiurl(), "contacted_sms");
        } else {
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    private void showChatOptions(String phone, final Ad ad, boolean isNewLead, String buttonId) {
        // Mode 2 turns the call row into WhatsApp and shows the chat and email rows. Chat is
        // enabled only when both the ad and its owner have chat.
        setContactOptions(2);

        phoneText.setText(ResourceUtils.getString(R.string.TR_CONTACTAR_ANUNCIANTE));
        // Setup actions
        if (ad.isAdHasChat() && ad.isUserHasChat()) {
            smsLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
            smsLayout.setOnClickListener(view -> openChat(ad, buttonId, view));
        } else {
            smsLayout.setForeground(new ColorDrawable(ContextCompat.getColor(this, R.color.white_80)));
            smsLayout.setOnClickListener(null);
        }
        callLayout.setOnClickListener(view -> onWhatsappAdClick(ad, phone, view));
        // Email
        whatsappLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
        whatsappLayout.setOnClickListener(view -> openContactDialog(ad, buttonId, view));
        delayShowContactOptions(contactOptionsView);
    }

    private void openChat(final Ad ad, String buttonId, View view) {
        // Closes the open sheet first. Users who are not logged in are sent to the main activity's
        // login-for-chat action, with the ad and source type stored in AppPreferences so the chat
        // can open after login.
        onBackPressed();
        if (LoginUtils.getInstance().getCurrentUser() != null) {
            LaunchUtils.launchChatActivity(this, null, ad, buttonId);
        } else {
            AppPreferences.getInstance().setPendingChat(ad);
            AppPreferences.getInstance().setPendingBiSourceType("user_ads");
            Intent ie24MainIntent = new Intent(this, Encuentra24MainActivity.class);
            ie24MainIntent.setAction("com.renvarix.encuentra24.ACTION_OPEN_LOGIN_AD_CHAT");
            ie24MainIntent.putExtra("AD", ad);
            startActivity(ie24MainIntent);
        }
        // The chat analytics event is sent in both the logged-in and the not-logged-in case.
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_CHAT", StringUtils.valueOf(ad.getId()));
    }

    private void onWhatsappAdClick(final Ad ad, String phone, View view) {
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_WHATSAPP", StringUtils.valueOf(ad.getId()));
        trackCall(ad.getId(), "call");
        LaunchUtils.launchWhatsApp(this, phone, ad.getLink());
        trackContact(ad.getBiurl(), "contacted_whatsapp");
    }

    private void openContactDialog(Ad ad, String buttonId, View view) {
        onBackPressed();
        // The dialog is kept in adActions because onActivityResult and permissionGranted forward
        // their results to it.
        adActions = new AdContactDialog(this, ad, buttonId);
        adActions.showDialog();
    }

    private void showEmailOptions(final Ad ad, boolean isNewLead, String buttonId) {
        // Mode 0 hides the call row and shows chat and email rows; the handlers below mirror those
        // in showChatOptions.
        setContactOptions(0);

        phoneText.setText(ResourceUtils.getString(R.string.TR_CONTACTAR_ANUNCIANTE));
        // Setup actions
        if (ad.isAdHasChat() && ad.isUserHasChat()) {
            smsLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
            smsLayout.setOnClickListener(view -> openChatAlt(ad, buttonId, view));
        } else {
            smsLayout.setForeground(new ColorDrawable(ContextCompat.getColor(this, R.color.white_80)));
            smsLayout.setOnClickListener(null);
        }
        // Email
        whatsappLayout.setForeground(DrawableUtils.generateSelectableItemBackgroundDrawable(this));
        whatsappLayout.setOnClickListener(view -> openEmailDialog(ad, buttonId, view));
        delayShowContactOptions(contactOptionsView);
    }

    private void openChatAlt(final Ad ad, String buttonId, View view) {
        onBackPressed();
        if (LoginUtils.getInstance().getCurrentUser() != null) {
            LaunchUtils.launchChatActivity(this, null, ad, buttonId);
        } else {
            AppPreferences.getInstance().setPendingChat(ad);
            AppPreferences.getInstance().setPendingBiSourceType("user_ads");
            Intent ie24MainIntent = new Intent(this, Encuentra24MainActivity.class);
            ie24MainIntent.setAction("com.renvarix.encuentra24.ACTION_OPEN_LOGIN_AD_CHAT");
            ie24MainIntent.putExtra("AD", ad);
            startActivity(ie24MainIntent);
        }
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_CHAT", StringUtils.valueOf(ad.getId()));
    }

    private void openEmailDialog(Ad ad, String buttonId, View view) {
        onBackPressed();
        adActions = new AdContactDialog(this, ad, buttonId);
        adActions.showDialog();
    }

    private void applyPendingAds() {
        // Hands the page buffer built by handleResponse to the adapter.
        if (ads != null) {
            adapter.addAds(ads, true);
        }
    }

    /**
     * Moves banner items within the current page buffer so that each banner starts on the column
     * its running count calls for. An item's grid position is adapter.getItemCount() plus its
     * index, because the batch has not been added yet.
     */
    private void refreshBannerOrder() {
        final Configuration configuration = getResources().getConfiguration();

        // Keep banners aligned to the grid: two columns below 720dp
        if (configuration.smallestScreenWidthDp < 720) {
            if (adapter.isCompactMode()) {
                for (int i = 0; i < ads.size(); i++) {
                    Ad tempAd = ads.get(i);
                    if (tempAd.getType() == Ad.TYPE_BANNER || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX) {
                        if ((adapter.getItemCount() + i) % 2 != 0 && bannerCounter % 2 == 0
                                || (adapter.getItemCount() + i) % 2 == 0 && bannerCounter % 2 != 0) {
                            // A banner that is last in the buffer has nothing to swap with and
                            // stays put. i is advanced past the moved banner so it is not examined
                            // again.
                            if (i + 1 < ads.size()) {
                                Collections.swap(ads, i, i + 1);
                                i++;
                            }
                        }
                        bannerCounter++;
                    }
                }
            } else {
                // Non-compact mode also counts platinum-featured ads and plat-plus items in
                // bannerCounter. It skips the parity check when the position equals the counter,
                // and only banner types are ever moved.
                for (int i = 0; i < ads.size(); i++) {
                    Ad tempAd = ads.get(i);
                    if (tempAd.getType() == Ad.TYPE_BANNER
                            || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX
                            || (tempAd.getType() == Ad.TYPE_AD && tempAd.isFeaturedPlatinium())
                            || tempAd.getType() == Ad.TYPE_PLAT_PLUS) {
                        if (adapter.getItemCount() + i != bannerCounter) {
                            if ((tempAd.getType() == Ad.TYPE_BANNER
                                    || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX)) {
                                if ((adapter.getItemCount() + i) % 2 != 0 && bannerCounter % 2 == 0
                                        || (adapter.getItemCount() + i) % 2 == 0 && bannerCounter % 2 != 0) {
                                    if (i + 1 < ads.size()) {
                                        Collections.swap(ads, i, i + 1);
                                        i++;
                                    }
                                }
                            }
                        }
                        bannerCounter++;
                    }
                }
            }

        } else {
            // Three columns from 720dp
            if (adapter.isCompactMode()) {
                // Three-column layouts compare whether position modulo 3 and bannerCounter modulo
                // 3 are zero. On a mismatch, a position with remainder 2 swaps two places ahead
                // and a remainder of 0 or 1 swaps one place ahead. For example, with 0 items and
                // counter 0, a banner at index 2 moves to index 4.
                for (int i = 0; i < ads.size(); i++) {
                    Ad tempAd = ads.get(i);
                    if (tempAd.getType() == Ad.TYPE_BANNER || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX) {
                        if ((adapter.getItemCount() + i) % 3 != 0 && bannerCounter % 3 == 0
                                || (adapter.getItemCount() + i) % 3 == 0 && bannerCounter % 3 != 0) {
                            // Needs two items after the banner even when it only swaps one place,
                            // so banners among the last two buffer entries are never moved.
                            if (i + 2 < ads.size()) {
                                if ((adapter.getItemCount() + i) % 3 > 1) {
                                    Collections.swap(ads, i, i + 2);
                                    i++;
                                    i++;
                                } else {
                                    Collections.swap(ads, i, i + 1);
                                    i++;
                                }
                            }
                        }
                        bannerCounter++;
                    }
                }
            } else {
                // Same counting rules as the two-column non-compact loop, using the modulo 3
                // placement.
                for (int i = 0; i < ads.size(); i++) {
                    Ad tempAd = ads.get(i);
                    if (tempAd.getType() == Ad.TYPE_BANNER
                            || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX
                            || (tempAd.getType() == Ad.TYPE_AD && tempAd.isFeaturedPlatinium())
                            || tempAd.getType() == Ad.TYPE_PLAT_PLUS) {
                        if (adapter.getItemCount() + i != bannerCounter) {
                            if ((tempAd.getType() == Ad.TYPE_BANNER
                                    || tempAd.getType() == Ad.TYPE_BANNER_MELSADEX)) {
                                if ((adapter.getItemCount() + i) % 3 != 0 && bannerCounter % 3 == 0
                                        || (adapter.getItemCount() + i) % 3 == 0 && bannerCounter % 3 != 0) {
                                    if (i + 2 < ads.size()) {
                                        if ((adapter.getItemCount() + i) % 3 > 1) {
                                            Collections.swap(ads, i, i + 2);
                                            i++;
                                            i++;
                                        } else {
                                            Collections.swap(ads, i, i + 1);
                                            i++;
                                        }
                                    }
                                }
                            }
                        }
                        bannerCounter++;
                    }
                }
            }
        }
    }

    private void loadBanner(AdListResult adListResult) {
        // Fires the list's tracking URL, if present, as an uncached 1x1 image request. No banner
        // is displayed here.
        if (adListResult.getBiurl() != null && !adListResult.getBiurl().isEmpty()) {
            RequestOptions imageRequestOptions = new RequestOptions()
                    .override(1, 1)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);
            Glide.with(this).asDrawable().load(adListResult.getBiurl()).apply(imageRequestOptions).into(new ImageView(this));
        }

    }

    private void animateOutContactOptions(View chatOptions) {
        // Fades the dim background and slides the sheet out together.
        AnimationUtilsE24.fadeOut(this, dimBackground, null);
        AnimationUtilsE24.hideBottom(this, chatOptions, null);
    }

    private void delayShowContactOptions(final View chatOptions) {
        // A new Handler is created on each call. It posts to the main looper because this runs on
        // the UI thread, so the show step runs on the UI thread 400 ms later.
        new Handler().postDelayed(() -> showContactOptions(chatOptions), 400);
    }

    private void showContactOptions(View chatOptions) {
        AnimationUtilsE24.fadeIn(this, dimBackground, null);
        AnimationUtilsE24.showBottom(this, chatOptions, null, R.anim.slide_from_bottom_fast);
    }

    @Override
    public boolean isRequestInProgress(Ad ad, int buttonId, boolean scrollToTop) {
        // While a page is loading, the ad action is stored instead of run and a progress dialog is
        // shown. handleResponse later dismisses the dialog and replays the action.
        if (loadingAds) {
            showProgressDialog(false);
            pendingAd = ad;
            pendingPosition = buttonId;
            pendingFlag = scrollToTop;
        }
        return loadingAds;
    }

    private final BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE".equals(intent.getAction()) && intent.getExtras() != null) {
                // The ad id is read from the "AD" extra; Bundle.getLong gives 0 when it is
                // missing.
                long adId = intent.getExtras().getLong("AD");
                adapter.notifyAdChanged(adId);
            }
        }
    };

    // Custom tabs
    @Override
    public void onCustomTabsConnected() {
        // Prewarms the advertiser website so that opening it later starts faster. Profiles without
        // a website are skipped.
        if (profile != null && !profile.getWeb().isEmpty()) {
            customTabHelper.mayLaunchUrl(Uri.parse(profile.getWeb()), null, null);
        }
    }

    @Override
    public void onCustomTabsDisconnected() {

    }

    /**
     * Configures the shared contact sheet for one mode: 0 for chat and email, 1 for call and SMS,
     * 2 for WhatsApp, chat and email. Any other value leaves the previous labels and visibility
     * unchanged.
     */
    private void setContactOptions(int type) {
        if (contactOptionsView == null) {
            // The ViewStub can be inflated only once, so the null check on contactOptionsView
            // guards this block. It starts GONE so showContactOptions can animate it in.
            contactOptionsView = ((ViewStub) findViewById(R.id.view_stub_call_sms_whatsapp)).inflate();
            contactOptionsView.setVisibility(View.GONE);
            phoneText = findViewById(R.id.tv_ad_phone);
            callLayout = findViewById(R.id.fl_ad_call);
            smsLayout = findViewById(R.id.fl_ad_sms);
            whatsappLayout = findViewById(R.id.fl_ad_whatsapp);
            callText = findViewById(R.id.tv_ad_call);
            callIcon = findViewById(R.id.iv_ad_call);
            smsText = findViewById(R.id.tv_ad_sms);
            whatsappText = findViewById(R.id.tv_ad_whatsapp);
            emailIcon = findViewById(R.id.iv_whatsapp_email);
        }
        switch (type) {
            case 0:
                callIcon.setImageResource(R.drawable.ic_contact_phone);
                callLayout.setVisibility(View.GONE);
                whatsappLayout.setVisibility(View.VISIBLE);
                smsText.setText(ResourceUtils.getString(R.string.TR_CHAT));
                whatsappText.setText(ResourceUtils.getString(R.string.TR_EMAIL));
                emailIcon.setImageResource(R.drawable.ic_contact_email);
                break;
            case 1:
                callIcon.setImageResource(R.drawable.ic_contact_phone);
                callLayout.setVisibility(View.VISIBLE);
                // Mode 1 leaves whatsappText and emailIcon untouched, because the row that shows
                // them is hidden.
                whatsappLayout.setVisibility(View.GONE);
                callText.setText(ResourceUtils.getString(R.string.TR_LLAMAR));
                smsText.setText(ResourceUtils.getString(R.string.TR_SMS));
                break;
            case 2:
                callIcon.setImageResource(R.drawable.ic_whatsapp);
                callLayout.setVisibility(View.VISIBLE);
                callText.setText(ResourceUtils.getString(R.string.TR_WHATSAPP));
                whatsappLayout.setVisibility(View.VISIBLE);
                smsText.setText(ResourceUtils.getString(R.string.TR_CHAT));
                whatsappText.setText(ResourceUtils.getString(R.string.TR_EMAIL));
                emailIcon.setImageResource(R.drawable.ic_contact_email);
                break;
        }
    }
}
