/*
 * Shows the ads matching a filter as markers on a map, with a horizontal strip of cards below
 * whose highlighted card and marker are kept in step. Once the map is ready, the camera is placed
 * from the filter's lat, lng and zoom, from a region lookup, or at the country default. Each
 * camera idle may send a map request built from the filter and the visible corners. Responses come
 * back through onCallObtained on the main thread, where they are split into ads already shown and
 * new ones, and refreshMap then redraws the markers and refills the adapter. Card and action
 * callbacks fetch the full ad, start calls, chats or SMS and record track events, and the host
 * activity must implement MapAdCallback.
 */
package com.renvarix.encuentra24.ads.list;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.LocationUpdater;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.list.adapter.AdActionListener;
import com.renvarix.encuentra24.ads.list.adapter.AdMapListAdapter;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdMap;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.GPS;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.TreeDropDownParser;
import com.renvarix.encuentra24.network.ad.TreeDropDownResult;
import com.renvarix.encuentra24.api.map.AdMapParser;
import com.renvarix.encuentra24.api.map.AdMapResult;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.net.ads.track.AdTrackService;
import com.renvarix.encuentra24.net.ads.trackrequest.AdTrackRequest;
import com.renvarix.encuentra24.net.ads.region.RegionResultHandler;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LocationUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.PermissionCheckFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import java9.util.concurrent.CompletableFuture;

import org.norvevik.g.maps.OnMapReadyCallback;
import org.norvevik.g.maps.SupportMapFragment;
import org.norvevik.g.maps.CameraUpdate;
import org.norvevik.g.maps.CameraUpdateFactory;
import org.norvevik.g.maps.ExtensionMap;
import org.norvevik.g.maps.model.BitmapDescriptorFactory;
import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.LatLngBounds;
import org.norvevik.g.maps.model.Marker;
import org.norvevik.g.maps.model.MarkerOptions;

/**
 * Acts as its own listener for the map, the card adapter, ad actions and the map, ad and region
 * requests, so those responses come back through onCallObtained or onError.
 */
public class MapAdFragment extends PermissionCheckFragment implements AdActionListener, AdMapListAdapter.AdMapSelectionListener, CallListener, OnMapReadyCallback, ExtensionMap.OnCameraIdleListener {

  /**
   * Gates onCameraIdle: it is false while a region lookup is pending and set true when none is
   * needed or once the lookup answers, so no map request goes out before the region is known.
   */
  private boolean regionReady;
  /**
   * Region filter value; it may hold several comma-separated slugs, of which only the first is
   * looked up, and it is replaced by the slug of the region the camera finally centers on.
   */
  private String regionSlug;

  private static final String SERVICE_GET_MAP_ADS = "SERVICE_GET_MAP_ADS";
  /**
   * Lets refreshMap fit the camera to the markers; onCameraIdle clears it before each map request,
   * and so does setNewFilter.
   */
  private boolean firstTime = true;

  public interface MapAdCallback {
    void onMyLocationClicked();

    void onFilterClicked();

    void setListVisible(boolean isVisible);

    void onLoginRequired();
  }

  private MapAdCallback callback;

  /**
   * Bottom map padding in dp, applied while cards are shown and set to 0 when the area has no ads.
   */
  private static final int MAP_BOTTOM_PADDING = 238;
  private RecyclerView recyclerView;
  private LinearLayoutManager linearLayoutManager;
  private Filter filter;
  private ExtensionMap map;

  /**
   * After each map response, holds only the ads that were not on the map before.
   */
  private List<AdMap> ads;
  /**
   * Raw list from the latest map response, which onCallObtained cuts down to the new ads only.
   */
  private List<AdMap> adsAux;
  /**
   * Time in ms of the last map request, used by the 3 second rule in onCameraIdle.
   */
  private long lastCall = 0;

  private LocationUpdater locationUpdater;
  private Node masterData;
  /**
   * Bounds of the screen at the last request; it starts as a zero-size box at 0,0 and is refreshed
   * by getNorthEastLatLon and getSouthWestLatLon.
   */
  private LatLngBounds lastScreen = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
  /**
   * Ads present in both the previous and the latest response; their markers are placed at once,
   * without the drop animation.
   */
  private final List<AdMap> adsinCommon = new ArrayList<>();
  private Handler mHandler;
  private AdMapListAdapter listMapAdsAdapter;
  private int dropCount;
  /**
   * Incremented on each refreshMap; a delayed marker post compares its captured value with this
   * one and does nothing once a newer refresh has started.
   */
  private int markerGeneration;
  /**
   * Adapter index of the highlighted card, or -1 when there is none, so selectAdMap acts only when
   * the first fully visible card changes.
   */
  private int lastVisiblePosition = -1;
  private View lastVisibleView;
  private AdMap lastVisibleAd;
  private FrameLayout flToolbar;
  /**
   * Total ad count reported by the last map response.
   */
  private int totalAds;
  /**
   * Service names of map requests whose responses may be applied; onCallObtained ignores a map
   * response whose name is absent from this list.
   */
  private List<String> cacheIdsList;
  private FrameLayout layoutProgressGif;

