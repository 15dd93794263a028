/*
 * Shows one listing in full: a photo, VR and video gallery in a collapsing app bar, the price and
 * title, rows of fields that depend on the listing type, a location map, an advertiser card, a
 * contact form, related listings and a price-per-metre chart. onCreate reads the Ad from the
 * arguments, logs view analytics and registers a favorites receiver. onCreateView binds the views,
 * builds the toolbar and gallery, then requests the fieldset definitions. The network callbacks
 * come back through onCallObtained, which switches on the response key; the fieldset response
 * fills fieldsMap and only then calls refreshView, which runs FieldsetBinder.bindAd and wires the
 * contact form. The chart and related listings load lazily the first time the contact title
 * scrolls into view, and the host activity must implement DetailCallback because several paths
 * call mCallback without a null check.
 */
package com.renvarix.encuentra24.ads.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.facebook.appevents.AppEventsLogger;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.AdListCache;
import com.renvarix.encuentra24.ads.detail.media.AdMediaAdapter;
import com.renvarix.encuentra24.ads.list.adapter.RelatedAdAdapter;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.Certification;
import com.renvarix.encuentra24.model.CertificationForm;
import com.renvarix.encuentra24.model.RelatedAd;
import com.renvarix.encuentra24.model.Tuple;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.model.VRImageVideo;
import com.renvarix.encuentra24.adcontactjob.AdContactJobParser;
import com.renvarix.encuentra24.adcontactjob.PostAdContactJobRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsParser;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsRequest;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsResponse;
import com.renvarix.encuentra24.net.api.stats.StatsParser;
import com.renvarix.encuentra24.net.api.stats.StatsRequest;
import com.renvarix.encuentra24.net.api.stats.StatsResponse;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java9.util.stream.StreamSupport;

import org.norvevik.g.maps.MapView;
import org.norvevik.g.maps.OnMapReadyCallback;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment for a single listing. It also acts as the media adapter's callback, the related-ads
 * click listener and the CallListener for every network request it starts, so all responses arrive
 * in onCallObtained or onError.
 */
public class AdDetailFragment extends Fragment implements AdMediaAdapter.Callback, RelatedAdAdapter.RelatedAdListener, CallListener {
	/**
	 * Runs only the gallery auto-advance runnable; service callbacks use mHandler instead, so
	 * removing callbacks here never cancels a pending response.
	 */
	private final Handler handler = new Handler();
	private androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
	private Ad currentAd;
	private View view;
	private Toolbar toolbar;
	private AppBarLayout appBarLayout;
	private androidx.core.widget.NestedScrollView nsvAdContent;
	private ImageView ivAdOption;
	private ImageButton ibtnAddFavorites;
	private LottieAnimationView lottieFav;
	private TextView tvPrice;
	private TextView tvAdFinanc;
	private androidx.cardview.widget.CardView containerFormContactAdvertiser;
	private LinearLayout llAttachFile;
	private LinearLayout llAttachFileBackground;
	private ImageButton iBtnAttachFileRemove;
	private View separatorAttachFile;
	private LinearLayout mainFeaturesCar;
	private LinearLayout mainFeaturesRealEstate;
	private LinearLayout mainFeaturesJob;
	private TextView tvAdTitle;
	private TextView tvAdCategory;
	private TextView tvAdJobCategory;
	private View gradientTop;
	private View gradientBottom;
	private LinearLayout llDinamicContent;
	private FrameLayout flMapContainer;
	private TextView tvSold;
	private TextView tvSoldNoPhoto;
	private TextView tvTitleDescription;
	private TextView tvDescription;
	private TextView tvAdDetailSaleReasonTitle;
	private TextView tvAdDetailSaleReason;
	private TextView tvNumberPhotos;
	private TextView tvViewVideo;
	private RelativeLayout rlDistance;
	private TextView tvDistance;
	private AdMediaAdapter adapterViewPager;
	private TextView tvTitleContactAgent;
	private TextView tvAttachFile;
	private TextView tvTitleInformationAdvertiser;
	private Button btnContactViewProfile;
	private LinearLayout btnContactSendMessage;
	private TextView btnContactSendMessageText;
	private EditText editTextContactNameLastName;
	private EditText editTextContactEmail;
	private EditText editTextContactPhone;
	private EditText editTextContactMessage;
	private CollapsingToolbarLayout collapsingToolbar;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Field definitions keyed by field name, filled from the fieldset response. Until that
	 * response arrives the map is empty, and addFieldsetItems skips every ordinary row because it
	 * finds no label.
	 */
	private Map<String, AdField> fieldsMap;
	@Nullable
	private ImageButton ibtnNext;
	@Nullable
	private ImageButton ibtnBefore;
	private TextView tvRelatedAds;
	private TextView tvChart;
	private ImageView ivAdInspection;
	private ImageView ivAdInspectionForm;
	private CircleImageView ivContactPhoto;
	private LinearLayout llSeller;
	private TextView tvFbVerified;
	private LinearLayout llFbVerified;
	private ImageView ivProfileVerified;
	private TextView tvSalestype;
	private TextView tvCompany;
	private TextView tvCity;
	/**
	 * Auto-advance step for the gallery; built in setupAdImages and started by onResumeFragment or
	 * onVideoEnded, stopped by onPauseFragment, a user swipe or onDestroy.
	 */
	private Runnable runnablePhotos;
	private ViewPager viewPagerImages;
	private FrameLayout flAdDFP;
	private PublisherAdView publisherAdView;
	private FrameLayout flRelatedAds;
	private FrameLayout flChart;
	private GifImageView progressGif;
	private GifImageView progressGifChart;
	private androidx.recyclerview.widget.RecyclerView rvRelatedAds;
	private List<RelatedAd> relatedAds;
	private RelatedAdAdapter relatedAdsAdapter;
	private LineChart chart;
	private String transitionName;
	/**
	 * Current gallery page. It starts from the argument, is updated by onPageSelected and is
	 * reused by getYoutubeViewIfNeeded to restore the page.
	 */
	private int photoPos;
	/**
	 * Position of this listing in the host's list, passed back unchanged with every
	 * onPhotoSelected call.
	 */
	private int adPosition;
	@Nullable
	private DetailCallback mCallback;
	private Handler mHandler;
	private android.view.View.OnClickListener sendMessageListener;
	private Uri fileUri;
	private SimpleExoPlayer exoPlayer;
	/**
	 * Counts the pages selected after the user's first swipe and is sent as the images count in
	 * each image-seen tracking hit.
	 */
	private int totalImagesDragged = 0;
	/**
	 * Together with firstTimeGraph, makes each lazy request run once per fragment; the flag is
	 * cleared before the request starts, so fast scroll events cannot start a second one.
	 */
	private boolean firstTimeRelated = true;
	private boolean firstTimeGraph = true;
	@Nullable
	private WebView webView;
	/**
	 * Id of the related listing the user tapped, kept until SERVICE_GET_ADS returns so that
	 * listing can be picked out of the result.
	 */
	private long adIdToViewRelated;
	/**
	 * Becomes true on the first user swipe and stays true; image-seen tracking hits are only sent
	 * after that.
	 */
	private boolean userDraggedPhoto;
	/**
	 * Last ViewPager scroll state, compared with the new one to spot a drag that turns into a
	 * settle.
	 */
	private int previousState;
	/**
	 * Set just before this fragment sends its own favorite broadcast so the receiver skips the
	 * animation once when that broadcast comes back.
	 */
	private boolean isSelfBroadcast;
	/**
	 * Guards onDestroy, since unregisterReceiver throws IllegalArgumentException for a receiver
	 * that is not registered.
	 */
	private boolean receiverRegistered;

