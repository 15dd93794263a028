/*
 * Shows the signed-in user's profile header above a tabbed pager of ad lists grouped by status,
 * with a credits-and-payments tab kept last. onCreate reads the current user and onCreateView
 * builds the header views and a pager holding only the active-ads and credits tabs.
 * onActivityCreated requests the public profile and onResume requests the ad counters; both
 * replies come back through onCallObtained, which on the UI thread either fills the header or
 * rebuilds the status tabs. The adapter's parallel lists, myAdsTags and countAdsMap must stay in
 * step, because tab positions, analytics and child ad counts are all read from them. The host
 * activity must implement ProfileCallback.
 */
package com.renvarix.encuentra24.profile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.model.UserPublicProfile;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.user.ads.UserAdsIndexRequest;
import com.renvarix.encuentra24.api.user.ads.UserAdsParser;
import com.renvarix.encuentra24.api.user.ads.UserAdsResult;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileParser;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileRequest;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileResponse;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment
        implements CallListener, MyAdsFragment.AdsCallback {

    private AppBarLayout appBarLayout;
    private View backgroundPattern;
    private ImageSwitcher imageSwitcher;
    private CircleImageView cvProfilePhoto;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private ImageView ivVerifiedE24, ivVerifiedFacebook, ivChevron;
    private TextView tvUsername, tvAdsNumber, tvMemberSince, tvProfileId, tvLocation, tvWeb, tvRealEstateBrokerLicense;
    private LinearLayout llLocation, llWeb, llRealEstateBrokerLicense, llMoreDetailsContent;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Whether the "more details" section is expanded; flipped by each tap on its header row,
     * starting collapsed.
     */
    private boolean visible;
    /**
     * Active-ad total from the latest counters reply; 0 until the first reply arrives.
     */
    private int activeAds;

    public ProfileFragment() {
    }

    /**
     * Ad status whose tab should be selected once; applied and cleared to null after the next
     * counters reply, so later reloads leave the user's tab alone.
     */
    private String adsType;

    /**
     * The status string is stored in the arguments so it survives re-creation; onCreate copies it
     * into adsType.
     */
    public static ProfileFragment newInstance(String adsType) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_KEY_INTENT_MY_ADS_TYPE", adsType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments adsType stays null and no tab is pre-selected.
        if (getArguments() != null) {
            adsType = getArguments().getString("EXTRA_KEY_INTENT_MY_ADS_TYPE");
        }
        // With no signed-in user the host activity is finished and setup stops here, since the
        // profile request needs the user's id.
        user = LoginUtils.getInstance().getCurrentUser();
        if (user == null && getActivity() != null) {
            getActivity().finish();
            return;
        }

    }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        setupToolbar(view);

        viewPager = view.findViewById(R.id.tab_viewpager);
        setupViewPager(viewPager);

        tabLayout = view.findViewById(R.id.tab_profile);
        // Tab titles come from the adapter's getPageTitle, so every title change needs
        // notifyDataSetChanged to reach the tabs.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is the active-ads tab; with no active ads the app bar is expanded so the
                // header fills the otherwise empty page.
                if (tab.getPosition() == 0 && activeAds == 0) {
                    appBarLayout.setExpanded(true);
                }
                // myAdsTags lists only the status tabs, in tab order, and the credits tab is
                // always after them; with tags [active, draft], positions 0 and 1 are status tabs
                // and position 2 is credits.
                if (tab.getPosition() >= myAdsTags.size()) {
                    AnalyticsTracker.getInstance().trackEvent("USER", "USER_PLAN_PAYMENTS_CREDITS_HISTORY_SECTION", "");
                    AnalyticsTracker.getInstance().trackScreen("USER_PLAN_PAYMENTS_CREDITS_HISTORY_SECTION");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("USER", "USER_ADS", myAdsTags.get(tab.getPosition()));
                    AnalyticsTracker.getInstance().trackScreen("USER_ADS_" + myAdsTags.get(tab.getPosition()));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The profile request and its progress dialog start once the host activity exists, because
        // both go through the callback set in onAttach.
        launchPublicProfileService();

        checkIfFirstTime();
    }

    private void checkIfFirstTime() {
        // The first-time flag is cleared only when the tutorial is actually shown, so if the
        // activity is gone or the step is not 7 after the 3000 ms delay, it is tried again on the
        // next creation.
        if (AppPreferences.getInstance().isFirstTimeProfile()) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (getActivity() != null && callback.getCurrentStep() == 7) {
                    AppPreferences.getInstance().setFirstTimeProfile(false);
                    // Expanding without animation puts the edit button on screen before the tap
                    // target is measured against it.
                    appBarLayout.setExpanded(true, false);
                    TapTargetView.showFor(getActivity(), TapTarget.forView(view.findViewById(R.id.ibtn_profile_edit),
                            ResourceUtils.getString(R.string.TR_TUTORIAL_EDITAR_PERFIL_TITULO),
                            ResourceUtils.getString(R.string.TR_TUTORIAL_EDITAR_PERFIL_DESCR))
                            .outerCircleColor(R.color.primary).targetCircleColor(R.color.white).titleTextColor(R.color.white).descriptionTextSize(16)
                            .descriptionTextColor(R.color.white_50).dimColor(android.R.color.black).drawShadow(true));
                }
            }, 3000);
        }
    }

    private void setupToolbar(View view) {
        appBarLayout = view.findViewById(R.id.appbar_layout);
        CoordinatorLayout coordinatorLayout = view.findViewById(R.id.root);

        // On Lollipop and newer the collapsing toolbar gets a bottom margin of -20 dp, converted
        // to pixels through DimenUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContext() != null) {
            CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams ctlLayoutParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            ctlLayoutParams.bottomMargin = DimenUtils.dpToPx(getContext(), -20);
            collapsingToolbarLayout.setLayoutParams(ctlLayoutParams);
        }

        imageSwitcher = view.findViewById(R.id.view_switcher);
        Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        Animation anim_out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // These fade animations play whenever the business-photo rotation calls setImageDrawable
        // on the switcher.
        imageSwitcher.setInAnimation(anim_in);
        imageSwitcher.setOutAnimation(anim_out);

        cvProfilePhoto = view.findViewById(R.id.cv_profile_photo);
        backgroundPattern = view.findViewById(R.id.background_pattern);
        tvProgress = view.findViewById(R.id.tv_progress);
        progressBar = view.findViewById(R.id.progress_reputation);
        ivVerifiedE24 = view.findViewById(R.id.iv_profile_verified_e24);
        ivVerifiedFacebook = view.findViewById(R.id.iv_profile_verified_facebook);

        tvUsername = view.findViewById(R.id.tv_profile_username);
        tvAdsNumber = view.findViewById(R.id.tv_profile_ads_number);

        LinearLayout llMoreDetails = view.findViewById(R.id.ll_profile_more_details);
        TextView tvMoreDetails = view.findViewById(R.id.tv_profile_more_details);
        tvMoreDetails.setText(ResourceUtils.getString(R.string.TR_MAS_DETALLES));
        ivChevron = view.findViewById(R.id.iv_chevron_more_details);
        tvMemberSince = view.findViewById(R.id.tv_profile_member_since);
        tvProfileId = view.findViewById(R.id.tv_profile_id);
        llRealEstateBrokerLicense = view.findViewById(R.id.ll_profile_real_estate_broker_license);
        tvRealEstateBrokerLicense = view.findViewById(R.id.tv_real_estate_broker_license);
        llLocation = view.findViewById(R.id.ll_profile_location);
        tvLocation = view.findViewById(R.id.tv_profile_location);
        llWeb = view.findViewById(R.id.ll_profile_web);
        tvWeb = view.findViewById(R.id.tv_profile_web);
        tvWeb.setText(ResourceUtils.getString(R.string.TR_WEB_DEL_USUARIO));
        llMoreDetailsContent = view.findViewById(R.id.ll_profile_more_details_content);

        llMoreDetails.setOnClickListener(v -> {
            // beginDelayedTransition must run before the visibility change so the layout change
            // and fade are animated rather than applied at once.
            TransitionManager.beginDelayedTransition(coordinatorLayout, new TransitionSet()
                    .addTransition(new ChangeBounds())
                    .addTransition(new Fade()));

            visible = !visible;
            ivChevron.setImageResource(visible ? R.drawable.ic_chevron_up_black : R.drawable.ic_chevron_down_black);
            llMoreDetailsContent.setVisibility(visible ? View.VISIBLE : View.GONE);
        });

        ImageButton btnSettings = view.findViewById(R.id.ibtn_profile_settings);
        btnSettings.setOnClickListener(v -> LaunchUtils.launchNotificationsSubsActivity(getActivity()));

        ImageButton btnEdit = view.findViewById(R.id.ibtn_profile_edit);
        // Until the public profile has loaded, tapping edit does nothing, since the business flag
        // and images come from that profile.
        btnEdit.setOnClickListener(v -> {
            if (userPublicProfile != null) {
                LaunchUtils.launchEditProfileActivityNew(getActivity(), this, userPublicProfile.isBusiness(), userPublicProfile.getBusinessImages());
            }
        });
    }

    public void onMoreDetailsClicked() {
        llMoreDetailsContent = view.findViewById(R.id.ll_profile_more_details_content);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ProfilePagerAdapter(getChildFragmentManager());
        // Position 99 appends, so credits goes in first; active is then inserted at 0, giving the
        // order [active, credits] before any counters arrive.
        adapter.insertFragment(CreditsPaymentsSectionFragment.newInstance(),
                ResourceUtils.getString(R.string.TR_CREDITOS_Y_PAGOS), ResourceUtils.getString(R.string.TR_CREDITOS_Y_PAGOS), 99);
        adapter.insertFragment(MyAdsFragment.newInstance("active", 0, null),
                String.format(ResourceUtils.getString(R.string.TR_ACTIVOS_N), 0),
                ResourceUtils.getString(R.string.TR_ACTIVOS_N), 0);

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments, titles and tags as three parallel lists that share indices; every change
     * touches all three at the same index. The tag of a status tab is its unformatted title
     * template, so it stays fixed while the visible title changes with the count.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> tags = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * For an existing tag only the title is updated and the passed fragment is dropped; if
         * that tab is currently shown and is not tab 0, its existing MyAdsFragment reloads its ads
         * instead.
         */
        void addOrReplaceFragment(Fragment fragment, String title, String tag, int tabCount, int position) {
            if (tags.contains(tag)) {
                titles.set(tags.indexOf(tag), title);
                if (viewPager.getCurrentItem() == position && position != 0)
                    ((MyAdsFragment) fragments.get(tags.indexOf(tag))).launchFindMyAdsService(true);
            } else {
                insertFragment(fragment, title, tag, position);
            }
        }

        void insertFragment(Fragment fragment, String title, String tag, int position) {
            // Inserting at an index already in use shifts later pages right; e.g. with [active,
            // credits], inserting draft at 1 gives [active, draft, credits].
            if (position < fragments.size() && position >= 0) {
                fragments.add(position, fragment);
                titles.add(position, title);
                tags.add(position, tag);
            } else if (position == 99) {
                fragments.add(fragment);
                titles.add(title);
                tags.add(tag);
            } else {
                // A position past the end is redirected to just before the last page, so new
                // status tabs land before the credits tab; with three pages, position 3 becomes 2.
                insertFragment(fragment, title, tag, fragments.size() - 1);
            }
        }

        /**
         * Returns true only when a page was removed; unknown tags leave the lists unchanged.
         */
        boolean removeFragmentByTag(String tag) {
            if (tags.contains(tag)) {
                // fragments and titles are removed by index before the tag is removed, because
                // indexOf no longer finds it afterwards.
                fragments.remove(tags.indexOf(tag));
                titles.remove(tags.indexOf(tag));
                tags.remove(tag);
                return true;
            }
            return false;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Maps a status string to its tab index by looking up the matching tag; returns -1 for an
         * unknown status or a status with no tab, e.g. "draft" while there are no drafts. The
         * caller checks for null first, since switching on a null string throws.
         */
        int getTabIndexForType(String adsType) {
            switch (adsType) {
                case "active":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_ACTIVOS_N));
                case "draft":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_BORRADORES_N));
                case "expired":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_EXPIRADOS_N));
                case "review":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_REVISION_N));
                case "pending":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_PENDIENTES_N));
                case "disabled":
                    return tags.indexOf(ResourceUtils.getString(R.string.TR_DESHABILITADOS_N));
            }
            return -1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pager to rebuild its pages on every notifyDataSetChanged()
            return POSITION_NONE;
        }
    }

    /**
     * Ad total per status from the latest counters reply; statuses with no ads are removed rather
     * than stored as 0.
     */
    private final Map<String, Integer> countAdsMap = new HashMap<>();
    private User user;
    private UserPublicProfile userPublicProfile;
    private ProfileFragment.ProfileCallback callback;
    /**
     * Status strings in the same order as the status tabs; cleared and rebuilt on every counters
     * reply.
     */
    private final List<String> myAdsTags = new ArrayList<>();
    private ProfilePagerAdapter adapter;
    /**
     * Index of the next business image to show; advanced only after an image is ready and wrapped
     * back to 0 at the end of the list.
     */
    private int photoIndex = 0;
    private final Handler handler = new Handler();
    private Runnable runnablePhotos;
    /**
     * True until the first business image is requested; that first image goes into the switcher's
     * current view, later ones into the next view.
     */
    private boolean isFirstLoad = true;

    private void setUseProfile(final UserPublicProfile profile) {
        // Only the first occurrence of "small" in the photo address is replaced with "normalsq";
        // with an empty photo the Glide load is skipped and the layout's own image stays.
        if (!profile.getPhoto().isEmpty()) {
            GlideUrl glideUrl = new GlideUrl(profile.getPhoto().replaceFirst("small", "normalsq"), new LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                    .build());
            ChatGlide.getForContext(getActivity())
                    .load(glideUrl)
                    .error(R.drawable.ic_user_photo_placeholder)
                    .placeholder(R.drawable.ic_user_photo_placeholder)
                    .into(cvProfilePhoto);
        }

        if (profile.isBusiness() && !profile.getBusinessImages().isEmpty()) {
            // A reload after an edit calls this again, so the pending rotation is removed first to
            // keep only one loop posted.
            if (runnablePhotos != null) {
                handler.removeCallbacks(runnablePhotos);
            }
            // Cycles through the business images every six seconds
            runnablePhotos = new Runnable() {
                @Override
                public void run() {
                    // The size is read again on each run; if photoIndex is out of range, it goes
                    // back to 0 and the loop is not posted again.
                    if (photoIndex < profile.getBusinessImages().size()) {
                        GlideUrl glideUrl = new GlideUrl(profile.getBusinessImages().get(photoIndex),
                                new LazyHeaders.Builder()
                                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                                        .build());

                        ChatGlide.getForContext(getActivity())
                                .load(glideUrl)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .placeholder(R.color.text_base)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        backgroundPattern.setVisibility(View.GONE);
                                        imageSwitcher.setImageDrawable(resource);
                                        // With three images the index runs 0, 1, 2 and wraps to 0
                                        // after the third is shown; a failed load leaves it
                                        // unchanged, so the same image is tried again six seconds
                                        // later.
                                        photoIndex++;
                                        if (photoIndex == profile.getBusinessImages().size()) {
                                            photoIndex = 0;
                                        }
                                        // Returning true tells Glide the listener handled the
                                        // image, so Glide does not set it on the target; the
                                        // switcher shows it through setImageDrawable with its fade
                                        // animations.
                                        return true;
                                    }
                                })
                                .into(isFirstLoad ? (ImageView)imageSwitcher.getCurrentView() : (ImageView) imageSwitcher.getNextView());

                        isFirstLoad = false;

                        // The next image is posted after 6000 ms whether or not this load
                        // succeeds.
                        handler.postDelayed(this, 6000);
                    } else {
                        photoIndex = 0;
                    }
                }
            };
            // Posting with zero delay starts the first load on the handler's next turn rather than
            // inside this method.
            handler.postDelayed(runnablePhotos, 0);
        }

        // The rating is passed as the progress bar's target value.
        setProgressWithAnimation(profile.getRating());

        ivVerifiedE24.setImageResource(profile.isVerified() ? R.drawable.ic_verified_e24 : R.drawable.ic_verified_e24_disabled);
        ivVerifiedFacebook.setImageResource(profile.isFacebookVerified() ? R.drawable.ic_verified_facebook : R.drawable.ic_verified_facebook_disabled);

        // The name comes from the signed-in user, not from the public profile reply.
        tvUsername.setText(user.getFullName());
        // The join date is reformatted from year-month-day to day/month/year before being placed
        // into the styled template.
        tvMemberSince.setText(ResourceUtils.toStyledText(String.format(ResourceUtils.getString(R.string.TR_DESDE_PLACEHOLDER), GenericUtils.transformDateFormat(profile.getMemberSince(), "yyyy-MM-dd", "dd/MM/yyyy"))));
        tvProfileId.setText(String.format("ID %s", profile.getId()));

        // Each optional row is hidden when its field is empty; otherwise only its text or click
        // action is set.
        if (profile.getCity().isEmpty()) {
            llLocation.setVisibility(View.GONE);
        } else {
            tvLocation.setText(profile.getCity());
        }

        if (profile.getRealtorNum().isEmpty()) {
            llRealEstateBrokerLicense.setVisibility(View.GONE);
        } else {
            tvRealEstateBrokerLicense.setText(String.format(ResourceUtils.getString(R.string.TR_LICENCIA_CORREDOR_PLACEHOLDER), profile.getRealtorNum()));
        }

        if (profile.getWeb().isEmpty()) {
            llWeb.setVisibility(View.GONE);
        } else {
            tvWeb.setOnClickListener(v -> LaunchUtils.launchURL(getContext(), profile.getWeb()));
        }
    }

    /**
     * Animates the bar from 0 to the given value over 1800 ms, slowing down near the end.
     */
    private void setProgressWithAnimation(int progress) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        // getAnimatedFraction already includes the interpolator, so the label follows the bar;
        // with progress 80 at fraction 0.5 the label reads "40%", and the cast truncates decimals.
        animator.addUpdateListener(valueAnimator -> tvProgress.setText(String.format("%s%%", String.valueOf((int) (progress * valueAnimator.getAnimatedFraction())))));
        animator.setDuration(1800);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void launchGetCounters() {
        // The reply reaches onCallObtained because this fragment is passed as the listener.
        UserAdsIndexRequest request = new UserAdsIndexRequest(0);
        CachedCallService<UserAdsResult> service = new CachedCallService<>(new UserAdsParser());

        service.executeAsync(request, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ProfileCallback; otherwise attaching fails with a
        // ClassCastException naming the context.
        try {
            callback = (ProfileFragment.ProfileCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    /**
     * Host hooks this fragment uses: profile shown and refresh notices, a progress dialog around
     * the profile request, and the current tutorial step checked before showing the tap target.
     */
    public interface ProfileCallback {
        void onProfileShown();
        void onProfileRefresh();
        void showProgressDialog(boolean cancelable);
        void dismissProgressDialog();
        int getCurrentStep();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host is notified only when the fragment is visible, but counters reload on every
        // resume so tab counts stay current after returning from other screens.
        if (this.isVisible()) {
            callback.onProfileShown();
            callback.onProfileRefresh();
        }

        launchGetCounters();
    }

    @Override
    public void onDestroy() {
        // Removing the posted rotation stops it after destruction, since the handler would
        // otherwise keep posting it every six seconds.
        if (runnablePhotos != null) {
            handler.removeCallbacks(runnablePhotos);
        }
        super.onDestroy();
    }

    /**
     * Takes effect on the next counters reply, which selects that status's tab if it exists and
     * then clears the value.
     */
    public void setAdsTypeTab(String adsType) {
        this.adsType = adsType;
    }

    private void launchPublicProfileService() {
        // The progress dialog is not cancelable and is dismissed by the GET_PUBLIC_PROFILE reply
        // or by onError.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            callback.showProgressDialog(false);

            PublicProfileRequest request = new PublicProfileRequest(user.getId());
            CachedCallService<PublicProfileResponse> service = new CachedCallService<>(new PublicProfileParser());

            service.executeAsync(request, this);
        } else {
            NetworkConnectionDialog netDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // The retry button dismisses the dialog and calls this method again, so each offline
            // retry shows a new dialog.
            netDialog.setOnClickListener(v -> {
                netDialog.dismiss();
                launchPublicProfileService();
            });
            // Without a fragment manager the dialog is not shown and no retry happens.
            if (getFragmentManager() != null) {
                netDialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On REQUEST_EDIT_PROFILE with RESULT_OK the user is read again and the profile reloaded.
        if (requestCode == StaticResources.REQUEST_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
            user = LoginUtils.getInstance().getCurrentUser();
            launchPublicProfileService();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCallObtained(String action, ServiceResponse response) {
        // Replies that arrive after the fragment has left its activity are ignored; accepted ones
        // are handled on the UI thread because they touch views.
        if (getActivity() != null) {
            if ("SERVICE_USER_ADS_INDEX".equals(action)) {
                getActivity().runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        // Tags are rebuilt from scratch so their order matches the tabs built
                        // below, starting with active.
                        myAdsTags.clear();

                        final UserAdsResult uResponse = (UserAdsResult) response;

                        final List<String> tabTitles = Arrays.asList(
                                ResourceUtils.getString(R.string.TR_BORRADORES_N),
                                ResourceUtils.getString(R.string.TR_EXPIRADOS_N),
                                ResourceUtils.getString(R.string.TR_REVISION_N),
                                ResourceUtils.getString(R.string.TR_PENDIENTES_N),
                                ResourceUtils.getString(R.string.TR_DESHABILITADOS_N));

                        // Only the status named by the reply's filter has its ad list in the
                        // reply; the other tabs get null and their fragments load their own lists.
                        final String filter = uResponse.getFilter();
                        // Index 0 is always the active tab, placed there by setupViewPager, and it
                        // is reused rather than recreated.
                        MyAdsFragment activeFragment = (MyAdsFragment) adapter.getItem(0);

                        // active
                        activeAds = uResponse.getTotal("active");
                        tvAdsNumber.setText((activeAds == 1) ?
                                String.format(ResourceUtils.getString(R.string.TR_PLACEHOLDER_ANUNCIO_SINGULAR_PERFIL), activeAds, AppPreferences.getInstance().getCountry().getName()) :
                                String.format(ResourceUtils.getString(R.string.TR_PLACEHOLDER_ANUNCIOS_PERFIL), activeAds, AppPreferences.getInstance().getCountry().getName()));
                        // Active is always recorded and always has a tab, even with a total of 0.
                        countAdsMap.put("active", activeAds);
                        myAdsTags.add("active");
                        // The tag is the unformatted template, so this replaces the title of the
                        // tab created in setupViewPager.
                        adapter.addOrReplaceFragment(activeFragment, String.format(ResourceUtils.getString(R.string.TR_ACTIVOS_N), uResponse.getTotal("active")),
                                ResourceUtils.getString(R.string.TR_ACTIVOS_N), uResponse.getTotal("active"), 0);

                        if ("active".equals(filter))
                            activeFragment.setAdsList(uResponse.getAds());

                        List<String> tabFilters = Arrays.asList("draft", "expired", "review",
                                "pending", "disabled");

                        // Each removal overwrites this flag, so it holds the result of the most
                        // recent removal in the loop.
                        boolean isPreviewTabEliminated = false;
                        int tabIndex = 1;
                        // tabIndex counts status tabs kept so far, so each kept status goes right
                        // after the previous one; with drafts 2 and expired 0, draft goes to 1 and
                        // expired's tab, if present, is removed.
                        for (int i = 0; i < tabFilters.size(); i++) {
                            String filterValue = tabFilters.get(i);
                            String filterTitle = tabTitles.get(i);
                            if (uResponse.getTotal(filterValue) > 0) {
                                countAdsMap.put(filterValue, uResponse.getTotal(filterValue));
                                myAdsTags.add(filterValue);
                                adapter.addOrReplaceFragment(MyAdsFragment.newInstance(filterValue, uResponse.getTotal(filterValue),
                                                filterValue.equals(filter) ? uResponse.getAds() : null),
                                        String.format(filterTitle, uResponse.getTotal(filterValue)), filterTitle, uResponse.getTotal(filterValue), tabIndex);
                                tabIndex++;
                            } else {
                                countAdsMap.remove(filterValue);
                                myAdsTags.remove(filterValue);
                                isPreviewTabEliminated = adapter.removeFragmentByTag(filterTitle);
                            }
                        }

                        // tabIndex still 1 means only the active tab remains next to credits, so
                        // fixed mode is used; more tabs switch to scrollable.
                        if (tabIndex == 1)
                            tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        else
                            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

                        // getItemPosition returns POSITION_NONE, so this rebuilds every page and
                        // refreshes all tab titles.
                        adapter.notifyDataSetChanged();

                        // When a tab was just removed, the first tab is selected so the pager does
                        // not stay on a shifted position.
                        if (isPreviewTabEliminated)
                            tabLayout.getTabAt(0).select();

                        if (adsType != null) {
                            int index = adapter.getTabIndexForType(adsType);
                            if (index != -1 && tabLayout.getTabAt(index) != null) {
                                tabLayout.getTabAt(index).select();
                            }
                            // Cleared so the requested tab is selected only once.
                            adsType = null;
                        }
                    }
                });
            } else if ("GET_PUBLIC_PROFILE".equals(action)) {
                getActivity().runOnUiThread(() -> {
                    // The dialog is dismissed whether the request succeeded or not; on failure or
                    // a null profile the header keeps its current values.
                    callback.dismissProgressDialog();
                    if (response.isSuccess()) {
                        userPublicProfile = ((PublicProfileResponse) response).getProfile();
                        if (userPublicProfile != null) {
                            setUseProfile(userPublicProfile);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onError(ServiceError error) {
        callback.dismissProgressDialog();
    }

    @Override
    public void onAdsUpdated() {
        launchGetCounters();
    }

    @Override
    public int getAdsCount(String filter) {
        // Statuses with no stored count, such as those removed for having no ads, report 0.
        Integer count = countAdsMap.get(filter);
        if (count != null)
            return count;
        else
            return 0;
    }
}