  /**
   * Stores the filter under the "filter" key, which onCreate reads back; a fragment created
   * without it sets up no map and calls the host's setListVisible(false).
   */
  public static MapAdFragment newInstance(Filter filter) {
    MapAdFragment fragment = new MapAdFragment();
    Bundle args = new Bundle();
    args.putParcelable("filter", filter);
    fragment.setArguments(args);
    return fragment;
  }

  public MapAdFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created in onCreate on the main thread; onCallObtained posts to it so that response handling
    // touches views on that thread.
    mHandler = new Handler();
    adsAux = new ArrayList<>();
    cacheIdsList = new ArrayList<>();
    if (getArguments() != null) {
      filter = getArguments().getParcelable("filter");
    }

    if (filter != null) {
      // Logs an ad map event tagged with the category slug, or with an empty tag when the slug is
      // null.
      AnalyticsTracker.getInstance().trackEvent("AD", "AD_MAP", StringUtils.nullToEmpty(filter.getCategorySlug()));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_map_ads, container, false);
    if (filter != null) {
      // Map setup starts only when there is a filter, because onMapReady reads it for the region
      // and position; without one, the host gets the same setListVisible(false) call that the list
      // button makes.
      SupportMapFragment.dynamicCast(getChildFragmentManager().findFragmentById(R.id.map))
          .getMapAsync(this);
    } else {
      callback.setListVisible(false);
    }
    layoutProgressGif = view.findViewById(R.id.layout_progress_gif);
    flToolbar = view.findViewById(R.id.fl_toolbar);
    Button btnShowMap = view.findViewById(R.id.btn_show_map);
    btnShowMap.setText(ResourceUtils.getString(R.string.TR_LISTA));
    btnShowMap.setOnClickListener(view1 -> callback.setListVisible(false));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      flToolbar.setPadding(0, DimenUtils.dpToPx(24), DimenUtils.dpToPx(8), 0);
    }

    FloatingActionButton myLocationFab = view.findViewById(R.id.my_location_fab);
    myLocationFab.setOnClickListener(view1 -> callback.onMyLocationClicked());

    FloatingActionButton filterFab = view.findViewById(R.id.filter_fab);
    filterFab.setOnClickListener(view1 -> callback.onFilterClicked());

    setupRecyclerView(view);

    showMapToolbar(true);

    return view;
  }

  private void setupRecyclerView(View view) {

    DisplayMetrics displayMetrics = Encuentra24Application.getAppContext().getResources().getDisplayMetrics();

    recyclerView = view.findViewById(R.id.recycler_map_ads_list);

    // The right padding of screen width minus 230dp leaves a 230dp content area at the left.
    // LinearLayoutManager judges "completely visible" inside the padded area, so this width
    // decides which card selectAdMap picks. Example: on a 360dp-wide screen the right padding is
    // 130dp.
    recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), displayMetrics.widthPixels - DimenUtils.dpToPx(230), recyclerView.getPaddingBottom());
    recyclerView.setHasFixedSize(false);
    listMapAdsAdapter = new AdMapListAdapter(getActivity(), this);
    recyclerView.setAdapter(listMapAdsAdapter);
    linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only horizontal movement can change the first fully visible card, so callbacks with dx
        // of 0 are skipped.
        if (dx != 0) {
          selectAdMap();
        }
      }
    });
  }

  /**
   * Highlights the first completely visible card: enlarges its view, shrinks the previous one,
   * swaps both markers' icons and raises the selected marker to z-index 99. It does nothing when
   * that position is unchanged or outside the adapter's range. refreshMap also calls it once all
   * markers are placed, after resetWithValues has set lastVisiblePosition back to -1.
   */
  public void selectAdMap() {

    int newPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

    if (lastVisiblePosition != newPosition) {
      if (newPosition >= 0 && newPosition < listMapAdsAdapter.getAds().size()) {
        View view = linearLayoutManager.findViewByPosition(newPosition);
        // The view may not be laid out yet; in that case no size animation runs and
        // lastVisibleView becomes null.
        if (view != null) {
          animateViewSize(view, true);
          if (lastVisibleView != null) animateViewSize(lastVisibleView, false);
        }
        AdMap selectedAd = listMapAdsAdapter.getAds().get(newPosition);

        if (lastVisibleAd != null && lastVisibleAd.getMarker() != null) {
          try {
            // Restores the normal icon and base z-index; an IllegalArgumentException is printed
            // and skipped, so the selection still goes on.
            lastVisibleAd.getMarker().setIcon(BitmapDescriptorFactory.fromResource(getContext(), lastVisibleAd.getAdOptionMap(false)));
            lastVisibleAd.getMarker().setZIndex(0.0f);
          } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
          }
        }

        if (selectedAd.getMarker() != null) {
          try {
            selectedAd.getMarker().setIcon(BitmapDescriptorFactory.fromResource(getContext(), selectedAd.getAdOptionMap(true)));
            selectedAd.getMarker().setZIndex(99f);
            // lastVisibleAd only moves on when the selected ad has a marker whose icon was set, so
            // an ad without a marker leaves the previous one recorded.
            lastVisibleAd = selectedAd;
          } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
          }
        }
        lastVisiblePosition = newPosition;
        lastVisibleView = view;
      }
    }
  }

  /**
   * Scales a card from 100% to 105% when it is selected, or from 105% back to 100% otherwise, over
   * 300ms. The pivot is the horizontal center and the bottom edge, so the card grows upward.
   */
  private void animateViewSize(View view, boolean isInitialAnimation) {
    Animation anim = new ScaleAnimation(
        (isInitialAnimation) ? 1f : 1.05f, (isInitialAnimation) ? 1.05f : 1f, // Start and end values for the X axis scaling
        (isInitialAnimation) ? 1f : 1.05f, (isInitialAnimation) ? 1.05f : 1f, // Start and end values for the Y axis scaling
        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
        Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
    anim.setFillAfter(true); // Needed to keep the result of the animation
    anim.setDuration(300);
    view.startAnimation(anim);
  }

  public void showMapToolbar(boolean isShown) {
    if (isShown) {
      AnimationUtilsE24.showTop(getActivity(), flToolbar, null);
    } else {
      AnimationUtilsE24.hideTop(getActivity(), flToolbar, null);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The host activity must implement MapAdCallback; otherwise attaching fails with a
      // ClassCastException that names the context.
      callback = (MapAdCallback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() +
          " must implement callback");
    }
  }

  private void showFullProgress() {
    layoutProgressGif.setVisibility(View.VISIBLE);
  }

  private void hideFullProgress() {
    layoutProgressGif.setVisibility(View.GONE);
  }

  /**
   * When the filter has a region, the region lookup starts first and regionReady stays false until
   * it answers.
   */
  @Override
  public void onMapReady(ExtensionMap googleMap) {

    if(filter.getFilterValue("region") != null) {

      regionSlug = filter.getFilterValue("region");
      launchRegionsService();
    } else {
      regionReady = true;
    }


    this.map = googleMap;
    map.setMapType(ExtensionMap.getMapTypeNormal());

    // Use the position stored in the filter when there is one
    if (filter.getFilterValue("lat") != null && filter.getFilterValue("lng") != null) {
      // The stored lat, lng and zoom are parsed as numbers, so a zoom value must be present
      // whenever lat and lng are.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(filter.getFilterValue("lat")),
          Double.parseDouble(filter.getFilterValue("lng"))),
          Float.parseFloat(filter.getFilterValue("zoom"))));
    } else { // Else, use the country's default position
      GPS countryGPS = Country.getDefaultPosition(AppPreferences.getInstance().getCountryId());
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(countryGPS.getLat(), countryGPS.getLon()),
          countryGPS.getZoom()));
    }

    // Each marker's title holds its index in the adapter list, set in refreshMap; a tap scrolls
    // that card into view, the scroll listener then highlights it, and returning true marks the
    // click as handled.
    map.setOnMarkerClickListener(marker -> {
      int position = Integer.parseInt(marker.getTitle());
      if (position < listMapAdsAdapter.getAds().size()) {
        recyclerView.smoothScrollToPosition(position);
      }
      return true;
    });

    map.setOnCameraIdleListener(this);

    // Matches the padding refreshMap uses when there are ads: 90dp at the top and the card strip
    // height at the bottom.
    map.setPadding(0, DimenUtils.dpToPx(90), 0, DimenUtils.dpToPx(MAP_BOTTOM_PADDING));

  }

  /**
   * Shows the full-screen progress and requests the detailed ad by id; onCallObtained later hides
   * the progress and opens the detail screen when an ad is returned.
   */
  @Override
  public void getSelectedAd(AdMap adMap) {
    showFullProgress();
    AdListRequest params = new AdListRequest();
    params.setId(adMap.getId());
    params.setDetailed(true);
    CachedCallService<AdResult> callService = new CachedCallService<>(new AdParser());
    callService.executeAsync(params, this);
  }

  public void disableMyLocation() {
    if (map != null && map.isMyLocationEnabled()) {
      map.setMyLocationEnabled(false);
    }
  }

  @Override
  public void onCallObtained(final String serviceName, final ServiceResponse response) {
    // All response handling is posted to mHandler, so the view and list updates below run on the
    // main thread.
    mHandler.post(() -> {
      if (response.isSuccess()) {

        switch (serviceName) {
          case SERVICE_GET_MAP_ADS:
            hideFullProgress();

            // Only responses whose service name is in cacheIdsList are applied; after setNewFilter
            // clears the list, map responses are ignored until the next request is launched.
            if (cacheIdsList.contains(response.getServiceName())) {
              AdMapResult adMapResult = (AdMapResult) response;
              adsAux = adMapResult.getMaps();


              callBIUrl(adMapResult);

              // Ads already on the map are kept in adsinCommon; only the new ones stay in adsAux
              if (ads == null) {
                // First response: nothing is on the map yet, so every returned ad counts as new
                // and adsinCommon stays empty.
                ads = new ArrayList<>();
              } else {
                // Example: previously shown {A,B} and a response of {B,C}. ads becomes {A,B},
                // retainAll leaves {B}, so adsinCommon is {B} and adsAux is {C}, and after the
                // copy below ads is {C}. Matching relies on AdMap equality.
                ads.addAll(adsinCommon);
                adsinCommon.clear();
                ads.retainAll(adsAux);
                adsinCommon.addAll(ads);
                adsAux.removeAll(ads);

              }

              ads.clear();
              ads.addAll(adsAux);

              totalAds = adMapResult.getCount();

              refreshMap();
            }

            break;

          // Answer to the detailed ad request from getSelectedAd; the detail screen opens only
          // when an ad came back.
          case "SERVICE_GET_ADS":
            hideFullProgress();
            AdResult adResult = (AdResult) response;
            Ad ad = adResult.getAd();
            if (ad != null)
              LaunchUtils.launchAdDetailActivity(getActivity(), ad, false, true);
            break;

          // A region answer of any type opens the gate; only a TreeDropDownResult moves the
          // camera.
          case "SERVICE_GET_AD_REGION":
            regionReady = true;
            hideFullProgress();
            if (response instanceof TreeDropDownResult) {

              masterData = ((TreeDropDownResult) response).getTree();

              // Example: a region value of "a,b" looks up node "a" and, because more than one slug
              // was given, starts the walk from its parent.
              if (!regionSlug.isEmpty()) {

                String[] slugs = regionSlug.split(",");
                regionSlug = slugs[0];
                Node tempNode = Node.findChildWithSlug(masterData, regionSlug);
                // A slug missing from the tree leaves the camera where onMapReady put it.
                if(tempNode != null) {

                  if(slugs.length > 1) {
                    tempNode = tempNode.getParent();
                  }
                  getValidParentRegion(tempNode);
                }
              }
            }
            break;
        }
      } else {
        // A failure hides the progress; a failed region lookup still opens the gate, so map
        // requests can go on from the current camera.
        hideFullProgress();

        switch (serviceName) {

          case "SERVICE_GET_AD_REGION":
            regionReady = true;
            break;

        }
      }
    });
  }

  // Fires the BI tracking URL by loading it as an image
  private void callBIUrl(AdMapResult adMapResult) {

    // Needs a non-empty URL and an attached activity. The image is requested at 1x1 pixels, at low
    // priority, with Glide's memory and disk caching turned off, into an ImageView made just for
    // this.
    if(adMapResult.getBiurl() != null && getActivity() != null & !adMapResult.getBiurl().isEmpty()) {

      RequestOptions options = new RequestOptions()
          .override(1,1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
          .priority(Priority.LOW);

      ImageView imageView = new ImageView(getActivity());

      Glide.with(getActivity())
          .asDrawable()
          .load(adMapResult.getBiurl())
          .apply(options)
          .into(imageView);
    }
  }

  /**
   * Walks up the region tree from tempNode until it finds a region with a position and a zoom
   * above 0, then animates the camera there and records that region's slug. When a node carries no
   * region data, the camera jumps to the country default instead.
   */
  private void getValidParentRegion(Node tempNode) {

    Region masterRegion;
    masterRegion = (Region) tempNode.getData();
    if(masterRegion != null && masterRegion.getPosition() != null && masterRegion.getMapZoom() > 0) {
      regionSlug = masterRegion.getSlug();
      map.animateCamera(CameraUpdateFactory.newLatLngZoom(masterRegion.getPosition(), masterRegion.getMapZoom()));
    } else {

      // A region that has data but no usable position or zoom hands over to its parent.
      if(masterRegion != null && (masterRegion.getPosition() == null || masterRegion.getMapZoom() == 0)) {
        getValidParentRegion(tempNode.getParent());
      } else {
        GPS countryGPS = Country.getDefaultPosition(AppPreferences.getInstance().getCountryId());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(countryGPS.getLat(), countryGPS.getLon()),
            countryGPS.getZoom()));
      }
    }
  }

  @Override
  public void onError(final ServiceError error) {
    // A detached fragment has no activity to show a dialog on, so the error is dropped.
    if (getActivity() == null) return;

    getActivity().runOnUiThread(() -> {
      if (error != null && !StringUtils.isBlank(error.getMessage())) {
        DialogUtils.showErrorDialogWithActivityToFinish(
            getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
      } else {
        DialogUtils.showErrorDialogWithActivityToFinish(
            getActivity(),
            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
      }
    });
  }

  /**
   * Redraws the markers for ads plus adsinCommon and refills the card list; an error from clearing
   * the map is printed and ignored, so the redraw goes on.
   */
  private void refreshMap() {
    if (ads != null && map != null) {
      try {
        map.clear();
      }catch (IllegalArgumentException ex) {
        ex.printStackTrace();
      }
      List<AdMap> allAds = new ArrayList<>();

      // No ads in view: the bottom padding is removed and, if the strip held cards, it slides down
      // first. The toast and the adapter reset then run in onAnimationEnd, after the strip has
      // moved away.
      if(ads.size() + adsinCommon.size() == 0) {
        map.setPadding(0, DimenUtils.dpToPx(90), 0, 0);

        if (listMapAdsAdapter.getItemCount() != 0) {
          AnimationUtilsE24.hideBottom(getActivity(), recyclerView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              Toast.makeText(getActivity(), ResourceUtils.getString(R.string.TR_NO_SE_HAN_ENCONTRADO_ANUNCIOS_AREA), Toast.LENGTH_SHORT).show();
              resetWithValues(allAds);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });
        } else {
          Toast.makeText(getActivity(), ResourceUtils.getString(R.string.TR_NO_SE_HAN_ENCONTRADO_ANUNCIOS_AREA), Toast.LENGTH_SHORT).show();
          resetWithValues(allAds);
        }
      } else {
        // Ads found: the card strip padding is restored, the strip slides up if it was empty, and
        // allAds is filled in sorted order, which gives the marker indices below.
        map.setPadding(0, DimenUtils.dpToPx(90), 0, DimenUtils.dpToPx(MAP_BOTTOM_PADDING));
        if (listMapAdsAdapter.getItemCount() == 0) {
          AnimationUtilsE24.showBottom(getActivity(), recyclerView, null);
        }
        resetWithValues(allAds);
      }
      // dropCount counts placed markers, both immediate and delayed, plus ads left without a
      // marker. When it equals the size of
      // allAds, the first card is selected and the list scrolls back to the start. Only ads whose
      // latitude and longitude are both non-zero get a marker.
      dropCount = 0;
      // Captured so that delayed posts from an earlier refresh can tell they are stale.
      final int generation = ++markerGeneration;
      LatLngBounds.Builder exampleBuilder = new LatLngBounds.Builder();
      for (int i = 0; i < allAds.size(); i++) {
        final AdMap adMap = allAds.get(i);
        if (adMap.getLat() != 0 && adMap.getLng() != 0) {
          LatLng latLng = new LatLng(adMap.getLat(), adMap.getLng());

          MarkerOptions markerOptions = new MarkerOptions();
          markerOptions.position(latLng);
          markerOptions.icon(
              BitmapDescriptorFactory.fromResource(getContext(), adMap.getAdOptionMap(false)));
          markerOptions.draggable(false);
          // The title is the index in allAds, the same order the adapter received, so a marker tap
          // maps back to a card position.
          markerOptions.title(String.valueOf(i));

          // Markers already shown are placed at once, new ones drop in after a random delay
          if (adsinCommon.contains(adMap)) {
            Marker marker = map.addMarker(markerOptions);
            exampleBuilder.include(marker.getPosition());
            adMap.setMarker(marker);
            dropCount++;

            if (dropCount == allAds.size()) {
              recyclerView.post(this::selectAdMap);
              recyclerView.smoothScrollToPosition(0);
            }
          } else {
            // A delay of 0 to 1499ms, so new markers drop in one after another rather than all at
            // once.
            int delayMarker = new Random().nextInt(1500);
            // The posts are never cancelled; the generation check inside decides whether they
            // still apply.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
              if (generation != markerGeneration) {
                return;
              }
              Marker marker = map.addMarker(markerOptions);
              exampleBuilder.include(marker.getPosition());
              adMap.setMarker(marker);
              dropPinEffect(marker);
              dropCount++;

              if (dropCount == allAds.size()) {
                recyclerView.post(this::selectAdMap);
                recyclerView.smoothScrollToPosition(0);
              }
            }, delayMarker);
          }
        } else if (++dropCount == allAds.size()) {
          recyclerView.post(this::selectAdMap);
          recyclerView.smoothScrollToPosition(0);
        }
      }

      // The camera fits only while firstTime holds and the new ads either equal totalAds or number
      // at least 150. The builder holds only the markers placed immediately when this runs,
      // because the delayed ones are added later.
      if (ads.size() > 0) {
        if(firstTime && (adsAux.size() == totalAds || adsAux.size() >= 150)) {
          CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(exampleBuilder.build(), DimenUtils.dpToPx(getActivity(), 20));
          map.animateCamera(cameraUpdate);
        }
      }
    }
  }

  /**
   * Fills allAds with the new and common ads sorted by AdMap's natural order, replaces the adapter
   * contents with them and forgets the highlighted card, so selectAdMap treats the next visible
   * card as a change.
   */
  private void resetWithValues(List<AdMap> allAds) {
    listMapAdsAdapter.clearAds();
    allAds.addAll(ads);
    allAds.addAll(adsinCommon);
    Collections.sort(allAds);
    listMapAdsAdapter.addAds(allAds);
    lastVisibleAd = null;
    lastVisibleView = null;
    lastVisiblePosition = -1;
  }

  /**
   * Drops the marker onto its point over 250ms by moving its vertical anchor from 9 to 1, measured
   * in icon heights. At t=0, v is 1 and the anchor of 1+8=9 puts the icon 8 heights above the
   * point; when the interpolation reaches 1, v is 0 and the anchor rests at the bottom edge.
   * Frames repeat every 5ms until then.
   */
  private void dropPinEffect(final Marker marker) {
    final Handler handler = new Handler();
    final long start = SystemClock.uptimeMillis();
    final long duration = 250;

    final Interpolator interpolator = new FastOutSlowInInterpolator();

    handler.post(new Runnable() {
      @Override
      public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        float t = elapsed / (float) duration;
        float v = Math.max(1 - interpolator.getInterpolation(t), 0);
        marker.setAnchor(0.5f, 1.0f + 8 * v);

        if (v > 0.0) {
          // Post again 5ms later
          handler.postDelayed(this, 5);
        }
      }
    });
  }

  /**
   * newDistance is how far the northeast corner moved since the last request, and oldDistance is
   * the previous view's distance from its northeast corner to its center. A request goes out once
   * regionReady is set and either more than 3s have passed or the corner moved more than half of
   * oldDistance. Example: oldDistance 10km and a 6km move within 3s gives 6 > 5, so a request is
   * sent. With the initial zero-size lastScreen, oldDistance is 0.
   */
  @Override
  public void onCameraIdle() {
    LatLngBounds lastScreenAux = map.getProjection().getVisibleRegion().getLatLngBounds();

    float[] resultNew = new float[1];
    Location.distanceBetween(
        lastScreen.getNortheast().getLatitude(), lastScreen.getNortheast().getLongitude(),
        lastScreenAux.getNortheast().getLatitude(), lastScreenAux.getNortheast().getLongitude(),
        resultNew);
    float newDistance = resultNew[0];

    float[] resultOld = new float[1];
    Location.distanceBetween(lastScreen.getNortheast().getLatitude(), lastScreen.getNortheast().getLongitude(),
        lastScreen.getCenter().getLatitude(), lastScreen.getCenter().getLongitude(),
        resultOld);
    float oldDistance = resultOld[0];

    if (regionReady && (System.currentTimeMillis() - lastCall > 3000 || newDistance > oldDistance / 2)) {

      cacheIdsList.clear();

      firstTime = false;
      cacheIdsList.add(launchMapRequest());
    }
  }

  /**
   * Loads the region tree with a cache age of up to 24h (86,400,000 ms) and shows the progress
   * until onCallObtained gets the answer. When offline, it shows a connection dialog whose button
   * dismisses it and tries again.
   */
  private void launchRegionsService() {

    if (NetworkUtils.isNetworkAvailable(getActivity())) {

      showFullProgress();
      TreeDropDownParser dropParser = new TreeDropDownParser(1);
      CachedCallService<TreeDropDownResult> loadRegionsCallService = new CachedCallService<>(dropParser);
      loadRegionsCallService.setCacheMaxAge(24 * 60 * 60 * 1000);
      loadRegionsCallService.executeAsync(new RegionResultHandler(), this);

    } else {
      final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO)
          , ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));

      dialog.setOnClickListener(v -> {
        dialog.dismiss();
        launchRegionsService();
      });
      dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");

    }
  }

  /**
   * Builds the map request URL from the country id, category slug, filter values and visible
   * corners, sends it, stamps lastCall and returns the request's service name; without a map it
   * sends nothing and returns an empty name.
   */
  private String launchMapRequest() {
    String serviceName = "";
    if (map != null) {
      String url = "https://www.listings.example/api.php/v1/list/map?countryid="
          + AppPreferences.getInstance().getCountryId()
          + "&categoryslug=" + filter.getCategorySlug();

      HashMap<String, String> filterValues = filter.getFilterValues();
      if (filterValues != null && filterValues.size() > 0) {
        StringBuilder values = new StringBuilder();
        values.append("&search=");
        // Each kept entry becomes key.value followed by |, and region, null values and the literal
        // "null" are left out. Example: rooms=2 and price=100 give &search=rooms.2|price.100, in
        // HashMap iteration order.
        for (Map.Entry<String, String> entry : filterValues.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          if (value != null && !value.equals("null") && !key.equals("region")) {
            values.append(key).append(".").append(value).append("|");
          }
        }
        // Removes the trailing |; when every entry was skipped, the string ends with = and stays
        // as it is.
        if (values.charAt(values.length() - 1) == '|') {
          values.setLength(values.length() - 1);
        }
        url += values.toString();
      }

      // The northeast corner is sent as llat/llng and the southwest as ulat/ulng; each of the four
      // getter calls reads the projection again and stores the bounds in lastScreen for
      // onCameraIdle.
      url += "&llat=" + getNorthEastLatLon().getLat()
          + "&llng=" + getNorthEastLatLon().getLon()
          + "&ulat=" + getSouthWestLatLon().getLat()
          + "&ulng=" + getSouthWestLatLon().getLon();


      ApiRequest params = new ApiRequest();
      params.setServiceName(SERVICE_GET_MAP_ADS);
      params.setMethod("GET");
      params.setUrl(url);
      params.setCacheEnabled(true);
      CachedCallService<AdMapResult> callService = new CachedCallService<>(new AdMapParser());
      callService.executeAsync(params, this);
      lastCall = System.currentTimeMillis();
      serviceName = params.getServiceName();
    }
    return serviceName;
  }


  /**
   * Reads the visible bounds, stores them in lastScreen and returns their northeast corner with a
   * zoom of 0; it returns null if reading the projection throws.
   */
  private GPS getNorthEastLatLon() {
    GPS gps = null;
    try {
      LatLngBounds lastScreenAux = lastScreen = map.getProjection().getVisibleRegion().getLatLngBounds();
      gps = new GPS(lastScreenAux.getNortheast().getLatitude(), lastScreen.getNortheast().getLongitude(), 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return gps;
  }

  /**
   * Same as getNorthEastLatLon, but returns the southwest corner.
   */
  private GPS getSouthWestLatLon() {
    GPS gps = null;
    try {
      LatLngBounds lastScreenAux = lastScreen = map.getProjection().getVisibleRegion().getLatLngBounds();
      gps = new GPS(lastScreenAux.getSouthwest().getLatitude(), lastScreen.getSouthwest().getLongitude(), 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return gps;
  }

  /**
   * Applies a filter only when its search filter list differs from the current one in size or
   * content; order does not matter, so [a,b] and [b,a] count as the same. A new filter is copied,
   * cacheIdsList is cleared and firstTime is turned off, then the camera goes to the filter's
   * region through the region lookup or to the country default.
   */
  public void setNewFilter(Filter filter) {
    boolean sameFilter = this.filter.getSearchFiltersList().size() == filter.getSearchFiltersList().size()
        && this.filter.getSearchFiltersList().containsAll(filter.getSearchFiltersList());
    if (!sameFilter) {

      // The progress stays up until a later map or region response hides it.
      showFullProgress();

      this.filter = new Filter(filter);

      cacheIdsList.clear();

      firstTime = false;
      if (this.filter.getFilterValue("region") != null) {
        regionSlug = this.filter.getFilterValue("region");
        launchRegionsService();
      } else {

        if(map != null) {
          GPS countryGPS = Country.getDefaultPosition(AppPreferences.getInstance().getCountryId());
          map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(countryGPS.getLat(), countryGPS.getLon()),
              countryGPS.getZoom()));
        }
      }
    }
  }

  /**
   * Sets up the base class's location permission prompt with rationale and permission texts, a
   * marker icon and the value 2, then starts the check.
   */
  public void getCurrentLocation() {
    super.setPermissionCheck(R.string.TR_PERMISSION_LOCATION_RATIONALE,
        R.string.TR_PERMISSION_LOCATION,
        R.drawable.ic_marker_featured, 2);
    super.checkPermission();
  }

  /**
   * Turns on the map's location layer but hides its built-in button. When location services are
   * on, it fetches the current position and keeps the progress shown until that future completes,
   * whether it succeeds or fails.
   */
  @Override
  public void permissionGranted() {
    if (map != null) {
      map.setMyLocationEnabled(true);
      map.getUiSettings().setMyLocationButtonEnabled(false);
      if (GenericUtils.checkLocationEnabled(getActivity())) {
        withLoadingContext(LocationUtils.getMyLocation().thenAccept(this::onNewLocationObtained));
      }
    }
  }

  /**
   * Shows the progress now and hides it on completion, success or failure.
   */
  private void withLoadingContext(CompletableFuture<?> completableFuture) {
    showFullProgress();
    completableFuture.whenComplete((o, throwable) -> hideFullProgress());
  }

  @Override
  public void onDestroy() {
    if (locationUpdater != null) {
      locationUpdater.stop();
    }
    super.onDestroy();
  }

  /**
   * Stops and clears any running locationUpdater, then centers the camera on the fix at zoom 14.
   */
  public void onNewLocationObtained(Location location) {
    hideFullProgress();
    if (locationUpdater != null) {
      locationUpdater.stop();
      locationUpdater = null;
    }

    //show location
    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
  }

  /**
   * Ends the location attempt: hides the progress and stops and clears the updater, the same as
   * onLocationNotFound.
   */
  public void onGpsProvidersDisabled() {
    hideFullProgress();
    if (locationUpdater != null) {
      locationUpdater.stop();
      locationUpdater = null;
    }
  }

  public void onLocationNotFound() {
    hideFullProgress();
    if (locationUpdater != null) {
      locationUpdater.stop();
      locationUpdater = null;
    }
  }

  /**
   * The phone call goes through the base class, and the callback passed to it records a "call"
   * track event for the ad.
   */
  @Override
  public void onCallClicked(final String phone, final Ad ad, boolean isDetail, String screenSource) {
    super.launchPhoneCall(phone, () -> {
      launchAdTrackRequest(ad.getId(), "call");
    });
  }

  @Override
  public void onSafeShoppingClicked(String safeUrl) {
    LaunchUtils.launchAuthenticatedURL(getContext(), safeUrl);
  }

  /**
   * Chat is offered only when both the ad and its owner have chat. A logged-out user gets a toast,
   * the ad is stored as the pending chat and the host is asked to log in, and the chat event is
   * tracked in both cases.
   */
  @Override
  public void onChatClicked(String phone, Ad ad, boolean isDetail, String screenSource) {
    if (ad != null) {
      if (ad.isAdHasChat() && ad.isUserHasChat()) {
        if (LoginUtils.getInstance().getCurrentUser() != null) {
          LaunchUtils.launchChatActivity(getActivity(), null, ad, screenSource);
        } else {
          Toast.makeText(getActivity(), ResourceUtils.getString(R.string.TR_INICIA_SESION_CHAT), Toast.LENGTH_LONG).show();
          AppPreferences.getInstance().setPendingChat(ad);
          callback.onLoginRequired();
        }
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_CHAT", StringUtils.valueOf(ad.getId()));
      } else {
        // Without chat, it falls back to an SMS intent for the phone number, tracking it first;
        // when no app can handle the intent, an error toast is shown.
        if (!StringUtils.isBlank(phone)) {
          AnalyticsTracker.getInstance().trackEvent("AD", "AD_SEND_SMS", StringUtils.valueOf(ad.getId()));
          launchAdTrackRequest(ad.getId(), "sms");
          try {
            Intent sms = new Intent(Intent.ACTION_VIEW);
            sms.setData(Uri.parse("sms:" + phone));
            startActivity(sms);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getActivity(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Sends a tracking call for the ad id and action type, such as "call" or "sms"; its own listener
   * only logs the outcome, so results never reach onCallObtained.
   */
  private void launchAdTrackRequest(final long id, String type) {

    CachedCallService callService = new CachedCallService<>(new AdTrackService());
    CallListener listener = new CallListener() {
      @Override
      public void onCallObtained(String s, ServiceResponse serviceResponse) {
        AppLogger.debug("CALL SERVICE: " + serviceResponse);
      }

      @Override
      public void onError(ServiceError serviceError) {
        AppLogger.error("CALL SERVICE: FAIL");
      }
    };
    AdTrackRequest adTrackRequest = new AdTrackRequest(id, type);
    callService.executeAsync(adTrackRequest, listener);
  }

  @Override
  public void onWhatsappClicked(String phone, Ad model, boolean isRest, String source) {

  }

}