	/**
	 * Keeps the favorite icon and the related list in step with favorite toggles from any screen
	 * that sends the refresh action.
	 */
	private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE".equals(intent.getAction())) {
				// A missing extra reads as 0. A match on this listing animates the heart unless
				// the broadcast is this fragment's own echo, in which case the echo flag is reset.
				if (intent.getLongExtra("AD", 0) == currentAd.getId()) {
					if (!isSelfBroadcast) startLottieAnimation();
					else isSelfBroadcast = false;
				} else {
					// Any other id may be one of the related listings, so the adapter is asked to
					// refresh that entry.
					long adId = intent.getLongExtra("AD", 0);
					relatedAdsAdapter.notifyAdChanged(adId);
				}
			}
		}
	};

	/**
	 * Posted to the scroll view so it runs after pending layout, when the form's top is known. The
	 * app bar collapses without animation, the content scrolls so the form sits 80dp below the
	 * top, and the name field takes focus.
	 */
	public void focusContactForm() {
		nsvAdContent.post(() -> {
			appBarLayout.setExpanded(false, false);
			if (getActivity() != null) {
				nsvAdContent.scrollTo(0, containerFormContactAdvertiser.getTop() - DimenUtils.dpToPx(80));
			}
			editTextContactNameLastName.requestFocus();
		});
	}

	/**
	 * Hides the form and its title; refreshView uses it for shoperia listings.
	 */
	public void hideContact() {
		containerFormContactAdvertiser.setVisibility(View.GONE);
		tvTitleContactAgent.setVisibility(View.GONE);
	}

	/**
	 * Called by the host to return to the saved page. Page 0 needs nothing; for other pages the
	 * listener is called by hand after a post so the overlay, counter and host callback run for
	 * that page.
	 */
	public void getYoutubeViewIfNeeded() {
		if (photoPos != 0) {
			viewPagerImages.setCurrentItem(photoPos);
			if (pageChangeListener != null) {
				viewPagerImages.post(() -> pageChangeListener.onPageSelected(photoPos));
			}
		}
	}

	/**
	 * Factory; the argument keys written here are the ones onCreate reads, so a renamed key must
	 * change in both places.
	 */
	public static AdDetailFragment newInstance(Ad ad, boolean editMode, String transitionName, int photoPosition, int adPosition) {
		AdDetailFragment newInstance = new AdDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable("AD", ad);
		args.putBoolean("EXTRA_KEY_INTENT_AD_EDIT_MODE", editMode);
		args.putString("EXTRA_KEY_INTENT_IMAGE_TRANSITION_NAME", transitionName);
		args.putInt("EXTRA_KEY_INTENT_AD_PHOTO_POSITION", photoPosition);
		args.putInt("EXTRA_KEY_INTENT_AD_POSITION", adPosition);
		newInstance.setArguments(args);
		return newInstance;
	}

	/**
	 * Passes permission results straight to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Reads the listing and the gallery arguments, logs the view and registers the favorites
	 * receiver. A missing listing or one without fieldsets shows an error dialog that finishes the
	 * activity instead.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		fieldsMap = new HashMap<>();
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("AD")) {
			currentAd = extras.getParcelable("AD");
			if (!currentAd.hasFieldsets()) {
				DialogUtils.showErrorDialogWithActivityToFinish((Activity) getContext(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
			} else {
				if (extras.containsKey("EXTRA_KEY_INTENT_IMAGE_TRANSITION_NAME")) {
					transitionName = extras.getString("EXTRA_KEY_INTENT_IMAGE_TRANSITION_NAME");
					// The shared-element image transition is only set on Lollipop and later, and
					// only when a transition name was passed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(R.transition.shared_elements));
					}
				}

				// Bundle.getInt returns 0 for missing keys, so without these extras the gallery
				// opens on its first page.
				this.photoPos = extras.getInt("EXTRA_KEY_INTENT_AD_PHOTO_POSITION");
				this.adPosition = extras.getInt("EXTRA_KEY_INTENT_AD_POSITION");

				AnalyticsTracker.getInstance().trackEvent("AD", currentAd.getCategorySlug(), StringUtils.valueOf(currentAd.getId()));

				// Facebook app-events content view: the value is the listing's USD price, and the
				// params carry id, region and category.
				AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
				Bundle params = new Bundle();
				params.putString("fb_content_type", "product");
				params.putString("fb_content_id", StringUtils.valueOf(currentAd.getId()));
				params.putString("fb_currency", "USD");
				params.putString("region", currentAd.getRegionName());
				params.putString("category", currentAd.getCategorySlug());
				// Only the three vehicle fieldset types add make and model to the logged event.
				if (currentAd.getFieldsetType().equals("auto") ||  currentAd.getFieldsetType().equals("Truck1") ||  currentAd.getFieldsetType().equals("Moto")){
					params.putString("marca", currentAd.getFieldsetString("f_make"));
					params.putString("modelo", currentAd.getFieldsetString("f_model"));
				}
				logger.logEvent("fb_mobile_content_view", currentAd.getUsdPrice(), params);
				// Registered only after the listing is known, because the receiver compares ids
				// with currentAd.
				setupReceiver();
			}
		} else {
			DialogUtils.showErrorDialogWithActivityToFinish((Activity) getContext(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
		}
	}

	/**
	 * Registers on the host activity rather than a local broadcast manager, so broadcasts sent
	 * with Context.sendBroadcast reach it; without an activity nothing is registered and the flag
	 * stays false.
	 */
	private void setupReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE");
		if (getActivity() != null) {
			getActivity().registerReceiver(bReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Tears down everything the fragment owns: the receiver, every VR panorama and VR video view
	 * in the adapter, the banner, the pending auto-advance and the video player.
	 */
	@Override
	public void onDestroy() {
		if (receiverRegistered && getActivity() != null) {
			getActivity().unregisterReceiver(bReceiver);
			receiverRegistered = false;
		}
		if (adapterViewPager != null) {
			List<VrPanoramaView> panoViews = adapterViewPager.getPanoViews();
			if (panoViews != null) {
				for (VrPanoramaView panoView : panoViews) {
					// Rendering is paused before shutdown for each VR view.
					panoView.pauseRendering();
					panoView.shutdown();
				}
			}
			List<VrVideoView> videoViews = adapterViewPager.getVideoViews();
			if (videoViews != null) {
				for (VrVideoView videoView : videoViews) {
					videoView.pauseRendering();
					videoView.shutdown();
				}
			}
		}
		if (publisherAdView != null) {
			// The banner is taken out of its container before destroy, so the container holds no
			// destroyed view.
			flAdDFP.removeAllViews();
			publisherAdView.destroy();
		}
		if (runnablePhotos != null) handler.removeCallbacks(runnablePhotos);
		if (exoPlayer != null) exoPlayer.release();
		super.onDestroy();
	}

	/**
	 * Resumes the banner and restarts the muted header video that onPause stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (publisherAdView != null) publisherAdView.resume();
		if (exoPlayer != null) exoPlayer.play();
	}

	@Override
	public void onPause() {
		if (publisherAdView != null) publisherAdView.pause();
		if (exoPlayer != null) exoPlayer.pause();
		super.onPause();
	}

	/**
	 * Host hook for when this page leaves view; only stops the gallery auto-advance.
	 */
	public void onPauseFragment() {
		if (runnablePhotos != null) handler.removeCallbacks(runnablePhotos);
	}

	/**
	 * Host hook for when this page comes into view. Listings with a main video never auto-advance;
	 * otherwise the first step is scheduled 5 seconds after the pager's pending work runs.
	 */
	public void onResumeFragment() {
		if (!currentAd.hasMainVideo()) {
			viewPagerImages.post(() -> {
				handler.postDelayed(runnablePhotos, 5000);
			});
		}
	}

	/**
	 * View setup order matters: setupMainContainer binds the content views, setupToolbar builds
	 * the gallery, and only then is the fieldset request sent, because its response calls
	 * refreshView, which writes to all of them.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.fragment_ad_detail, container, false);
		setupMainContainer(view);
		setupToolbar();
		// Fieldset definitions are cached for up to three days (highCache true); the response is
		// routed by key to SERVICE_GET_AD_FIELDSET in onCallObtained.
		launchService(new AdFieldsetRequest(currentAd.getFieldsetType()), new AdFieldsetParser(), this, true);
		return view;
	}

	/**
	 * Builds the toolbar menu, the favorite action view, the collapsing title logic, the app bar
	 * height and the gallery arrows, then hands off to setupAdImages.
	 */
	private void setupToolbar() {
		toolbar = view.findViewById(R.id.my_awesome_toolbar);
		toolbar.inflateMenu(R.menu.menu_ad_detail);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(v -> {
			if (getActivity() != null) getActivity().onBackPressed();
		});
		// Menu actions open the VR viewer with the large images, the report screen or the share
		// sheet; returning false leaves the event unconsumed.
		toolbar.setOnMenuItemClickListener(item -> {
			switch (item.getItemId()) {
			case R.id.menu_action_cardboard:
				LaunchUtils.launchImageViewerActivity(getActivity(), GenericUtils.getLargeImages(currentAd.getImages()), currentAd.getImages().size(), currentAd, false);
				break;
			case R.id.menu_action_report:
				LaunchUtils.launchReportAdActivity(getContext(), currentAd.getId());
				break;
			case R.id.menu_action_share:
				LaunchUtils.shareAdWithImage(getContext(), currentAd);
				break;
			}
			return false;
		});
		Menu menu = toolbar.getMenu();
		setLottieFav(menu);
		menu.findItem(R.id.menu_action_report).setTitle(ResourceUtils.getString(R.string.TR_REPORTAR_ANUNCIO));
		menu.findItem(R.id.menu_action_favorite).setTitle(ResourceUtils.getString(R.string.TR_ANYADIR_FAVORITOS));
		menu.findItem(R.id.menu_action_share).setTitle(ResourceUtils.getString(R.string.TR_COMPARTIR));
		MenuItem cardboard = menu.findItem(R.id.menu_action_cardboard);
		cardboard.setTitle(ResourceUtils.getString(R.string.TR_IMAGENES_VR));
		// The VR menu entry is hidden when the listing has no VR media or the device is older than
		// KitKat.
		if (currentAd.getVrImages().isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			cardboard.setVisible(false);
		}
		collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
		appBarLayout = view.findViewById(R.id.appbar_layout);
		// AppBarLayout reports an offset from 0 when fully expanded down to minus the total scroll
		// range. When the visible part left is at most 58dp the fieldset title is shown; otherwise
		// it is blanked once. With a 600px range, an offset of -560 leaves 40px, which shows the
		// title on a device where 58dp is 58px.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// Read once on the first callback and reused afterwards.
			private int totalScrollRange = -1;
			boolean titleShown = true;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int scrollAmount) {
				// The range is taken from the first callback, when layout is already done.
				if (totalScrollRange == -1) {
					totalScrollRange = appBarLayout.getTotalScrollRange();
				}
				if (getActivity() != null && totalScrollRange + scrollAmount <= DimenUtils.dpToPx(getActivity(), 58)) {
					collapsingToolbar.setTitle(getTitleOfFieldset(currentAd));
					titleShown = true;
				} else if (titleShown) {
					// titleShown starts true, so the first expanded callback replaces any title
					// with a single space.
					collapsingToolbar.setTitle(" ");
					titleShown = false;
				}
			}
		});
		// The app bar is made three quarters of the screen width tall; a 1080px-wide screen gives
		// 1080 * 360 / 480 = 810px.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams params = (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		params.height = (dm.widthPixels * 360) / 480;
		appBarLayout.setLayoutParams(params);
		appBarLayout.requestLayout();
		viewPagerImages = view.findViewById(R.id.viewpager_ad_detail_images);
		// Keeps one page on each side of the current one alive, which limits how many media views
		// exist at a time.
		viewPagerImages.setOffscreenPageLimit(1);
		gradientTop = view.findViewById(R.id.gradient_top_ad_main_photo);
		gradientBottom = view.findViewById(R.id.gradient_bottom_ad_main_photo);
		tvNumberPhotos = view.findViewById(R.id.tv_ad_number_photos);
		ibtnNext = view.findViewById(R.id.ibtn_next);
		// Arrows move one page with animation; ViewPager clamps the target to the valid range, so
		// pressing at either end does nothing.
		ibtnNext.setOnClickListener(v -> viewPagerImages.setCurrentItem(viewPagerImages.getCurrentItem() + 1, true));
		ibtnBefore = view.findViewById(R.id.ibtn_before);
		ibtnBefore.setOnClickListener(v -> viewPagerImages.setCurrentItem(viewPagerImages.getCurrentItem() - 1, true));
		setupAdImages(currentAd);
	}

	/**
	 * The favorite menu item uses an action view holding a static heart button and a Lottie
	 * animation. Both start selected from the stored favorite state, and the animation is put on
	 * its last frame for a favorite or its first frame otherwise.
	 */
	private void setLottieFav(Menu menu) {
		FrameLayout frameLayout = (FrameLayout) menu.findItem(R.id.menu_action_favorite).getActionView();
		ibtnAddFavorites = frameLayout.findViewById(R.id.ibtn_add_favorites);
		lottieFav = frameLayout.findViewById(R.id.ibtn_add_favorites_lottie);
		ibtnAddFavorites.setSelected(AppPreferences.getInstance().isAdFavorite(currentAd.getId()));
		lottieFav.setSelected(AppPreferences.getInstance().isAdFavorite(currentAd.getId()));
		lottieFav.setProgress(lottieFav.isSelected() ? 1F : 0F);
		// Taps on the animation go through the button's click handler, so both views toggle the
		// same way.
		lottieFav.setOnClickListener(v -> ibtnAddFavorites.callOnClick());
		// The animation runs first, so its speed reflects the state before the toggle; then the
		// stored state flips and the other screens are told.
		ibtnAddFavorites.setOnClickListener(v -> {
			startLottieAnimation();
			AppPreferences.getInstance().toggleAdFavorite(currentAd.getId(), getActivity(), currentAd.getBiurl(), "detail");
			sendFavoriteBroadcast();
		});
		// While the animation plays the static button fades out and the animation shows; when it
		// ends the button fades back in, the animation hides after that fade, and both views take
		// the now-stored favorite state.
		lottieFav.addAnimatorListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				AnimationUtilsE24.fadeIn(getContext(), ibtnAddFavorites, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) { lottieFav.setVisibility(View.GONE); }
				}, R.anim.fade_in_ultra);
				lottieFav.setSelected(AppPreferences.getInstance().isAdFavorite(currentAd.getId()));
				ibtnAddFavorites.setSelected(AppPreferences.getInstance().isAdFavorite(currentAd.getId()));
			}
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				AnimationUtilsE24.fadeOut(getContext(), ibtnAddFavorites, null, R.anim.fade_out_ultra);
				lottieFav.setVisibility(View.VISIBLE);
			}
		});
	}

	private void startLottieAnimation(){
		// Speed depends on the stored state at call time: a favorite plays reversed at double
		// speed and a non-favorite plays forward at normal speed. From a click this is the state
		// before the toggle; from the receiver the other screen has already toggled it.
		lottieFav.setSpeed(AppPreferences.getInstance().isAdFavorite(currentAd.getId()) ? -2f : 1f);
		lottieFav.setProgress(0);
		lottieFav.playAnimation();
	}

	/**
	 * Broadcasts the toggle so other screens and the receiver here can refresh. The echo flag is
	 * set only when the broadcast is actually sent, so it cannot block a later broadcast from
	 * elsewhere.
	 */
	private void sendFavoriteBroadcast() {
		Intent i = new Intent();
		i.setAction("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE");
		i.putExtra("AD", currentAd.getId());
		if (getActivity() != null) {
			isSelfBroadcast = true;
			getActivity().sendBroadcast(i);
		}
	}

	/**
	 * Finds every content view, sets fixed texts, prepares the related list and decides which
	 * optional sections stay visible before any data arrives.
	 */
	private void setupMainContainer(View view) {
		coordinatorLayout = view.findViewById(R.id.root);
		nsvAdContent = view.findViewById(R.id.nsv_ad_content);
		ivAdOption = view.findViewById(R.id.iv_ad_option);
		tvPrice = view.findViewById(R.id.tv_ad_detail_price);
		tvAdFinanc = view.findViewById(R.id.tv_ad_detail_financ);
		mainFeaturesCar = view.findViewById(R.id.main_features_car);
		mainFeaturesRealEstate = view.findViewById(R.id.main_features_real_estate);
		mainFeaturesJob = view.findViewById(R.id.main_features_job);
		tvAdTitle = view.findViewById(R.id.tv_ad_title);
		tvAdCategory = view.findViewById(R.id.tv_ad_category);
		tvAdJobCategory = view.findViewById(R.id.tv_ad_job_category);
		llDinamicContent = view.findViewById(R.id.ll_ad_detail_dinamic_content);
		flMapContainer = view.findViewById(R.id.fl_map_ad_detail_container);
		tvSold = view.findViewById(R.id.tv_sold);
		tvSoldNoPhoto = view.findViewById(R.id.tv_sold_no_photo);
		tvTitleDescription = view.findViewById(R.id.tv_ad_detail_title_description);
		tvDescription = view.findViewById(R.id.tv_ad_detail_description);
		tvAdDetailSaleReasonTitle = view.findViewById(R.id.tv_ad_detail_sale_reason_title);
		tvAdDetailSaleReason = view.findViewById(R.id.tv_ad_detail_sale_reason);
		tvViewVideo = view.findViewById(R.id.tv_ad_detail_view_video);
		rlDistance = view.findViewById(R.id.rl_distance);
		tvDistance = view.findViewById(R.id.tv_distance);
		containerFormContactAdvertiser = view.findViewById(R.id.container_ad_detail_contact_advertiser);
		tvTitleContactAgent = view.findViewById(R.id.tv_ad_detail_title_contact_agent);
		llAttachFile = view.findViewById(R.id.ll_attach_file);
		llAttachFileBackground = view.findViewById(R.id.ll_attach_file_background);
		tvAttachFile = view.findViewById(R.id.tv_attach_file);
		// The attach label starts with the CV prompt and is set back to it by the remove button.
		tvAttachFile.setText(ResourceUtils.getString(R.string.TR_ADJUNTE_SU_HOJA_DE_VIDA));
		iBtnAttachFileRemove = view.findViewById(R.id.ibtn_attach_file_remove);
		// Removing the attachment only restores the prompt look: hides the remove button and
		// resets background and text.
		iBtnAttachFileRemove.setOnClickListener(view1 -> {
			iBtnAttachFileRemove.setVisibility(View.GONE);
			llAttachFileBackground.setBackgroundResource(R.drawable.background_attach_file);
			tvAttachFile.setText(ResourceUtils.getString(R.string.TR_ADJUNTE_SU_HOJA_DE_VIDA));
		});
		separatorAttachFile = view.findViewById(R.id.attach_file_separator);
		editTextContactNameLastName = view.findViewById(R.id.edittext_ad_detail_contact_name_lastname);
		editTextContactEmail = view.findViewById(R.id.edittext_ad_detail_contact_email);
		editTextContactPhone = view.findViewById(R.id.edittext_ad_detail_contact_phone);
		editTextContactMessage = view.findViewById(R.id.edittext_ad_detail_contact_message);
		btnContactSendMessage = view.findViewById(R.id.btn_ad_detail_contact_send_message);
		btnContactSendMessageText = view.findViewById(R.id.btn_ad_detail_contact_send_message_text);
		btnContactSendMessageText.setText(ResourceUtils.getString(R.string.TR_CONTACTAR));
		tvTitleInformationAdvertiser = view.findViewById(R.id.tv_ad_detail_title_information_advertiser);
		btnContactViewProfile = view.findViewById(R.id.btn_ad_detail_contact_view_profile);
		btnContactViewProfile.setText(ResourceUtils.getString(R.string.TR_VER_MAS_ANUNCIOS));
		llSeller = view.findViewById(R.id.ll_seller);
		ivContactPhoto = view.findViewById(R.id.iv_public_profile_photo);
		tvSalestype = view.findViewById(R.id.tv_public_profile_salestype);
		tvCompany = view.findViewById(R.id.tv_public_profile_company);
		tvCity = view.findViewById(R.id.tv_public_profile_city);
		tvFbVerified = view.findViewById(R.id.tv_fb_verified);
		llFbVerified = view.findViewById(R.id.ll_fb_verified);
		ivProfileVerified = view.findViewById(R.id.iv_profile_verified_e24);
		ivAdInspection = view.findViewById(R.id.iv_ad_detail_inspection);
		ivAdInspectionForm = view.findViewById(R.id.iv_ad_detail_inspection_form);
		flAdDFP = view.findViewById(R.id.fl_ad_dfp);
		tvRelatedAds = view.findViewById(R.id.tv_related_ads);
		tvChart = view.findViewById(R.id.tv_chart);
		rvRelatedAds = view.findViewById(R.id.rv_related_ads);
		chart = view.findViewById(R.id.chart);

		// The related-ads adapter must exist before the first scroll event or favorite broadcast
		// can reach it.
		setupRecyclerViewSuggestions();

		flRelatedAds = view.findViewById(R.id.fl_related_ads_content);
		flChart = view.findViewById(R.id.fl_chart);
		progressGif = view.findViewById(R.id.progress_gif);
		progressGifChart = view.findViewById(R.id.progress_gif_chart);

		// The price chart section only exists for listings that have a real-estate graph; shoperia
		// listings have no related section.
		if (!currentAd.hasRealEstateGraph()) {
			flChart.setVisibility(View.GONE);
		}

		if (currentAd.getFieldsetType().equals("shoperia")) {
			flRelatedAds.setVisibility(View.GONE);
		}

		// A listing with a banner unit id loads its ad banner right away, not lazily.
		if (currentAd.getBanner() != null) {
			loadDFPBanner(currentAd);
		}

		// Graph and related ads are loaded lazily once the contact section scrolls into view
		nsvAdContent.setOnScrollChangeListener((androidx.core.widget.NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
			// The host is told of every scroll event, so mCallback must be attached while the view
			// exists.
			mCallback.onScrolled();
			Rect scrollBounds = new Rect();
			nsvAdContent.getHitRect(scrollBounds);
			// getLocalVisibleRect returns whether any part of the contact title is on screen; that
			// moment starts the chart and related-ads requests.
			boolean visible = tvTitleContactAgent.getLocalVisibleRect(scrollBounds);
			if (visible && firstTimeGraph && currentAd.hasRealEstateGraph()) {
				firstTimeGraph = false;
				launchGetGraphRequest();
			}
			if (visible && firstTimeRelated && !currentAd.getFieldsetType().equals("shoperia")) {
				firstTimeRelated = false;
				launchGetRelatedAdsRequest();
			}
		});

	}

	/**
	 * Builds a publisher ad request, lets the server pick one of six sizes, and only adds the
	 * banner to its container after an ad loads.
	 */
	private void loadDFPBanner(Ad ad) {
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
				.addTestDevice("1C7F96311C6F4E839E14498E503AF0FB")
				.addTestDevice("5571452957F2287C5B99333855E38CDD")
				.addTestDevice("BD2DA740CE4F0C1DC05EE23350150A78")
				.addTestDevice("E7BF5E68B600DE2AE3986DE273772F82")
				.build();
		publisherAdView = new PublisherAdView(getContext());
		// The ad unit id comes from the listing itself.
		publisherAdView.setAdUnitId(ad.getBanner());
		publisherAdView.setAdSizes(AdSize.BANNER, AdSize.SMART_BANNER,
				AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD,
				AdSize.MEDIUM_RECTANGLE);
		publisherAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The view goes into the container only on success, so a failed load leaves no
				// empty banner space.
				flAdDFP.addView(publisherAdView);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// On failure the container is cleared and codes 0 to 3 get a readable label for
				// the log; other codes log an empty label.
				flAdDFP.removeAllViews();
				String errorDescription = "";
				switch (errorCode) {
				case 0:
					errorDescription = "Internal error";
					break;
				case 1:
					errorDescription = "Invalid request";
					break;
				case 2:
					errorDescription = "Network Error";
					break;
				case 3:
					errorDescription = "No fill";
					break;
				}
				Log.e("AdDetailFragment", "ad: " + ad.getId() + " - " + errorDescription);
			}
		});
		publisherAdView.loadAd(adRequest);
	}

	/**
	 * Fills the type-specific part of the screen for one listing and serves as the callback for
	 * every map it adds, using the listing it stores in bindAd. A new binder is created each time
	 * refreshView runs.
	 */
	private class FieldsetBinder implements OnMapReadyCallback {

		/**
		 * Each array lists, in display order, the fields shown as label and value rows for one
		 * fieldset type. A name shows only when the listing has it and fieldsMap has its
		 * definition; f_self_meters2 and f_self_land_meters2 are instead computed by the
		 * price-per-metre builders.
		 */
		final String[] autoFieldNames = new String[]{"f_make", "f_model", "f_financ", "f_neg", "f_engine", "f_trans", "f_drivetrain", "f_bodystyle", "f_extcolor", "f_intcolor", "f_isl", "f_isc", "f_seating", "f_wheels", "f_tires", "f_roof", "f_truckbed", "f_stereo", "f_vin", "f_style", "f_warranty"};
		final String[] boatFieldNames = new String[] {"f_year", "f_engine"};
		final String[] commercialFieldNames = new String[] {"f_rent", "f_price", "f_self_meters2", "f_lotsize", "room_height", "f_age", "f_stories", "Parking", "f_floortype", "f_floor"};
		final String[] curriculumFieldNames = new String[] {"f_school", "f_ostudies", "f_unimayor", "f_elevel", "f_otherlang", "f_qualify", "f_req", "f_esalery", "f_status", "f_lastjob", "f_company", "References", "f_upload"};
		final String[] jobFieldNames = new String[] {"f_salary_range", "f_start_date", "f_lang", "f_benefits", "f_company"};
		final String[] lotFieldNames = new String[] {"f_m2", "f_bath"};
		final String[] motoFieldNames = new String[] {"f_make", "f_model", "f_financ", "f_neg", "f_engine", "f_trans", "f_extcolor", "f_warranty"};
		final String[] projectFieldNames = new String[] {"f_date", "f_price", "f_self_meters2", "f_lotsize", "room_height", "f_income", "f_payments", "f_Balcon", "f_Swimmingpool", "f_Parking", "f_floor"};
		final String[] projectModel2FieldNames = new String[] {"f_price1", "f_lotsize1", "room_height1", "f_income1", "f_payments1"};
		final String[] projectModel3FieldNames = new String[] {"f_price2", "f_lotsize2", "room_height2", "f_income2", "f_payments2"};
		final String[] propertyFieldNames = new String[] {"f_rent", "f_self_meters2", "f_self_land_meters2", "f_maintenance", "f_lotsize", "room_height", "f_age", "f_stories", "Balcon", "f_Balcon", "Swimmingpool", "Parking", "f_floortype", "f_floor"};
		final String[] rentFieldNames = new String[] {"f_avaliable", "f_rent", "f_self_meters2", "f_lotsize", "room_height", "f_age", "f_stories", "Balcon", "Swimmingpool", "Parking", "f_floortype", "f_floor"};
		final String[] truckFieldNames = new String[] {"f_make", "f_model", "f_financ", "f_engine", "f_trans", "f_drivetrain", "f_bodystyle", "f_extcolor", "f_intcolor", "f_isl", "f_isc", "f_seating", "f_wheels", "f_tires", "f_roof", "f_truckbed", "f_stereo", "f_vin", "f_style", "f_warranty"};
		final String[] vacationFieldNames = new String[] {"f_lotsize", "room_height", "f_age", "f_stories", "Balcon", "Swimmingpool", "Parking", "f_floortype", "f_floor"};
		final String[] petFieldNames = new String[] {"f_breed", "f_gender", "f_petname"};

		/**
		 * Listing being bound, kept for onMapReady and openMapsApp, which run later.
		 */
		Ad ad;

		/**
		 * Sets the common header (option badge, title, category, price, description, sale reason,
		 * distance, video link, certification badge), then clears the dynamic area and adds the
		 * publication date row before the switch adds rows for the fieldset type. Some cases
		 * overwrite the common price, title or description.
		 */
		private void bindAd(Ad ad) {
			this.ad = ad;
			// Featured plat-plus listings take the large badge variant with 16dp top and right
			// margins; others take the small one and keep layout margins.
			if (ad.isFeaturedPlatPlus()) {
				ivAdOption.setImageResource(ad.getAdOption(true));
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivAdOption.getLayoutParams();
				lp.topMargin = DimenUtils.dpToPx(getActivity(), 16);
				lp.rightMargin = DimenUtils.dpToPx(getActivity(), 16);
				ivAdOption.setLayoutParams(lp);
				ivAdOption.requestLayout();
			} else {
				ivAdOption.setImageResource(ad.getAdOption(false));
			}
			tvAdTitle.setText(GenericUtils.fromHtml(getTitleOfFieldset(ad)));

			// Without a known category the category label, the related-ads title and the chart
			// title keep their layout defaults.
			if (Encuentra24Application.getInstance().getCategory(ad.getCategorySlug()) != null) {
				String category = Encuentra24Application.getInstance().getCategory(ad.getCategorySlug()).getName();
				tvAdCategory.setText(category);
				tvRelatedAds.setText(String.format(ResourceUtils.getString(R.string.TR_ANUNCIOS_SIMILARES_DE_X), category));
				// The chart title reads category, region and the per-metre price label.
				tvChart.setText(String.format("%s, %s " + ResourceUtils.getString(R.string.TR_PRICE_METER), category, ad.getRegionName()));
			}

			// The financed badge shows only when f_financ is exactly "si".
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_financ")) && ad.getFieldsetString("f_financ").equals("si")) {
				tvAdFinanc.setText(ResourceUtils.getString(R.string.TR_FINANCIADO));
				tvAdFinanc.setVisibility(View.VISIBLE);
			}

			// Currency name mapped from the listing's currency code; also used by the rent and
			// vacation cases below.
			String currency = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));
			// A numeric price is formatted with the shared price format, text that fails to parse
			// is shown raw, and an empty price shows the negotiable label. For example "abc" stays
			// "abc" after the currency name.
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_price"))) {
				String price;
				try {
					price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
				} catch (NumberFormatException e) {
					price = ad.getFieldsetString("f_price");
				}

				tvPrice.setText(GenericUtils.fromHtml(currency + " " + price));
			} else tvPrice.setText(ResourceUtils.getString(R.string.TR_A_CONVENIR));

			// Raw title used as the heading over the description; the auto and truck cases make it
			// visible.
			tvTitleDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_title"))));

			if (ad.hasFieldset("f_descr")) {
				tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr"))));
			} else {
				tvDescription.setVisibility(View.GONE);
			}

			if (ad.hasFieldset("f_salereason") && !StringUtils.nullToEmpty(ad.getFieldsetString("f_salereason")).isEmpty()) {
				tvAdDetailSaleReasonTitle.setText(ResourceUtils.getString(R.string.TR_RAZON_DE_VENTA));
				tvAdDetailSaleReasonTitle.setVisibility(View.VISIBLE);
				tvAdDetailSaleReason.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_salereason"))));
				tvAdDetailSaleReason.setVisibility(View.VISIBLE);
			}

			// Distance counts as missing when it is null, empty or the literal string "null".
			// Otherwise it shows with two decimals; Locale.ROOT keeps the dot, so "3.456" becomes
			// "a 3.46 km".
			if (ad.getFieldsetString("dist") == null || ad.getFieldsetString("dist").equals("null") || ad.getFieldsetString("dist").isEmpty()) {
				rlDistance.setVisibility(View.GONE);
			} else {
				rlDistance.setVisibility(View.VISIBLE);
				tvDistance.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
			}

			// The watch-video link shows only for a non-empty f_youtube1 and opens that URL.
			if (ad.hasFieldset("f_youtube1") && !StringUtils.nullToEmpty(ad.getFieldsetString("f_youtube1")).isEmpty()) {
				tvViewVideo.setText(ResourceUtils.getString(R.string.TR_VER_VIDEO_DEL_ANUNCIO));
				tvViewVideo.setVisibility(View.VISIBLE);
				tvViewVideo.setOnClickListener(v -> launchVideo(ad, v));
			}

			// Inspection or valuation badge: the certification is looked up in the stored map by
			// the inspection name, or by the valuation name when there is no inspection. Only a
			// found certification shows, and it is clickable only when it has HTML content.
			if (ad.getInspection() != null || ad.getValuation() != null) {
				if (ad.getInspection() != null || ad.getValuation() != null) {
					Map<String, Certification> certificationMap = AppPreferences.getInstance().getAutoCertification();
					if (certificationMap != null) {
						Certification certification = certificationMap.get(ad.getInspection() != null ? ad.getInspection() : ad.getValuation());
						if (certification != null) {
							ivAdInspection.setVisibility(View.VISIBLE);
							ChatGlide.getForContext(getActivity()).load(certification.getImagelink()).transition(DrawableTransitionOptions.withCrossFade()).into(ivAdInspection);
							if (!certification.getContenttext().isEmpty()) {
								ivAdInspection.setOnClickListener(v -> showCertificationDialog(certification, v));
							}

							// One valuation value gets a 40dp tall badge with the accent
							// background and horizontal padding.
							if (ad.getValuation() != null && ad.getValuation().equals("Asetecnia")) {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivAdInspection.getLayoutParams();
								params.height = DimenUtils.dpToPx(40);
								ivAdInspection.setLayoutParams(params);
								ivAdInspection.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.accent));
								ivAdInspection.setPadding(DimenUtils.dpToPx(32), DimenUtils.dpToPx(8), DimenUtils.dpToPx(32), DimenUtils.dpToPx(8));
							}
						}
					}
				}
			} else if (ad.getCaninspectcar() != null || ad.getCanvaluate() != null) {
				// When the listing is not certified but could be, the form badge is looked up by
				// caninspectcar, or by canvaluate when caninspectcar is the string "null".
				Map<String, CertificationForm> certificationFormMap = AppPreferences.getInstance().getAutoCertificationForm();
				if (certificationFormMap != null) {
					CertificationForm certificationForm = certificationFormMap.get(ad.getCaninspectcar().equals("null") ? ad.getCanvaluate() : ad.getCaninspectcar());
					if (certificationForm != null) {
						ivAdInspectionForm.setVisibility(View.VISIBLE);
						ChatGlide.getForContext(getActivity()).load(certificationForm.getImagelink()).transition(DrawableTransitionOptions.withCrossFade()).into(ivAdInspectionForm);
						// Tapping the form badge opens the certification form for this listing.
						ivAdInspectionForm.setOnClickListener(v -> launchCertifyForm(ad, certificationForm, v));

						// The same special valuation value gets a 50dp tall form badge with accent
						// background and padding.
						if (ad.getCanvaluate().equals("Asetecnia")) {
							LinearLayout.LayoutParams inspectionParams = (LinearLayout.LayoutParams) ivAdInspectionForm.getLayoutParams();
							inspectionParams.height = DimenUtils.dpToPx(50);
							ivAdInspectionForm.setLayoutParams(inspectionParams);
							ivAdInspectionForm.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
							ivAdInspectionForm.setPadding(DimenUtils.dpToPx(32), DimenUtils.dpToPx(8), DimenUtils.dpToPx(32), DimenUtils.dpToPx(8));
						}
					}
				}
			}

			// The dynamic area is cleared first so a second bind does not duplicate rows; the date
			// row is always the first row.
			llDinamicContent.removeAllViews();
			addFieldsetItem(ResourceUtils.getString(R.string.TR_FECHA_PUBLICACION), StaticResources.DAY_MONTH_YEAR_FORMAT.format(ad.getCreatedDate()), llDinamicContent);
			// Chooses which features strip, field rows, location display and feature chips appear
			// for the fieldset type.
			switch (ad.getFieldsetType()) {
			// Cars: features strip, car rows, then either a location row pair or a map, and an
			// expandable cloud of f_features chips.
			case "auto":
				bindCarFeatures(ad);
				addFieldsetItems(llDinamicContent, autoFieldNames, ad);
				// Without valid coordinates the region is shown as a row, plus the exact address
				// when it is set and has a label; with coordinates a map card goes into the map
				// container.
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_features")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					addFeatureChips(ad.getFieldsetStringList("f_features"), extrasFlexLayout);
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
					tvTitleDescription.setVisibility(View.VISIBLE);
				}
				break;
			// Trucks follow the car layout with the truck field list; unlike cars, the description
			// heading is shown even without feature chips.
			case "Truck1":
				bindCarFeatures(ad);
				addFieldsetItems(llDinamicContent, truckFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_features")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					addFeatureChips(ad.getFieldsetStringList("f_features"), extrasFlexLayout);
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				tvTitleDescription.setVisibility(View.VISIBLE);
				break;
			// Pets show only their three fields and the location.
			case "pet":
				addFieldsetItems(llDinamicContent, petFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				break;
			// Motorbikes use the car features strip with a shorter field list and no chips.
			case "Moto":
				bindCarFeatures(ad);
				addFieldsetItems(llDinamicContent, motoFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else addLocationMap(ad, flMapContainer);
				break;
			// Boats show either the exact address row (when set and labelled) or the region row,
			// not both, and take f_descr1 over f_descr for the description.
			case "Boat":
				addFieldsetItems(llDinamicContent, boatFieldNames, ad);
				if (!ad.hasValidLocation()) {
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					} else {
						addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_descr1")) {
					tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr1"))));
				} else if (ad.hasFieldset("f_descr")) {
					tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr"))));
				} else {
					tvDescription.setVisibility(View.GONE);
				}
				break;
			// Lots use the lot variant of the real-estate strip (rooms and lot size, no baths) and
			// a chip cloud of benefits.
			case "lot":
				bindRealEstateFeatures(ad, "lot", mainFeaturesRealEstate, view, 1);
				addFieldsetItems(llDinamicContent, lotFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_benefits")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				break;
			// Property shows appliances and benefits together in one chip cloud when either is
			// present.
			case "property":
				bindRealEstateFeatures(ad, "property", mainFeaturesRealEstate, view, 1);
				addFieldsetItems(llDinamicContent, propertyFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_appliances") || ad.hasFieldset("f_benefits")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					if (ad.hasFieldset("f_appliances")) {
						addFeatureChips(ad.getFieldsetStringList("f_appliances"), extrasFlexLayout);
					}
					if (ad.hasFieldset("f_benefits")) {
						addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
					}
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				break;
			// Rentals replace the header price with the formatted f_rent, raw when it is not
			// numeric.
			case "rent":
				bindRealEstateFeatures(ad, "rent", mainFeaturesRealEstate, view, 1);
				if (ad.hasFieldset("f_rent")) {
					String price;
					try {
						price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
					} catch (NumberFormatException e) {
						price = ad.getFieldsetString("f_rent");
					}
					tvPrice.setText(GenericUtils.fromHtml(currency + " " + price));
				}
				addFieldsetItems(llDinamicContent, rentFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					// Only the rent case also checks that the exact address label is not null
					// before adding the row.
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null && fieldsMap.get("f_exact").getLabel() != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}

				if (ad.hasFieldset("f_appliances") || ad.hasFieldset("f_benefits")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					if (ad.hasFieldset("f_appliances")) {
						addFeatureChips(ad.getFieldsetStringList("f_appliances"), extrasFlexLayout);
					}
					if (ad.hasFieldset("f_benefits")) {
						addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
					}
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				break;
			// Projects can describe up to three models. With modelnr2 or modelnr3 the area is
			// rebuilt per model with thin separators and inline maps and descriptions; otherwise
			// model 1 uses the main real-estate strip.
			case "projects":
				boolean lessThanTwoScenarios = true;
				if (ad.hasFieldset("modelnr2") || ad.hasFieldset("modelnr3")) {
					lessThanTwoScenarios = false;
					// Clears the date row added above so the model 1 title comes first; the date
					// is added back after the model 1 strip.
					llDinamicContent.removeAllViews();
					TextView tvModel1Title = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_model_title, llDinamicContent, false);
					// The model title text is read from the listing's modelnr1 field.
					tvModel1Title.setText(ad.getFieldsetString(GenericUtils.fromHtml("modelnr1").toString()));
					llDinamicContent.addView(tvModel1Title);
					// Each model gets its own real-estate strip inflated from a layout; the binder
					// looks up the feature views inside that inflated strip, not in the fragment's
					// main strip.
					LinearLayout llRealEstate = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_features_real_estate, llDinamicContent, false);
					bindRealEstateFeatures(ad, "projects", llDinamicContent, llRealEstate, 1);
					llDinamicContent.addView(llRealEstate);
					addFieldsetItem(ResourceUtils.getString(R.string.TR_FECHA_PUBLICACION), StaticResources.DAY_MONTH_YEAR_FORMAT.format(ad.getCreatedDate()), llDinamicContent);
				} else {
					bindRealEstateFeatures(ad, "projects", mainFeaturesRealEstate, view, 1);
				}
				// The shared project rows follow model 1's strip.
				addFieldsetItems(llDinamicContent, projectFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				}
				// Extras, appliances and benefits are merged into one chip cloud; the separator
				// above it is thin when several models are shown.
				if (ad.hasFieldset("f_extras") || ad.hasFieldset("f_appliances") || ad.hasFieldset("f_benefits")) {
					if (!lessThanTwoScenarios) {
						View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
						llDinamicContent.addView(separator);
					} else {
						View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
						llDinamicContent.addView(separator);
					}
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					if (ad.hasFieldset("f_extras")) {
						addFeatureChips(ad.getFieldsetStringList("f_extras"), extrasFlexLayout);
					}
					if (ad.hasFieldset("f_appliances")) {
						addFeatureChips(ad.getFieldsetStringList("f_appliances"), extrasFlexLayout);
					}
					if (ad.hasFieldset("f_benefits")) {
						addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
					}
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				if (!lessThanTwoScenarios) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
					llDinamicContent.addView(separator);
				} else {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
				}
				// Projects put the map inline in the dynamic area, after the extras, and only with
				// valid coordinates.
				if (ad.hasValidLocation()) {
					addLocationMap(ad, llDinamicContent);
				}
				// The description is added inline, which is why tvDescription is hidden at the end
				// of this case.
				addDescription(ad.getFieldsetString("f_descr"), llDinamicContent);
				// Model 2 reads the fields with suffix 1 (f_price1, f_rooms1 and so on), its own
				// extras f_extras1 and description f_descr_2.
				if (ad.hasFieldset("modelnr2")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					TextView tvModel2Title = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_model_title, llDinamicContent, false);
					tvModel2Title.setText(ad.getFieldsetString(GenericUtils.fromHtml("modelnr2").toString()));
					llDinamicContent.addView(tvModel2Title);
					LinearLayout llRealEstate = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_features_real_estate, llDinamicContent, false);
					// numberOfModel 2 makes the strip read f_rooms1, f_bath1 and f_square1.
					bindRealEstateFeatures(ad, "projects", llDinamicContent, llRealEstate, 2);
					llDinamicContent.addView(llRealEstate);
					addFieldsetItems(llDinamicContent, projectModel2FieldNames, ad);
					if (ad.hasFieldset("f_extras1")) {
						View separatorThin = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
						llDinamicContent.addView(separatorThin);
						View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
						FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
						addFeatureChips(ad.getFieldsetStringList("f_extras1"), extrasFlexLayout);
						setupShowMore(extrasContainer, extrasFlexLayout);
						llDinamicContent.addView(extrasContainer);
					}
					if (ad.hasFieldset("f_descr_2")) {
						View separatorThin = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
						llDinamicContent.addView(separatorThin);
						addDescription(ad.getFieldsetString("f_descr_2"), llDinamicContent);
					}
				}
				// Model 3 reads the suffix 2 fields, f_extras2 and f_descr_3, and its strip uses
				// numberOfModel 3.
				if (ad.hasFieldset("modelnr3")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					TextView tvModel3Title = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_model_title, llDinamicContent, false);
					tvModel3Title.setText(ad.getFieldsetString(GenericUtils.fromHtml("modelnr3").toString()));
					llDinamicContent.addView(tvModel3Title);
					LinearLayout llRealEstate = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_features_real_estate, llDinamicContent, false);
					bindRealEstateFeatures(ad, "projects", llDinamicContent, llRealEstate, 3);
					llDinamicContent.addView(llRealEstate);
					addFieldsetItems(llDinamicContent, projectModel3FieldNames, ad);
					if (ad.hasFieldset("f_extras2")) {
						View separatorThin = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
						llDinamicContent.addView(separatorThin);
						View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
						FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
						addFeatureChips(ad.getFieldsetStringList("f_extras2"), extrasFlexLayout);
						setupShowMore(extrasContainer, extrasFlexLayout);
						llDinamicContent.addView(extrasContainer);
					}
					if (ad.hasFieldset("f_descr_3")) {
						View separatorThin = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator_thin, llDinamicContent, false);
						llDinamicContent.addView(separatorThin);
						addDescription(ad.getFieldsetString("f_descr_3"), llDinamicContent);
					}
				}
				tvDescription.setVisibility(View.GONE);
				break;
			// Vacation rentals may show a sale price and a rent price; when both exist they go on
			// two lines, for example price 100000 and rent 800 become two lines each starting with
			// the currency name.
			case "vacationes":
				String priceFormatted = "";
				if (ad.hasFieldset("f_price")) {
					String price;
					try {
						price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
					} catch (NumberFormatException e) {
						price = ad.getFieldsetString("f_price");
					}
					// HTML is rendered and then turned back into plain text so the rent line can
					// be appended to it.
					priceFormatted = GenericUtils.fromHtml(currency + " " + price + " ").toString();
					tvPrice.setText(priceFormatted);
				}
				if (ad.hasFieldset("f_rent")) {
					String price;
					try {
						price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
					} catch (NumberFormatException e) {
						price = ad.getFieldsetString("f_rent");
					}
					String fullTextPrice = priceFormatted;
					if (ad.hasFieldset("f_price")) fullTextPrice += "\n";
					fullTextPrice += GenericUtils.fromHtml(currency + " " + price);
					tvPrice.setText(fullTextPrice);
				}
				bindRealEstateFeatures(ad, "vacationes", mainFeaturesRealEstate, view, 1);
				addFieldsetItems(llDinamicContent, vacationFieldNames, ad);
				// Amenities, appliances and benefits share one chip cloud, placed before the
				// location for this type.
				if (ad.hasFieldset("f_amenities") || ad.hasFieldset("f_appliances") || ad.hasFieldset("f_benefits")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					if (ad.hasFieldset("f_amenities")) {
						addFeatureChips(ad.getFieldsetStringList("f_amenities"), extrasFlexLayout);
						extrasContainer.setVisibility(View.VISIBLE);
					}
					if (ad.hasFieldset("f_appliances")) {
						addFeatureChips(ad.getFieldsetStringList("f_appliances"), extrasFlexLayout);
						extrasContainer.setVisibility(View.VISIBLE);
					}
					if (ad.hasFieldset("f_benefits")) {
						addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
						extrasContainer.setVisibility(View.VISIBLE);
					}
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				break;
			// Commercial sale falls through to commercial; the strip is bound with "comercial" so
			// its switch matches, and the alternative room and bath icons are picked from the
			// listing's own type.
			case "comercial_sale":
			case "comercial":
				bindRealEstateFeatures(ad, "comercial", mainFeaturesRealEstate, view, 1);
				String priceText = "";
				if (ad.hasFieldset("f_price")) {
					String price;
					try {
						price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
					} catch (NumberFormatException e) {
						price = ad.getFieldsetString("f_price");
					}
					// As for vacation rentals, sale price and rent are stacked on two lines when
					// both exist.
					priceText += GenericUtils.fromHtml(currency + " " + price + " ");
					tvPrice.setText(priceText);
				}
				if (ad.hasFieldset("f_rent")) {
					String price;
					try {
						price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
					} catch (NumberFormatException e) {
						price = ad.getFieldsetString("f_rent");
					}
					String fullTextPrice = priceText;
					if (ad.hasFieldset("f_price")) fullTextPrice += "\n";
					fullTextPrice += GenericUtils.fromHtml(currency + " " + price);
					tvPrice.setText(fullTextPrice);
				}
				addFieldsetItems(llDinamicContent, commercialFieldNames, ad);
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (ad.hasFieldset("f_appliances") || ad.hasFieldset("f_benefits")) {
					View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
					llDinamicContent.addView(separator);
					View extrasContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_extras, llDinamicContent, false);
					FlexboxLayout extrasFlexLayout = extrasContainer.findViewById(R.id.flexl_extras_container);
					if (ad.hasFieldset("f_appliances")) {
						addFeatureChips(ad.getFieldsetStringList("f_appliances"), extrasFlexLayout);
					}
					if (ad.hasFieldset("f_benefits")) {
						addFeatureChips(ad.getFieldsetStringList("f_benefits"), extrasFlexLayout);
					}
					setupShowMore(extrasContainer, extrasFlexLayout);
					llDinamicContent.addView(extrasContainer);
				}
				// Title and description are re-read here, preferring f_title1 and f_descr1.
				bindTitleAndDescription(ad);
				break;
			// Auto accessories show the location and, when f_used is non-empty, its value with
			// changed case in the secondary category label.
			case "autoaccessories":
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				if (!StringUtils.nullToEmpty(ad.getFieldsetString("used")).isEmpty()) {
					tvAdJobCategory.setText(GenericUtils.changeStringCase(StringUtils.nullToEmpty(ad.getFieldsetString("used"))));
					tvAdJobCategory.setVisibility(View.VISIBLE);
				}
				break;
			// Jobs hide the price, show the job features strip, a title row, the category and job
			// rows; the location row uses f_location instead of the region.
			case "job":
				bindJobFeatures(ad, "job");
				tvPrice.setVisibility(View.GONE);
				// f_title1 wins over f_title; the label falls back to an empty string when the
				// field has no definition.
				if (ad.hasFieldset("f_title1")) {
					addFieldsetItem(getFielsetLabelNullSafe("f_title1"), ad.getFieldsetString("f_title1"), llDinamicContent);
				} else if (ad.hasFieldset("f_title")) {
					addFieldsetItem(getFielsetLabelNullSafe("f_title"), ad.getFieldsetString("f_title"), llDinamicContent);
				}
				if (!StringUtils.nullToEmpty(ad.getFieldsetString("f_category1")).isEmpty()) {
					tvAdJobCategory.setVisibility(View.VISIBLE);
					tvAdJobCategory.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_category1")));
				}
				addFieldsetItems(llDinamicContent, jobFieldNames, ad);
				if (ad.hasValidLocation()) {
					addLocationMap(ad, flMapContainer);
				} else {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getFieldsetString("f_location"), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				}
				// A separator is always added before the optional preparation and skills rows.
				View separator = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_separator, llDinamicContent, false);
				llDinamicContent.addView(separator);
				if (ad.hasFieldset("f_qualify")) {
					addJobHability(ResourceUtils.getString(R.string.TR_PREPARACION), ad.getFieldsetString("f_qualify"), llDinamicContent);
				}
				if (ad.hasFieldset("f_descr_full")) {
					addJobHability(ResourceUtils.getString(R.string.TR_HABILIDADES_Y_FUNCIONES), ad.getFieldsetString("f_descr_full"), llDinamicContent);
				}
				if (ad.hasFieldset("f_descr")) {
					tvDescription.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_descr")));
				}

				break;
			// CVs show the candidate's name in the price slot, e.g. "ana" and "lopez " trimmed and
			// joined before the case change, and the category in the secondary label.
			case "curriculum":
				bindJobFeatures(ad, "curriculum");
				addFieldsetItems(llDinamicContent, curriculumFieldNames, ad);
				if (ad.hasValidLocation()) {
					addLocationMap(ad, flMapContainer);
				} else {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				}

				tvPrice.setText(GenericUtils.changeStringCase(ad.getFieldsetString("FirstName").trim() + " " + ad.getFieldsetString("LastName").trim()));
				if (ad.hasFieldset("f_descr1")) {
					tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr1"))));
				} else if (ad.hasFieldset("f_descr")) {
					tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr"))));
				} else {
					tvDescription.setVisibility(View.GONE);
				}
				tvAdJobCategory.setVisibility(View.VISIBLE);
				tvAdJobCategory.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_category")));
				break;
			// Other types show the used label unless it is empty or the placeholder "#used#", then
			// the location and the preferred title and description.
			default:
				if (!StringUtils.nullToEmpty(ad.getFieldsetString("used")).isEmpty() && !ad.getFieldsetString("used").equals("#used#")) {
					tvAdJobCategory.setText(GenericUtils.changeStringCase(StringUtils.nullToEmpty(ad.getFieldsetString("used"))));
					tvAdJobCategory.setVisibility(View.VISIBLE);
				}
				if (!ad.hasValidLocation()) {
					addFieldsetItem(ResourceUtils.getString(R.string.TR_LOCALIZACION), ad.getRegionName(), llDinamicContent);
					if (!ad.getFieldsetString("f_exact").isEmpty() && fieldsMap.get("f_exact") != null) {
						addFieldsetItem(fieldsMap.get("f_exact").getLabel(), ad.getFieldsetString("f_exact"), llDinamicContent);
					}
				} else {
					addLocationMap(ad, flMapContainer);
				}
				bindTitleAndDescription(ad);
				break;
			}
		}

		/**
		 * Opens the listing's video URL; the clicked view is not used.
		 */
		private void launchVideo(Ad ad, View view) {
			LaunchUtils.launchURL(getActivity(), ad.getFieldsetString("f_youtube1"));
		}

		/**
		 * caninspectcar takes priority and opens the form with the "diagnose" source; otherwise
		 * canvaluate opens it with "detail". The string "null" means the option is absent, and
		 * with both absent nothing opens.
		 */
		private void launchCertifyForm(Ad ad, CertificationForm certificationForm, View v) {
			if (!ad.getCaninspectcar().equals("null")) {
				LaunchUtils.launchAdCertifyFormActivity(getActivity(), ad.getId(), ad.getCaninspectcar(), "diagnose", true, false, certificationForm);
			} else if (!ad.getCanvaluate().equals("null")) {
				LaunchUtils.launchAdCertifyFormActivity(getActivity(), ad.getId(), ad.getCanvaluate(), "detail", false, false, certificationForm);
			}
		}

		/**
		 * Shows a dialog whose custom view holds a WebView and loads the certification HTML into
		 * it; the WebView is kept in the fragment field.
		 */
		private void showCertificationDialog(Certification certification, View view) {
			View dialogContainer = new MaterialDialog.Builder(getActivity())
					.customView(R.layout.activity_content_box, false)
					.show()
					.getCustomView();
			if (dialogContainer != null) {
				webView = dialogContainer.findViewById(R.id.contet_box_webview);
				// Transparent background and software rendering, with UTF-8 set both as default
				// encoding and in the MIME type passed to the loader.
				webView.setBackgroundColor(0);
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				webView.loadDataWithBaseURL("", certification.getContenttext(), "text/html; charset=utf-8", null, null);
			}
		}

		/**
		 * Limits a chip cloud to a collapsed height with a show-more toggle when it is tall. The
		 * one-element array is a mutable flag that the lambdas can capture.
		 */
		private void setupShowMore(View extrasContainer, FlexboxLayout extrasFlexLayout) {
			final boolean[] isShowMoreState = {false};
			FrameLayout flShowMoreContainer = extrasContainer.findViewById(R.id.fl_btn_show_more);
			Button btnShowMore = extrasContainer.findViewById(R.id.btn_show_more);
			btnShowMore.setText(ResourceUtils.getString(R.string.TR_VER_MAS));
			// Measured on the first global layout; the listener removes itself so the check runs
			// once per cloud.
			extrasFlexLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					extrasFlexLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (getActivity() != null) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) extrasFlexLayout.getLayoutParams();
						// A cloud taller than 124dp is cut to 115dp and gets the toggle button; a
						// shorter one keeps its height and gets an 8dp bottom margin.
						if (extrasFlexLayout.getHeight() > DimenUtils.dpToPx(getActivity(), 124)) {
							params.height = DimenUtils.dpToPx(getActivity(), 115);
							flShowMoreContainer.setVisibility(View.VISIBLE);
							btnShowMore.setOnClickListener(v -> toggleExpanded(isShowMoreState, extrasFlexLayout, btnShowMore, flShowMoreContainer, v));
						} else {
							params.bottomMargin = DimenUtils.dpToPx(getActivity(), 8);
							extrasFlexLayout.setLayoutParams(params);
							extrasFlexLayout.requestLayout();
						}
					}
				}

				// Animates bounds and fades over the whole coordinator. Expanded: wrap content,
				// "show less" text, 34dp margin, no fade background. Collapsed: back to 115dp,
				// "show more", 24dp margin and the fade background.
				private void toggleExpanded(boolean[] isShowMoreState, FlexboxLayout extrasFlexLayout, Button btnShowMore, FrameLayout flShowMoreContainer, View v) {
					TransitionManager.beginDelayedTransition(coordinatorLayout, new TransitionSet().addTransition(new ChangeBounds()).addTransition(new Fade()));
					isShowMoreState[0] = !isShowMoreState[0];
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) extrasFlexLayout.getLayoutParams();
					if (isShowMoreState[0]) {
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						btnShowMore.setText(ResourceUtils.getString(R.string.TR_VER_MENOS));
						params.bottomMargin = DimenUtils.dpToPx(getActivity(), 34);
						flShowMoreContainer.setBackgroundResource(0);
					} else {
						params.height = DimenUtils.dpToPx(getActivity(), 115);
						btnShowMore.setText(ResourceUtils.getString(R.string.TR_VER_MAS));
						params.bottomMargin = DimenUtils.dpToPx(getActivity(), 24);
						flShowMoreContainer.setBackgroundResource(R.drawable.background_ad_detail_see_more);
					}
					extrasFlexLayout.setLayoutParams(params);
					extrasFlexLayout.requestLayout();
				}
			});
		}

		/**
		 * Shows fuel, mileage and year when each is non-empty and hides the whole car strip when
		 * all three are hidden; mileage gets a km suffix, so "45000" shows "45000 km".
		 */
		private void bindCarFeatures(Ad ad) {
			mainFeaturesCar.setVisibility(View.VISIBLE);
			// Views come from the fragment's root view, so there is a single car strip per screen.
			LinearLayout llGas = view.findViewById(R.id.ll_feature_gas);
			TextView tvGas = view.findViewById(R.id.tv_feature_gas);
			LinearLayout llKilometers = view.findViewById(R.id.ll_feature_kilometers);
			TextView tvKilometers = view.findViewById(R.id.tv_feature_kilometers);
			LinearLayout llDate = view.findViewById(R.id.ll_feature_date);
			TextView tvDate = view.findViewById(R.id.tv_feature_date);
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_fuel"))) {
				tvGas.setText(ad.getFieldsetString("f_fuel"));
				llGas.setVisibility(View.VISIBLE);
			} else llGas.setVisibility(View.GONE);
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_mileage"))) {
				tvKilometers.setText(ad.getFieldsetString("f_mileage") + " km");
				llKilometers.setVisibility(View.VISIBLE);
			} else llKilometers.setVisibility(View.GONE);
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_year"))) {
				tvDate.setText(ad.getFieldsetString("f_year"));
				llDate.setVisibility(View.VISIBLE);
			} else llDate.setVisibility(View.GONE);
			if (llGas.getVisibility() == View.GONE && llKilometers.getVisibility() == View.GONE && llDate.getVisibility() == View.GONE)
				mainFeaturesCar.setVisibility(View.GONE);
		}

		/**
		 * Fills a rooms, baths and area strip from the given root; the view parameter shadows the
		 * fragment's view field so project models can bind their own strips. numberOfModel picks
		 * the field suffix: 1 reads f_rooms, 2 reads f_rooms1, 3 reads f_rooms2.
		 */
		private void bindRealEstateFeatures(Ad ad, String fieldsetType, LinearLayout mainFeaturesRealEstate, View view, int numberOfModel) {
			mainFeaturesRealEstate.setVisibility(View.VISIBLE);
			LinearLayout llRooms = view.findViewById(R.id.ll_feature_rooms);
			ImageView ivRooms = view.findViewById(R.id.iv_feature_rooms);
			TextView tvRooms = view.findViewById(R.id.tv_feature_rooms);
			LinearLayout llBaths = view.findViewById(R.id.ll_feature_baths);
			ImageView ivBaths = view.findViewById(R.id.iv_feature_baths);
			TextView tvBaths = view.findViewById(R.id.tv_feature_baths);
			LinearLayout llArea = view.findViewById(R.id.ll_feature_area);
			TextView tvArea = view.findViewById(R.id.tv_feature_area);

			// The alternative icons depend on the listing's type, not on the fieldsetType
			// argument.
			if (ad.getFieldsetType().equals("comercial") || ad.getFieldsetType().equals("comercial_sale")) {
				ivRooms.setImageResource(R.drawable.ic_rooms_alt);
				ivBaths.setImageResource(R.drawable.ic_baths_alt);
			}

			// The switch uses the fieldsetType argument, so a caller must pass one of these
			// labels; other values leave the strip visible with its layout defaults.
			switch (fieldsetType) {
			case "projects":
			case "property":
			case "rent":
			case "vacationes":
			case "comercial":
				if (numberOfModel == 1) {
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
						tvRooms.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_HABS_PLACEHOLDER), ad.getFieldsetString("f_rooms")));
						llRooms.setVisibility(View.VISIBLE);
					} else llRooms.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_bath"))) {
						tvBaths.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_BANYOS_PLACEHOLDER), ad.getFieldsetString("f_bath")));
						llBaths.setVisibility(View.VISIBLE);
					} else llBaths.setVisibility(View.GONE);
					// An area of "0" counts as missing.
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_square")) && !ad.getFieldsetString("f_square").equals("0")) {
						// " m2" with its last character raised and shrunk to 75%, so "120" shows
						// as 120 m with a superscript 2.
						SpannableStringBuilder cs = new SpannableStringBuilder(ad.getFieldsetString("f_square") + " m2");
						cs.setSpan(new SuperscriptSpan(), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						cs.setSpan(new RelativeSizeSpan(0.75f), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvArea.setText(cs);
						llArea.setVisibility(View.VISIBLE);
					} else llArea.setVisibility(View.GONE);
					// The strip hides itself when rooms, baths and area are all hidden.
					if (llRooms.getVisibility() == View.GONE && llBaths.getVisibility() == View.GONE && llArea.getVisibility() == View.GONE) {
						mainFeaturesRealEstate.setVisibility(View.GONE);
					}
				} else if (numberOfModel == 2) {
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms1"))) {
						tvRooms.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_HABS_PLACEHOLDER), ad.getFieldsetString("f_rooms1")));
						llRooms.setVisibility(View.VISIBLE);
					} else llRooms.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_bath1"))) {
						tvBaths.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_BANYOS_PLACEHOLDER), ad.getFieldsetString("f_bath1")));
						llBaths.setVisibility(View.VISIBLE);
					} else llBaths.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_square1")) && !ad.getFieldsetString("f_square1").equals("0")) {
						SpannableStringBuilder cs = new SpannableStringBuilder(ad.getFieldsetString("f_square1") + " m2");
						cs.setSpan(new SuperscriptSpan(), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						cs.setSpan(new RelativeSizeSpan(0.75f), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvArea.setText(cs);
						llArea.setVisibility(View.VISIBLE);
					} else llArea.setVisibility(View.GONE);
					if (llRooms.getVisibility() == View.GONE && llBaths.getVisibility() == View.GONE && llArea.getVisibility() == View.GONE) {
						mainFeaturesRealEstate.setVisibility(View.GONE);
					}
				} else if (numberOfModel == 3) {
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms2"))) {
						tvRooms.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_HABS_PLACEHOLDER), ad.getFieldsetString("f_rooms2")));
						llRooms.setVisibility(View.VISIBLE);
					} else llRooms.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_bath2"))) {
						tvBaths.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_BANYOS_PLACEHOLDER), ad.getFieldsetString("f_bath2")));
						llBaths.setVisibility(View.VISIBLE);
					} else llBaths.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(ad.getFieldsetString("f_square2")) && !ad.getFieldsetString("f_square2").equals("0")) {
						SpannableStringBuilder cs = new SpannableStringBuilder(ad.getFieldsetString("f_square2") + " m2");
						cs.setSpan(new SuperscriptSpan(), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						cs.setSpan(new RelativeSizeSpan(0.75f), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvArea.setText(cs);
						llArea.setVisibility(View.VISIBLE);
					} else llArea.setVisibility(View.GONE);
					if (llRooms.getVisibility() == View.GONE && llBaths.getVisibility() == View.GONE && llArea.getVisibility() == View.GONE) {
						mainFeaturesRealEstate.setVisibility(View.GONE);
					}
				}
				break;
			// Lots never show baths and use f_lotsize for the area; the strip hides when both
			// rooms and area are hidden.
			case "lot":
				llBaths.setVisibility(View.GONE);
				if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
					tvRooms.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_HABS_PLACEHOLDER), ad.getFieldsetString("f_rooms")));
					llRooms.setVisibility(View.VISIBLE);
				} else llRooms.setVisibility(View.GONE);
				if (!StringUtils.isEmpty(ad.getFieldsetString("f_lotsize")) && !ad.getFieldsetString("f_lotsize").equals("0")) {
					SpannableStringBuilder cs = new SpannableStringBuilder(ad.getFieldsetString("f_lotsize") + " m2");
					cs.setSpan(new SuperscriptSpan(), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					cs.setSpan(new RelativeSizeSpan(0.75f), cs.length() - 1, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvArea.setText(cs);
					llArea.setVisibility(View.VISIBLE);
				} else {
					llArea.setVisibility(View.GONE);
				}
				if (llArea.getVisibility() == View.GONE && llRooms.getVisibility() == View.GONE) {
					mainFeaturesRealEstate.setVisibility(View.GONE);
				}
				break;
			}
		}

		/**
		 * Job offers show position and requirements; CVs show position and experience.
		 */
		private void bindJobFeatures(Ad ad, String fieldsetType) {
			mainFeaturesJob.setVisibility(View.VISIBLE);
			TextView tvPosition = view.findViewById(R.id.tv_feature_position);
			TextView tvCategory = view.findViewById(R.id.tv_feature_category);
			switch (fieldsetType) {
			case "job":
				tvPosition.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_position")));
				tvCategory.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_req")));
				break;
			case "curriculum":
				tvPosition.setText(ad.getFieldsetString("f_position"));
				tvCategory.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_jobexper")));
				break;
			}
		}

		/**
		 * Title prefers f_title1, then f_title, else hides it; the description works the same with
		 * f_descr1 and f_descr.
		 */
		private void bindTitleAndDescription(Ad ad) {
			if (ad.hasFieldset("f_title1")) {
				tvAdTitle.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title1")));
			} else if (ad.hasFieldset("f_title")) {
				tvAdTitle.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
			} else tvAdTitle.setVisibility(View.GONE);

			if (ad.hasFieldset("f_descr1")) {
				tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr1"))));
			} else if (ad.hasFieldset("f_descr")) {
				tvDescription.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_descr"))));
			} else tvDescription.setVisibility(View.GONE);
		}

		/**
		 * Adds one label and value row; the value is rendered as HTML and null shows as empty.
		 */
		private void addFieldsetItem(String key, String value, LinearLayout llDinamicContent) {
			View vt = LayoutInflater.from(getContext()).inflate(R.layout.item_fieldset_item, llDinamicContent, false);
			TextView tvKey = vt.findViewById(R.id.tv_item_fieldset_item_key);
			tvKey.setText(key);
			TextView tvValue = vt.findViewById(R.id.tv_item_fieldset_item_value);
			tvValue.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(value)));
			llDinamicContent.addView(vt);
		}

		/**
		 * Walks the names in order and adds one row per displayable field.
		 */
		private void addFieldsetItems(LinearLayout llDinamicContent, String[] fieldNames, Ad ad) {
			for (int i = 0; i < fieldNames.length; i++) {
				// && binds tighter than ||: a row needs the field and its definition, except the
				// two computed per-metre rows, which always enter and are skipped with continue
				// when their builder returns null.
				if (ad.hasFieldset(fieldNames[i]) && fieldsMap.get(fieldNames[i]) != null || fieldNames[i].equals("f_self_meters2") || fieldNames[i].equals("f_self_land_meters2")) {
					String label, value;
					switch (fieldNames[i]) {
					case "f_self_meters2":
						Tuple<String, String> priceFormatted = buildPricePerSquareMeter(ad);
						if (priceFormatted == null) continue;
						label = priceFormatted.getX();
						value = priceFormatted.getY();
						break;
					case "f_self_land_meters2":
						priceFormatted = buildPricePerLandMeter(ad);
						if (priceFormatted == null) continue;
						label = priceFormatted.getX();
						value = priceFormatted.getY();
						break;
					default:
						label = fieldsMap.get(fieldNames[i]).getLabel();
						value = ad.getFieldsetString(fieldNames[i]);
						// Price-type fields are formatted when numeric, left as is otherwise, and
						// in both cases prefixed with the currency name; an empty value gets no
						// prefix.
						if (fieldNames[i].equals("f_rent") || fieldNames[i].equals("f_price") || fieldNames[i].equals("f_price1") || fieldNames[i].equals("f_price2")) {
							if (!StringUtils.isEmpty(value)) {
								try {
									value = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(value));
								} catch (NumberFormatException ignored) {
								}
								value = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency")) + " " + value;
							}
						}
						break;
					}
					addFieldsetItem(label, value, llDinamicContent);
				}
			}
		}

		/**
		 * Price or rent per built square metre. Rent wins over price, the label reflects which was
		 * used, and the result is cut to an int: 100000 over 120 gives 833. Returns null when
		 * f_square is absent, either value is empty or a number fails to parse.
		 */
		private Tuple<String, String> buildPricePerSquareMeter(Ad ad) {
			if (!ad.hasFieldset("f_square")) return null;
			String currency = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));
			String value = ad.getFieldsetString("f_price");
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_rent"))) value = ad.getFieldsetString("f_rent");
			String area = ad.getFieldsetString("f_square");
			if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(area)) {
				try {
					double priceMeter = Double.parseDouble(value) / Double.parseDouble(ad.getFieldsetString("f_square"));
					String key = (!StringUtils.isEmpty(ad.getFieldsetString("f_rent")) ? ResourceUtils.getString(R.string.TR_ALQUILER) : ResourceUtils.getString(R.string.TR_PRECIO)) + "/" + ResourceUtils.getString(R.string.TR_M2_DE_CONSTRUCCION);
					return new Tuple<>(key, currency + " " + (int) priceMeter);
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * Price or rent per land square metre from f_lotsize, formatted with the price format:
		 * 200000 over 500 gives 400. A parse failure leaves 0, so a row with 0 is still returned;
		 * empty price and rent return null.
		 */
		private Tuple<String, String> buildPricePerLandMeter(Ad ad) {
			if (StringUtils.isEmpty(ad.getFieldsetString("f_lotsize"))) return null;
			String currency = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));
			String value = ad.getFieldsetString("f_price");
			if (!StringUtils.isEmpty(ad.getFieldsetString("f_rent")))
				value = ad.getFieldsetString("f_rent");
			if (!StringUtils.isEmpty(value)) {
				double priceMeter = 0;
				try {
					priceMeter = Double.parseDouble(value) / Double.parseDouble(ad.getFieldsetString("f_lotsize"));
				} catch (Exception ignored) {
				}
				String key = (!StringUtils.isEmpty(ad.getFieldsetString("f_rent")) ? ResourceUtils.getString(R.string.TR_ALQUILER) : ResourceUtils.getString(R.string.TR_PRECIO)) + "/" + ResourceUtils.getString(R.string.TR_M2_DE_CONSTRUCCION_LAND);
				return new Tuple<>(key, currency + " " + StaticResources.getInstance().getPriceFormat().format(priceMeter));
			} else {
				return null;
			}
		}

		/**
		 * One trimmed chip per entry, added in list order.
		 */
		private void addFeatureChips(ArrayList<String> extras, FlexboxLayout extrasFlexLayout) {
			for (int i = 0; i < extras.size(); i++) {
				String extra = extras.get(i);
				TextView tvExtra = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_cloud, extrasFlexLayout, false);
				tvExtra.setText(extra.trim());
				extrasFlexLayout.addView(tvExtra);
			}
		}

		/**
		 * Inline description block used by the project layout; the text is trimmed and HTML is
		 * rendered.
		 */
		private void addDescription(String descr, LinearLayout llDinamicContent) {
			final TextView vh = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_description, llDinamicContent, false);
			vh.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(descr).trim()));
			llDinamicContent.addView(vh);
		}

		/**
		 * Like addFieldsetItem but uses the layout for job skills and preparation.
		 */
		void addJobHability(String key, String value, LinearLayout llDinamicContent) {
			View vt = LayoutInflater.from(getContext()).inflate(R.layout.item_fieldset_job_habilities, llDinamicContent, false);
			TextView tvKey = vt.findViewById(R.id.tv_item_fieldset_item_key);
			tvKey.setText(key);
			TextView tvValue = vt.findViewById(R.id.tv_item_fieldset_item_value);
			tvValue.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(value)));
			llDinamicContent.addView(vt);
		}

		/**
		 * Inflates a map card into the given group, captioned with the exact address or, when that
		 * is empty, the region. The map is created with no saved state, and this binder receives
		 * onMapReady.
		 */
		private void addLocationMap(Ad ad, ViewGroup viewGroup) {
			View mapviewContainer = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_detail_location, viewGroup, false);
			TextView tvAddress = mapviewContainer.findViewById(R.id.tv_ad_detail_address);
			if (!ad.getFieldsetString("f_exact").isEmpty()) {
				tvAddress.setText(ad.getFieldsetString("f_exact"));
			} else {
				tvAddress.setText(ad.getRegionName());
			}
			MapView map = mapviewContainer.findViewById(R.id.map_lite);
			map.onCreate(null);
			map.getMapAsync(this);
			viewGroup.addView(mapviewContainer);
		}

		/**
		 * Disables the map toolbar, puts the featured marker at the listing's coordinates, moves
		 * the camera to the listing's zoom, and opens an external maps view on tap.
		 */
		@Override
		public void onMapReady(org.norvevik.g.maps.ExtensionMap googleMap) {
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.addMarker(new org.norvevik.g.maps.model.MarkerOptions()
					.position(ad.getLatLng())
					.icon(org.norvevik.g.maps.model.BitmapDescriptorFactory.fromResource(getContext(), R.drawable.ic_marker_featured)));
			googleMap.moveCamera(org.norvevik.g.maps.CameraUpdateFactory.newLatLngZoom(ad.getLatLng(), ad.getZoom()));
			googleMap.setOnMapClickListener(latLng -> openMapsApp(latLng));

		}

		/**
		 * Opens a web maps query for the listing's own position; the tapped point is ignored.
		 * Commas are replaced by dots so the coordinates keep dot decimals in the URL.
		 */
		private void openMapsApp(org.norvevik.g.maps.model.LatLng latLng) {
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(MessageFormat.format("https://maps.google.com/maps?q={0},{1}&ll={0},{1}&z={2}",
							String.valueOf(ad.getLatLng().getLatitude()).replace(",", "."),
							String.valueOf(ad.getLatLng().getLongitude()).replace(",", "."),
							ad.getZoom()))));
		}
	}

	/**
	 * Vehicle titles are make then model; every other type uses f_title. Each present value is
	 * added after a space, so make M and model N give " M N" before HTML rendering.
	 */
	private String getTitleOfFieldset(Ad ad) {
		List<String> fieldNames = new ArrayList<>();
		switch (ad.getFieldsetType()) {
		case "Truck1":
		case "auto":
			fieldNames.add("f_make");
			fieldNames.add("f_model");
			break;
		default:
			fieldNames.add("f_title");
			break;
		}
		StringBuilder title = new StringBuilder();
		for (String fieldName : fieldNames) {
			if (fieldName.equals("|")) {
				title.append(" ").append(fieldName);
			} else if (ad.hasFieldset(fieldName)) {
				title.append(" ").append(ad.getFieldsetString(fieldName));
			}
		}
		return GenericUtils.fromHtml(title.toString()).toString();
	}

	/**
	 * Runs once the fieldset definitions are in fieldsMap: binds the listing, fills the advertiser
	 * card and sets up the contact form and its validation.
	 */
	private void refreshView() {
		new FieldsetBinder().bindAd(currentAd);
		tvTitleInformationAdvertiser.setText(ResourceUtils.getString(R.string.TR_ANUNCIANTE));

		if (currentAd.hasFieldset("userimage")|| currentAd.hasFieldset("companyphoto")) {
			// The company logo wins over the contact photo; either is skipped when empty or equal
			// to the default avatar URL, leaving the layout's image.
			if (!currentAd.getCompanyLogo().isEmpty() && !"//static.encuentra24.com/desktop/images/user-avatar.jpg".equals(currentAd.getCompanyLogo())) {
				// The image is requested with a fixed User-Agent header; placeholder and error
				// both use the user placeholder drawable.
				GlideUrl contactPhoto = new GlideUrl(currentAd.getCompanyLogo(),
						new LazyHeaders.Builder()
								.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
								.build());
				ChatGlide.getForContext(getContext())
						.load(contactPhoto)
						.transform(new CenterCrop())
						.placeholder(R.drawable.ic_user_photo_placeholder)
						.error(R.drawable.ic_user_photo_placeholder)
						.into(ivContactPhoto);
			} else if (!currentAd.getContactPhoto().isEmpty() && !"//static.encuentra24.com/desktop/images/user-avatar.jpg".equals(currentAd.getContactPhoto())) {
				GlideUrl contactPhoto = new GlideUrl(currentAd.getContactPhoto(),
						new LazyHeaders.Builder()
								.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
								.build());
				ChatGlide.getForContext(getContext())
						.load(contactPhoto)
						.transform(new CenterCrop())
						.placeholder(R.drawable.ic_user_photo_placeholder)
						.error(R.drawable.ic_user_photo_placeholder)
						.into(ivContactPhoto);
			}
		}

		// Shoperia listings have no contact form.
		if (currentAd.getFieldsetType().equals("shoperia")) hideContact();

		if (currentAd.hasFieldset("f_saletype")) {
			tvSalestype.setText(currentAd.getFieldsetString("f_saletype"));
		} else {
			tvSalestype.setVisibility(View.GONE);
		}

		if (currentAd.hasFieldset("f_company")) {
			tvCompany.setText(currentAd.getFieldsetString("f_company"));
		} else if (currentAd.hasFieldset("f_contact")) {
			tvCompany.setText(currentAd.getFieldsetString("f_contact"));
		} else {
			tvCompany.setVisibility(View.GONE);
		}

		if (currentAd.hasFieldset("f_city")) {
			tvCity.setText(currentAd.getFieldsetString("f_city"));
		} else {
			tvCity.setVisibility(View.GONE);
		}

		// Boolean.valueOf is true only for the text "true", ignoring case, so any other value
		// keeps the badge hidden.
		if (currentAd.hasFieldset("verified") && Boolean.valueOf((String) currentAd.getFieldset("verified"))) {
			ivProfileVerified.setVisibility(View.VISIBLE);
		}

		if (currentAd.hasFieldset("fb_verified") && Boolean.valueOf((String) currentAd.getFieldset("fb_verified"))) {
			tvFbVerified.setText(ResourceUtils.getString(R.string.TR_VERIFICADO_FB));
			llFbVerified.setVisibility(View.VISIBLE);
		}

		// Both the view-profile button and the seller row open the public profile, but only when
		// userid is present and not the string "null".
		View.OnClickListener profileClickListener = v -> {
			if (currentAd.hasFieldset("userid")) {
				String contactId = (String) currentAd.getFieldset("userid");
				if (contactId != null && !contactId.equals("null")) LaunchUtils.launchPublicProfileActivity(getContext(), Long.valueOf(contactId));
			}
		};
		btnContactViewProfile.setOnClickListener(profileClickListener);
		llSeller.setOnClickListener(profileClickListener);

		tvTitleContactAgent.setText(ResourceUtils.getString(R.string.TR_CONTACTAR_ANUNCIANTE));
		editTextContactNameLastName.setHint(ResourceUtils.getString(R.string.TR_NOMBRE_Y_APELLIDOS));
		editTextContactEmail.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
		editTextContactPhone.setHint(ResourceUtils.getString(R.string.TR_TELEFONO));
		editTextContactMessage.setHint(ResourceUtils.getString(R.string.TR_MENSAJE));
		String title = StringUtils.nullToEmpty(currentAd.getFieldsetString("f_title"));
		// The message is prefilled with the listing id and trimmed title.
		editTextContactMessage.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.TR_ME_INTERESA_EL_ANUNCIO_PLACEHOLDER), currentAd.getId(), title.trim())));
		// Job listings show the attachment row, which asks the host to pick a file, and relabel
		// the send button.
		if (currentAd.getFieldsetType().equals("job")) {
			llAttachFile.setOnClickListener(view -> {
				if (mCallback != null) mCallback.onAttachFileClick();
			});
			llAttachFile.setVisibility(View.VISIBLE);
			separatorAttachFile.setVisibility(View.VISIBLE);
			btnContactSendMessageText.setText(ResourceUtils.getString(R.string.TR_ENVIAR_CV));
		}
		// A logged-in user's email, name and phone are prefilled.
		User profile = LoginUtils.getInstance().getCurrentUser();
		if (profile != null) {
			editTextContactEmail.setText(StringUtils.nullToEmpty(profile.getEmail()));
			editTextContactNameLastName.setText(profile.getFullName());
			editTextContactPhone.setText(StringUtils.nullToEmpty(profile.getPhone()));
		}

		// The listener is detached while a submission is in progress and re-attached on every failed validation
		sendMessageListener = v -> {
			btnContactSendMessage.setOnClickListener(null);
			// Checks run in order: name, email present, email valid, phone present, phone valid,
			// message, and for jobs an attached file. The first failure marks its field and puts
			// the listener back.
			if (StringUtils.isEmpty((editTextContactNameLastName.getText().toString()))) {
				editTextContactNameLastName.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_TU_NOMBRE_Y_APELLIDOS));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (StringUtils.isEmpty((editTextContactEmail.getText().toString()))) {
				editTextContactEmail.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (!StringUtils.isValidEmail(editTextContactEmail.getText().toString())) {
				editTextContactEmail.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (StringUtils.isEmpty((editTextContactPhone.getText().toString()))) {
				editTextContactPhone.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_TELEFONO));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (!StringUtils.isValidPhone(editTextContactPhone.getText().toString())) {
				editTextContactPhone.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_TELEFONO_VALIDO));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (StringUtils.isEmpty((editTextContactMessage.getText().toString()))) {
				editTextContactMessage.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_MENSAJE));
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else if (currentAd.getFieldsetType().equals("job") && fileUri == null) {
				// Jobs without a file also get a dialog whose attach button triggers the
				// attachment row.
				tvAttachFile.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_LA_HOJA_DE_VIDA));
				DialogUtils.showCustomDialog(getContext(), ResourceUtils.getString(R.string.TR_ADJUNTE_HOJA_DE_VIDA), ResourceUtils.getString(R.string.TR_ADJUNTE_HOJA_DE_VIDA_CONTENT), R.drawable.ic_action_error_outline,
						true, ResourceUtils.getString(R.string.TR_ADJUNTAR),
						(dialogInterface, i) -> llAttachFile.callOnClick(),
						ResourceUtils.getString(R.string.TR_CANCELAR), null);
				btnContactSendMessage.setOnClickListener(sendMessageListener);
			} else {
				if (currentAd.getFieldsetType().equals("job")) {
					// Jobs hand the form and the file URI to another screen and put the listener
					// back at once.
					LaunchUtils.launchAdContactMoreInfoActivity(getActivity(), currentAd.getId(), editTextContactNameLastName.getText().toString(), editTextContactEmail.getText().toString(), editTextContactPhone.getText().toString(), editTextContactMessage.getText().toString(), fileUri.toString(), currentAd.getBiurl(), "detail");
					btnContactSendMessage.setOnClickListener(sendMessageListener);
				} else {
					// Other listings post the contact request; the button stays without a listener
					// until onCallObtained either hides the form on success or re-attaches it on
					// failure.
					launchPostAdContactRequest();
				}
			}
		};
		btnContactSendMessage.setOnClickListener(sendMessageListener);
	}

	/**
	 * Horizontal list of related listings; the adapter is filled when GET_RELATED_ADS returns.
	 */
	private void setupRecyclerViewSuggestions() {
		relatedAds = new ArrayList<>();
		relatedAdsAdapter = new RelatedAdAdapter(getActivity(), this);
		rvRelatedAds.setAdapter(relatedAdsAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		rvRelatedAds.setLayoutManager(layoutManager);
	}

	/**
	 * Shows the spinner and requests related listings with a two-hour cache (7,200,000 ms).
	 * Offline it shows a dialog whose retry calls this method again.
	 */
	private void launchGetRelatedAdsRequest() {
		if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
			progressGif.setVisibility(View.VISIBLE);
			RelatedAdsRequest suggestionsRequest = new RelatedAdsRequest(String.valueOf(currentAd.getId()));
			RelatedAdsParser suggestionsParser = new RelatedAdsParser();
			CachedCallService<RelatedAdsResponse> callService = new CachedCallService<>(suggestionsParser);
			callService.setCacheMaxAge(2 * 60 * 60 * 1000);
			callService.executeAsync(suggestionsRequest, this);
		} else {
			NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
			dialog.setOnClickListener(v -> {
				dialog.dismiss();
				launchGetRelatedAdsRequest();
			});
			if (getFragmentManager() != null) dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
		}
	}

	/**
	 * Same pattern for the price statistics that feed the chart, also cached for two hours.
	 */
	private void launchGetGraphRequest() {
		if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
			progressGifChart.setVisibility(View.VISIBLE);
			StatsRequest request = new StatsRequest(String.valueOf(currentAd.getId()));
			StatsParser parser = new StatsParser();
			CachedCallService<StatsResponse> callService = new CachedCallService<>(parser);
			callService.setCacheMaxAge(2 * 60 * 60 * 1000);
			callService.executeAsync(request, this);
		} else {
			NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
			dialog.setOnClickListener(v -> {
				dialog.dismiss();
				launchGetGraphRequest();
			});
			if (getFragmentManager() != null) dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
		}
	}

	/**
	 * Opening a related listing fetches all current related listings as full ads, so the detail
	 * screen can page through them; the tapped id is kept to choose the first one shown. Cached
	 * for 24 hours (86,400,000 ms).
	 */
	@Override
	public void launchRelatedAdDetail(long adId) {
		adIdToViewRelated = adId;
		mCallback.setLoading(true);
		ArrayList<Long> adIds = new ArrayList<>();
		for (RelatedAd relatedAd : relatedAds) {
			adIds.add(relatedAd.getId());
		}
		AdListRequest adListRequest = new AdListRequest();
		adListRequest.setIds(adIds);
		adListRequest.setSuperFeatFirst(true);
		AdListParser adListParser = new AdListParser();
		CachedCallService<AdListResult> callService = new CachedCallService<>(adListParser);
		callService.setCacheMaxAge(24 * 60 * 60 * 1000);
		callService.executeAsync(adListRequest, this);
	}

	/**
	 * Posts the contact message through the job contact request with the three file fields null.
	 * Offline it re-attaches the send listener and offers a retry dialog.
	 */
	private void launchPostAdContactRequest() {
		if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
			mCallback.setLoading(false);
			PostAdContactJobRequest adContactRequest = new PostAdContactJobRequest(currentAd.getId(), editTextContactNameLastName.getText().toString(), editTextContactEmail.getText().toString(), editTextContactPhone.getText().toString(), editTextContactMessage.getText().toString(), null, null, null);
			AdContactJobParser adContactParser = new AdContactJobParser();
			CachedCallService<?> callService = new CachedCallService<>(adContactParser);
			callService.setCacheMaxAge(2 * 60 * 60 * 1000);
			callService.executeAsync(adContactRequest, this);
		} else {
			btnContactSendMessage.setOnClickListener(sendMessageListener);
			NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
			dialog.setOnClickListener(v -> {
				dialog.dismiss();
				launchPostAdContactRequest();
			});
			if (getFragmentManager() != null) dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
		}
	}

	/**
	 * Responses may arrive on another thread, so handling is posted to the main thread. The
	 * loading state is hidden first, and nothing else happens once the fragment is detached.
	 */
	@Override
	public void onCallObtained(String key, ServiceResponse response) {
		mHandler.post(() -> {
			mCallback.hideLoading();
			if (!isAdded() || getActivity() == null) return;
			if (response.isSuccess()) {
				AppLogger.debug("RESPONSE: " + key);
				// Keys are fixed strings from the request types; a response whose key is not
				// listed here is ignored.
				switch (key) {
				// A sent message records a contact tracking hit, hides the form and tells the
				// host.
				case "SERVICE_POST_AD_CONTACT_JOB":
					if (isAdded() && getActivity() != null) {
						callContactBIUrl(currentAd, "contacted_email");
						containerFormContactAdvertiser.setVisibility(View.GONE);
						tvTitleContactAgent.setVisibility(View.GONE);
						mCallback.onContactSent();
					}
					break;
				// Definitions are stored by field name before refreshView runs, because every row
				// label and several checks read fieldsMap.
				case "SERVICE_GET_AD_FIELDSET":
					List<AdField> fields = ((AdFieldsetResult) response).getFields();
					if (fields != null) for (AdField field : fields) fieldsMap.put(field.getName(), field);
					refreshView();
					break;
				// Hides the spinner; the chart section hides when either series is empty.
				case "GET_STATS_FOR_AD":
					if (isAdded() && getActivity() != null) {
						progressGifChart.setVisibility(View.GONE);
						StatsResponse statsResponse = ((StatsResponse) response);
						Map<String, Integer> priceBuild = statsResponse.getBuildPrices();
						Map<String, Integer> priceCurrent = statsResponse.getCurrentPrices();
						if (priceBuild.isEmpty() || priceCurrent.isEmpty()) flChart.setVisibility(View.GONE);
						createChart(priceBuild, priceCurrent);
					}
					break;
				// The list field is replaced by the response so later taps send the ids actually
				// on screen; an empty result hides the section.
				case "GET_RELATED_ADS":
					if (isAdded() && getActivity() != null) {
						progressGif.setVisibility(View.GONE);
						RelatedAdsResponse relatedAdsResponse = ((RelatedAdsResponse) response);
						relatedAds = relatedAdsResponse.getRelatedAds();
						if (relatedAds.isEmpty()) flRelatedAds.setVisibility(View.GONE);
						relatedAdsAdapter.addAds(relatedAds, currentAd.getFieldsetType());
					}
					break;
				// The fetched ads go to the shared list cache as extra ads; the tapped listing
				// opens, or the first ad when it is not in the result.
				case "SERVICE_GET_ADS":
					AdListResult result = (AdListResult) response;
					AdListCache.getInstance().setExtraAds(result.getAds());
					if (!result.getAds().isEmpty()) {
						Ad adToShow = null;
						for (Ad ad : result.getAds()) {
							if (ad.getId() == adIdToViewRelated) {
								adToShow = ad;
								break;
							}
						}
						LaunchUtils.launchAdsListDetailActivity(getActivity(), adToShow == null ? result.getAds().get(0) : adToShow, 3, 0, false, true);
					}
					break;
				}
			} else {
				// Failed contact posts re-enable the send button; every failure shows the
				// service's error message.
				if (isAdded() && getActivity() != null) {
					if ("SERVICE_POST_AD_CONTACT_JOB".equals(key)) btnContactSendMessage.setOnClickListener(sendMessageListener);
					DialogUtils.showErrorDialog(getContext(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), response.getErrorMessage());
				}
			}
		});
	}

	/**
	 * Draws the build and current price-per-metre series as two filled lines over time.
	 */
	private void createChart(Map<String, Integer> priceBuild, Map<String, Integer> priceCurrent) {
		LinkedList<Map.Entry<String, Integer>> buildValues = new LinkedList<>(priceBuild.entrySet());
		LinkedList<Map.Entry<String, Integer>> currentValues = new LinkedList<>(priceCurrent.entrySet());
		chart.setAutoScaleMinMaxEnabled(true);
		chart.setPinchZoom(true);
		Description mDescription = chart.getDescription();
		mDescription.setEnabled(false);
		chart.setClipToPadding(true);
		chart.animateXY(1000, 1000);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setGranularityEnabled(true);
		// Five x labels at fixed spacing with granularity 1; the first and last labels are kept
		// from clipping.
		xAxis.setLabelCount(5, true);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setDrawGridLines(false);
		xAxis.setGranularity(1f);
		// X values are epoch milliseconds, so labels show day and short month.
		xAxis.setValueFormatter(new ValueFormatter() {
			SimpleDateFormat format = new SimpleDateFormat("d MMM");

			@Override
			public String getFormattedValue(float value) {
				return format.format(new Date((long) value));
			}
		});
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setDrawZeroLine(false);
		leftAxis.setSpaceBottom(0);
		leftAxis.setLabelCount(6, true);
		// Six left axis labels at fixed spacing with granularity 500; the right axis is turned
		// off.
		leftAxis.setGranularity(500f);
		leftAxis.setGranularityEnabled(true);
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);
		rightAxis.setDrawZeroLine(false);
		rightAxis.setSpaceBottom(0);
		rightAxis.setGranularity(1f);
		rightAxis.setLabelCount(6, true);

		SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// A key in yyyy-MM-dd form becomes midnight of that day in milliseconds in the default
		// time zone, with the map value as y; an unparseable key gives an empty entry. Entries are
		// then sorted by x.
		List<Entry> buildMeterDataVals = StreamSupport.stream(buildValues).map(entry -> {
			try {
				Date d = spf.parse(entry.getKey());
				return new Entry(d.getTime(), entry.getValue());
			} catch (Exception e) {
				return new Entry();
			}
		}).sorted((entry, t1) -> (int) (entry.getX() - t1.getX())).toList();
		List<Entry> currentMeterDataVals = StreamSupport.stream(currentValues).map((entry) -> {
			try {
				Date d = spf.parse(entry.getKey());
				return new Entry(d.getTime(), entry.getValue());
			} catch (Exception e) {
				return new Entry();
			}
		}).sorted((entry, t1) -> (int) (entry.getX() - t1.getX())).toList();

		LineDataSet current = new LineDataSet(currentMeterDataVals, ResourceUtils.getString(R.string.TR_CURRENT_PRICE_METER));
		current.setColor(ContextCompat.getColor(getActivity(), R.color.chats_selected));
		current.setCircleColor(ContextCompat.getColor(getActivity(), R.color.chats_selected));
		current.setCircleRadius(2.5f);
		current.setDrawCircleHole(false);
		current.setLineWidth(1.5f);
		current.setDrawValues(false);
		current.setValueTextSize(9f);
		current.setDrawFilled(true);
		current.setFillColor(ContextCompat.getColor(getActivity(), R.color.chats_selected));
		LineDataSet build = new LineDataSet(buildMeterDataVals, ResourceUtils.getString(R.string.TR_BUILD_PRICE_METER));
		build.setColor(ContextCompat.getColor(getActivity(), R.color.primary));
		build.setCircleColor(ContextCompat.getColor(getActivity(), R.color.primary));
		build.setCircleRadius(2.5f);
		build.setDrawCircleHole(false);
		build.setLineWidth(1.5f);
		build.setValueTextSize(9f);
		build.setDrawValues(false);
		build.setDrawFilled(true);
		build.setFillColor(ContextCompat.getColor(getActivity(), R.color.primary));
		// The legend is drawn inside the chart at the bottom left, moved with the offsets; the 40
		// extra bottom offset makes room for it.
		Legend l = chart.getLegend();
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		l.setYOffset(-17f);
		l.setXOffset(28f);
		l.setDrawInside(true);
		// Build series first, then current.
		LineData lineData = new LineData(build, current);
		chart.setExtraBottomOffset(40f);
		chart.setData(lineData);
		chart.invalidate();
	}

	/**
	 * Any service error shows a dialog that finishes the activity, using the service message when
	 * there is one and a generic text otherwise.
	 */
	@Override
	public void onError(ServiceError error) {
		mHandler.post(() -> {
			if (isAdded() && getActivity() != null) {
				if (error != null && !StringUtils.isEmpty(error.getMessage())) {
					DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
				} else {
					DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
				}
			}
		});
	}

	public void showFileChooser() {
		// Samsung "My Files" picker is preferred when available
		Intent intentSamsung = new Intent("com.sec.android.app.myfiles.PICK_DATA");
		// The vendor picker is only used when it resolves on this device; otherwise
		// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any application type.
		intentSamsung.putExtra("CONTENT_TYPE", "application/*");
		intentSamsung.addCategory(Intent.CATEGORY_DEFAULT);
		String title = ResourceUtils.getString(R.string.TR_SELECCIONE_UN_FICHERO);
		Intent chooser;
		if (getContext() != null && getContext().getPackageManager().resolveActivity(intentSamsung, 0) != null) {
			chooser = Intent.createChooser(intentSamsung, title);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("application/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			chooser = Intent.createChooser(intent, title);
		}
		try {
			// Only started while attached; without a file manager a toast asks the user to install
			// one.
			if (isAdded()) {
				startActivityForResult(chooser, StaticResources.REQUEST_AD_DETAIL_FILE);
			}
		} catch (ActivityNotFoundException ignored) {
			Toast.makeText(getContext(), ResourceUtils.getString(R.string.TR_POR_FAVOR_INTALE_UN_GESTOR_DE_FICHEROS), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_AD_DETAIL_FILE must match the request code used in showFileChooser; any other
		// code goes to the superclass.
		if (requestCode == StaticResources.REQUEST_AD_DETAIL_FILE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The chosen URI is kept right away and cleared again when it is rejected.
				fileUri = data.getData();
				if (fileUri != null) {
					// The limit is 5 * 1024 = 5120 KB. Integer division truncates, so 5,242,880
					// bytes gives 5120 and passes, while 5,243,904 bytes gives 5121 and fails.
					long fileSizeInKB = getFileSize(fileUri) / 1024;
					long fiveMegs = 5 * 1024;
					if (fileSizeInKB <= fiveMegs) {
						try {
							String mimeType;
							// The MIME type comes from the result intent, then its CONTENT_TYPE
							// extra, then the content resolver; a null type counts as not allowed.
							if (!StringUtils.isEmpty(data.getType())) {
								mimeType = data.getType();
							} else if (data.hasExtra("CONTENT_TYPE")) {
								mimeType = data.getStringExtra("CONTENT_TYPE");
							} else if (getContext() != null) {
								mimeType = getContext().getContentResolver().getType(fileUri);
							} else {
								mimeType = null;
							}
							// Allowed types mark the attachment as added and show the remove
							// button; others show an error and clear the URI.
							if (mimeType != null && StaticResources.getInstance().isMimeTypeAllowed(mimeType)) {
								tvAttachFile.setText(ResourceUtils.getString(R.string.TR_HOJA_DE_VIDA_ADJUNTA));
								llAttachFileBackground.setBackgroundResource(R.drawable.background_attached_file);
								iBtnAttachFileRemove.setVisibility(View.VISIBLE);
							} else {
								DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_TIPO_FICHERO_INCORRECTO));
								fileUri = null;
							}
						} catch (NetworkOnMainThreadException e) {
							// This exception is reported to the user as a file that could not be
							// downloaded.
							e.printStackTrace();
							DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_FICHERO_NO_DESCARGADO), true, null);
						}
					} else {
						DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_FICHERO_GRANDE), true, null);
						fileUri = null;
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Content URIs are sized from the SIZE column when it is present and not null; anything else
	 * falls back to the path, where File.length returns 0 when the path is not an existing file.
	 */
	private long getFileSize(Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
				} finally {
					cursor.close();
				}
			}
		}
		return new File(uri.getPath()).length();
	}

	/**
	 * Returns the field's label, an empty string when the label is null, or an empty string when
	 * the field has no definition.
	 */
	private String getFielsetLabelNullSafe(String fieldId) {
		if (fieldsMap != null && fieldsMap.containsKey(fieldId)) {
			return StringUtils.nullToEmpty(fieldsMap.get(fieldId).getLabel());
		} else {
			return "";
		}
	}

	@NonNull
	@Override
	public Context getContext() {
		Context context = super.getContext();
		// Never returns null: when detached it returns the application context, so getContext null
		// checks in this class always pass while getActivity checks still work.
		return context != null ? context : Encuentra24Application.getInstance().getApplicationContext();
	}

	/**
	 * The host must implement DetailCallback; otherwise attaching fails with a ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mCallback = (DetailCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement onAttachDoc callback");
		}
	}

	private void setupAdImages(Ad ad) {
		// The listing counts as photo-less when its only image is the placeholder URL.
		boolean noImages = ad.getImages().size() == 1 && ad.getImages().get(0).equals("//static.encuentra24.com/images/temp/img1.jpg");
		// Without photos or VR media the gallery and its overlays are hidden, the app bar
		// collapses and cannot be dragged, and nested scrolling is turned off so the content
		// cannot pull it open.
		if (noImages && ad.getVrImages().isEmpty()) {
			viewPagerImages.setVisibility(View.GONE);
			gradientTop.setVisibility(View.GONE);
			gradientBottom.setVisibility(View.GONE);
			tvNumberPhotos.setVisibility(View.GONE);
			appBarLayout.setExpanded(false, false);
			AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
			if (behavior != null)
				behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
					@Override
					public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
						return false;
					}
				});
			ViewCompat.setNestedScrollingEnabled(nsvAdContent, false);
			// A sold tag goes on the label meant for listings without photos.
			if (!ad.getSoldTag().isEmpty()) {
				tvSoldNoPhoto.setText(ad.getSoldTag());
				tvSoldNoPhoto.setVisibility(View.VISIBLE);
			}
		} else {
			//////// Setup ExoPlayer
			if (ad.hasMainVideo()) {
				// The header video is muted, set to repeat, prepared and started; the adapter gets
				// the same player.
				exoPlayer = Encuentra24Application.getInstance().createVideoPlayer();
				exoPlayer.setMediaItem(MediaItem.fromUri(ad.getMainVideo()));
				exoPlayer.setRepeatMode(2);
				exoPlayer.setVolume(0.0F);
				exoPlayer.prepare();
				exoPlayer.play();
			}
			// An adapter already on the pager is reused, and the listener and runnable are only
			// built when a new adapter is made.
			adapterViewPager = (AdMediaAdapter) viewPagerImages.getAdapter();
			if (adapterViewPager == null) {
				adapterViewPager = new AdMediaAdapter(getContext(), this, ad, false, true, exoPlayer);
				adapterViewPager.setTransitionName(transitionName);
				adapterViewPager.setImageUrls(ad.getImages());
				// Pages are ordered images, then VR items, then one last page at index images plus
				// VR. With 5 images and 2 VR items, pages 0 to 4 are images, 5 and 6 are VR and 7
				// is the last page.
				pageChangeListener = new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) { }
					@Override
					public void onPageSelected(int pos) {
						// The video plays only on page 0 and pauses elsewhere.
						if (exoPlayer != null) {
							if (pos == 0) exoPlayer.play();
							else exoPlayer.pause();
						}
						if (getActivity() != null) {
							// The last page hides every overlay and resumes its player.
							if (pos == ad.getImages().size() + ad.getVrImages().size()) {
								hideYoutubeOverlayViews();
								adapterViewPager.resumeYoutube();
							} else if (pos >= ad.getImages().size()) {
								// VR pages show the overlays, arrows only where a neighbour
								// exists, and the adapter's error for that page as a toast.
								showYoutubeOverlayViews();
								ibtnNext.setVisibility(pos + 1 < adapterViewPager.getCount() ? View.VISIBLE : View.GONE);
								ibtnBefore.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
								if (!adapterViewPager.getErrorFor(pos).isEmpty())
									Toast.makeText(getActivity(), adapterViewPager.getErrorFor(pos), Toast.LENGTH_SHORT).show();
							} else {
								// Photo pages show the overlays but hide the arrows.
								showYoutubeOverlayViews();
								ibtnNext.setVisibility(View.GONE);
								ibtnBefore.setVisibility(View.GONE);
							}
							// Counted only after the first user swipe.
							callImagesBiUrl(ad, pos);
						}
						photoPos = pos;
						// The counter shows a one-based page over the total, e.g. "3 / 8" for page
						// 2 of 8 in the placeholder's wording.
						tvNumberPhotos.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), pos + 1, adapterViewPager.getCount()));
						mCallback.onPhotoSelected(pos, adPosition);
					}
					@Override
					public void onPageScrollStateChanged(int state) {
						// A drag followed by settling means the user swiped, which starts tracking
						// and stops auto-advance.
						if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
							userDraggedPhoto = true;
							onPauseFragment();
						}
						previousState = state;
					}
				};
				// The listener is added before the adapter is set, and ViewPager does not report
				// the initial item, which is why the first selection is sent by hand below.
				viewPagerImages.addOnPageChangeListener(pageChangeListener);
				viewPagerImages.setAdapter(adapterViewPager);
				tvNumberPhotos.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), 1, adapterViewPager.getCount()));
				// A saved page is restored; the listener is only called directly for the last
				// page, and page 0 gets an explicit post.
				if (photoPos != 0) {
					viewPagerImages.setCurrentItem(photoPos);
					if (photoPos == ad.getImages().size() + ad.getVrImages().size())
						viewPagerImages.post(() -> pageChangeListener.onPageSelected(photoPos));
				} else viewPagerImages.post(() -> pageChangeListener.onPageSelected(0));
				// Auto-advances the gallery every 5 seconds; stops on the video page and on VR videos
				runnablePhotos = new Runnable() {
					@Override
					public void run() {
						// Advances one page and wraps to 0: with 8 pages, page 7 goes to 0.
						viewPagerImages.setCurrentItem((viewPagerImages.getCurrentItem() + 1) % adapterViewPager.getCount(), true);
						int pos = viewPagerImages.getCurrentItem();
						// Stops on the last page; on a VR video it stops and onVideoEnded restarts
						// it; otherwise it reschedules every 5 seconds.
						if (pos == ad.getImages().size() + ad.getVrImages().size()) {
							return;
						} else if (pos >= ad.getImages().size()) {
							if (((VRImageVideo) ad.getVrImages().get(pos - ad.getImages().size())).isIsvideo()) return;
							handler.postDelayed(this, 5000);
						} else {
							handler.postDelayed(this, 5000);
						}
					}
				};
			}
			// A sold tag overlays the gallery.
			if (!ad.getSoldTag().isEmpty()) {
				tvSold.setText(ad.getSoldTag());
				tvSold.setVisibility(View.VISIBLE);
			}
		}
	}

	// Tracking hit: the BI URL is requested as a 1x1 image without caching
	private void callImagesBiUrl(Ad ad, int pos) {
		// Sent only after the user has swiped. The first "/lists" becomes "/images_seen",
		// everything after "&source_type=" (13 characters) is replaced by "detail", and the page's
		// media URL and running count are appended. "a/lists?x=1&source_type=list&y=2" becomes
		// "a/images_seen?x=1&source_type=detail&image_url=…&images=1".
		if (userDraggedPhoto && getActivity() != null && ad.getBiurl() != null && !ad.getBiurl().isEmpty()) {
			totalImagesDragged++;
			String mUrl = ad.getBiurl().replaceFirst("/lists", "/images_seen");
			String sourceType = mUrl.substring(0, mUrl.indexOf("&source_type=") + 13) + "detail";
			String imageUrl = sourceType + "&image_url=" + adapterViewPager.getMediaUrl(pos);
			String totalImagesUrl = imageUrl + "&images=" + totalImagesDragged;
			RequestOptions options = new RequestOptions()
					.override(1, 1)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.priority(Priority.LOW);
			// A throwaway ImageView is the load target, so the response is fetched and never
			// shown.
			Glide.with(this).asDrawable().load(totalImagesUrl).apply(options).into(new ImageView(getActivity()));
		}
	}

	/**
	 * Same rewrite as the image hit, using "/contacts" and a contact_type parameter.
	 */
	private void callContactBIUrl(Ad ad, String type) {
		if (getActivity() != null && ad.getBiurl() != null && !ad.getBiurl().isEmpty()) {
			String mUrl = ad.getBiurl().replaceFirst("/lists", "/contacts");
			String sourceType = mUrl.substring(0, mUrl.indexOf("&source_type=") + 13) + "detail";
			String contactType = sourceType + "&contact_type=";
			String finalUrl = contactType + type;
			RequestOptions options = new RequestOptions()
					.override(1, 1)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.priority(Priority.LOW);
			Glide.with(this).asDrawable().load(finalUrl).apply(options).into(new ImageView(getActivity()));
		}
	}

	@Override
	public void setOrientation() {
		// Adapter callback that locks the activity to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onVideoEnded() {
		// Adapter callback when a video ends: the next auto-advance step runs at once.
		if (runnablePhotos != null) handler.postDelayed(runnablePhotos, 0);
	}

	/**
	 * Clears the toolbar, arrows, counter and gradients so the last gallery page is unobstructed.
	 */
	private void hideYoutubeOverlayViews() {
		toolbar.setVisibility(View.GONE);
		ibtnNext.setVisibility(View.GONE);
		ibtnBefore.setVisibility(View.GONE);
		tvNumberPhotos.setVisibility(View.GONE);
		gradientBottom.setVisibility(View.GONE);
		gradientTop.setVisibility(View.GONE);
	}

	/**
	 * Shows every overlay; onPageSelected hides the arrows again where needed.
	 */
	private void showYoutubeOverlayViews() {
		toolbar.setVisibility(View.VISIBLE);
		ibtnNext.setVisibility(View.VISIBLE);
		ibtnBefore.setVisibility(View.VISIBLE);
		tvNumberPhotos.setVisibility(View.VISIBLE);
		gradientBottom.setVisibility(View.VISIBLE);
		gradientTop.setVisibility(View.VISIBLE);
	}

	/**
	 * Generic request starter. highCache sets a three-day cache (259,200,000 ms, within int
	 * range); offline it offers a retry dialog whose retry passes highCache false.
	 */
	private <E> void launchService(ApiRequest request, ResponseParser<E> parser, CallListener listener, boolean highCache) {
		if (getContext() != null && NetworkUtils.isNetworkAvailable(getContext())) {
			CachedCallService<E> callService = new CachedCallService<>(parser);
			if (highCache) callService.setCacheMaxAge(3 * 24 * 60 * 60 * 1000);
			callService.executeAsync(request, listener);
		} else if (getActivity() != null) {
			NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
			dialog.setOnClickListener(v -> {
				dialog.dismiss();
				launchService(request, parser, listener, false);
			});
			if (getFragmentManager() != null) dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
		}
	}

	/**
	 * Host contract; onAttach enforces it.
	 */
	public interface DetailCallback {
		/**
		 * Called with true when a related listing is tapped and with false before a contact post.
		 */
		void setLoading(boolean isAdVisible);
		/**
		 * Called first for every response in onCallObtained.
		 */
		void hideLoading();
		/**
		 * Reports each selected gallery page with this listing's position in the host list.
		 */
		void onPhotoSelected(int pos, int adPosition);
		/**
		 * Asks the host to start the file pick for a job application.
		 */
		void onAttachFileClick();
		/**
		 * Called on every scroll of the content.
		 */
		void onScrolled();
		/**
		 * Called after the contact message is accepted.
		 */
		void onContactSent();
	}
}
