/*
 * Shows a paged staggered grid of ads, or of the user's favorites, and keeps it in step with the
 * shared AdListCache pages and the FilterHolder and SortHolder singletons. launchGetAdsService
 * picks and sends a request and records its id; onCallObtained answers only recorded ids, resets
 * or appends to the working list, reorders full-width items with fillGaps and hands the batch to
 * the adapter through refreshData. A broadcast receiver registered in onCreate and removed in
 * onDestroy lets other screens push cached ads, favorite changes, scroll or photo targets and
 * detail launches. A sort change either re-sorts favorites in place, starts the location
 * permission flow for distance sorting, or reloads from page 1. The isRequestInProgress flag
 * blocks paging while a load runs and makes the adapter's ad taps wait until it ends.
 */
package com.renvarix.encuentra24.ads.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.LocationUpdater;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.AdListCache;
import com.renvarix.encuentra24.ads.list.adapter.AdActionListener;
import com.renvarix.encuentra24.ads.list.adapter.AdPlatinumViewHolder;
import com.renvarix.encuentra24.ads.list.adapter.ListAdsAdapter;
import com.renvarix.encuentra24.ads.list.filters.FilterHolder;
import com.renvarix.encuentra24.ads.list.sort.SortHolder;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.favorite.GetFavoritesRequest;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Banner;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.tracking.BackgroundTaskLauncher;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LocationUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.PermissionCheckFragment;
import com.renvarix.encuentra24.utils.SpacesAdsListItemDecoration;
import com.renvarix.encuentra24.views.WrapStaggeredGridLayoutManager;
import com.rits.cloning.Cloner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import java9.util.Optional;
import java9.util.concurrent.CompletableFuture;

/**
 * Serves three roles: the adapter's action listener (contact buttons), the adapter's RequestGate
 * (asked before an ad is opened) and the listener for the list network calls.
 */
public class ListAdsFragment extends PermissionCheckFragment implements AdActionListener, ListAdsAdapter.RequestGate, CallListener {

    /**
     * Host activity, cast in onAttach; most UI side effects such as map visibility, sort menu and
     * empty state go through it.
     */
    private ListAdsCallback callback;

    private WrapStaggeredGridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private FrameLayout layoutProgressGif;
    private TextView tvEmptyList;

    /**
     * Set true when a load starts and false on a handled result or an error; while true,
     * onScrolled loads no further pages and the RequestGate check queues ad taps.
     */
    private boolean isRequestInProgress;
    /**
     * True only between a pull-to-refresh and hideProgress; while true, reaching the list end does
     * not show the full-screen progress.
     */
    private boolean isSwipeRefresh;
    private boolean isCategoryMode = false;

    private ListAdsAdapter mAdapter;

    /**
     * Ids of requests sent by this fragment; onCallObtained ignores successful responses whose id
     * is absent. Only setNewFilter clears it, so responses to requests made before a filter change
     * are dropped.
     */
    private ArrayList<UUID> uniqueIds;
    /**
     * Working batch for the next adapter update, filled per response and emptied by prepareLists;
     * stays null until the first prepareLists or the empty-favorites path creates it.
     */
    private List<Ad> ads;
    /**
     * Snapshot of the adapter contents after the last refreshData; searchText always filters from
     * this full set, not from the current screen.
     */
    private List<Ad> allAds;
    private List<Sort> sortOptions;

    private ArrayList<Banner> bannerList;
    private ArrayList<Integer> bannerPosList;

    private Filter filter;

    private static final int POS_EVEN = 0;
    private static final int POS_ODD = 1;
    private int lastPos = POS_EVEN;
    /**
     * Running count of full-width items met by fillGaps across all pages of the current list;
     * clearAdapter resets it so alignment starts again at position zero.
     */
    private int fullSpanCount = 0;

    private LocationUpdater locationUpdater;

    /**
     * Ad tapped while a load was running; replayed with the saved photo position and cardboard
     * flag after the next successful ads response, then cleared.
     */
    private Ad pendingLaunchAd;
    private int pendingLaunchPhotoPos;
    private boolean pendingLaunchfromCardboard;
    /**
     * Holds the first visible adapter position at which a distance was last reported to the host;
     * compared in onScrolled so the readout updates only when the top item changes.
     */
    private int oldLastVisiblePosition;

    /**
     * Stores the filter under the "filter" argument for onCreate; a null filter makes
     * launchGetAdsService run the home search.
     */
    public static ListAdsFragment newInstance(final Filter filter) {
        final ListAdsFragment fragment = new ListAdsFragment();
        Bundle args = new Bundle();
        args.putParcelable("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sort options are rebuilt from responses, and the shared SortHolder is cleared so any
        // earlier sort does not carry into this list's first request.
        setHasOptionsMenu(true);

        sortOptions = new ArrayList<>();
        SortHolder.getInstance().clear();

        bannerList = new ArrayList<>();
        bannerPosList = new ArrayList<>();

        if (getArguments() != null) {
            filter = getArguments().getParcelable("filter");
        }
        // Published only when non-null, so a null filter leaves whatever the FilterHolder already
        // holds.
        if (filter != null)
            FilterHolder.getInstance().setFilter(filter);

        uniqueIds = new ArrayList<>();
        allAds = new ArrayList<>();

        // Registration depends on the activity from onAttach; onDestroy performs the matching
        // unregister.
        setupReceiver();

    }

    public boolean isRequestInProgress() {
        return isRequestInProgress;
    }

    /**
     * Handles the five actions added in setupReceiver; every branch except ADS_LOADED requires
     * extras and ignores the intent without them.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE".equals(intent.getAction())){

                if(intent.getExtras() != null){
                    long adId = intent.getExtras().getLong("AD");
                    // getLong falls back to 0 when the "AD" extra is missing; the adapter looks up
                    // the ad by that id.
                    mAdapter.notifyAdChanged(adId);
                }

            } else if ("com.renvarix.encuentra24.ACTION_ADS_LOADED".equals(intent.getAction())) {
                // Rebuilds the list from AdListCache instead of the network.
                setAdsFromBroadcast();
            } else if ("com.renvarix.encuentra24.ACTION_SCROLL_TO_AD".equals(intent.getAction()) || "com.renvarix.encuentra24.ACTION_SET_CURRENT_PHOTO".equals(intent.getAction())) {
                if(intent.getExtras() != null){
                    // The incoming position counts ads only, with every grouped ad counted
                    // separately; the steps below turn it into an adapter position. Missing extras
                    // read as 0.
                    int adPosition = intent.getExtras().getInt("EXTRA_KEY_INTENT_AD_POSITION");
                    int photoPosition = intent.getExtras().getInt("EXTRA_KEY_INTENT_AD_PHOTO_POSITION");

                    // The bound check uses the raw ad index, before groups are subtracted and
                    // banners added.
                    if(adPosition < mAdapter.getItemCount()) {

                        // grouped sections take a single row in the list, so skip their extra items
                        if (mAdapter.getGroupedAds().size() > 0) {
                            // Example: a group keyed at 3 holding 4 ads and an incoming position
                            // of 10 gives 10 - 3 = 7; the loop stops at the first key not below
                            // the position, in the SparseArray's ascending key order.
                            for (int i = 0; i < mAdapter.getGroupedAds().size(); i++) {
                                int currentKey = mAdapter.getGroupedAds().keyAt(i);
                                if (adPosition <= currentKey)
                                    break;
                                else
                                    adPosition = adPosition - (mAdapter.getGroupedAds().get(currentKey).size() - 1);
                            }
                        }

                        // banners and info cards occupy positions of their own
                        for (int i = 0; i < adPosition; i++) {
                            if (i < mAdapter.getAds().size()) {
                                Ad ad = mAdapter.getAds().get(i);
                                if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX || ad.getType() == Ad.TYPE_INFO_CARD) {
                                    adPosition++;
                                }
                            }
                        }

                        if ("com.renvarix.encuentra24.ACTION_SCROLL_TO_AD".equals(intent.getAction())) {
                            // Offset of 60dp leaves room above the target item.
                            gridLayoutManager.scrollToPositionWithOffset(adPosition, DimenUtils.dpToPx(60));
                        } else {
                            // A visible platinum card switches photo at once; an unbound position
                            // is stored in the adapter for later; a bound holder of another type
                            // gets nothing.
                            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(adPosition);
                            if (holder instanceof AdPlatinumViewHolder) {
                                ((AdPlatinumViewHolder) holder).selectImage(photoPosition);
                            } else if (holder == null) {
                                mAdapter.setScrollTarget(adPosition, photoPosition);
                            }
                        }
                    }
                }
            } else if("com.renvarix.encuentra24.ACTION_LAUNCH_AD_DETAIL".equals(intent.getAction())) {
                if(intent.getExtras() != null){
                    final Ad ad = intent.getParcelableExtra("AD");
                    int pos = intent.getIntExtra("EXTRA_KEY_INTENT_AD_POSITION", 0);
                    // Routed through the adapter's own action handling, so its RequestGate check
                    // applies; the position falls back to 0.
                    if(ad != null) mAdapter.onAdAction(ad, pos, false);
                }
            }
        }
    };

    /**
     * Rebuilds the working list from AdListCache: one empty Ad placeholder per cached section
     * (each section registered as an adapter group keyed by the adapter's current item count),
     * then the section ads, then any featured ads, before refreshData pushes them.
     */
    private void setAdsFromBroadcast() {
        isRequestInProgress = false;
        prepareLists();

        List<Ad> adsSection = AdListCache.getInstance().getAds();
        // In favorites mode the cached ads take their natural order and each id is also stored as
        // a favorite in preferences.
        if (filter != null && filter.isFavoriteMode()){
            Collections.sort(adsSection);
            for(Ad a: adsSection){
                AppPreferences.getInstance().addAdFavorite(a.getId());
            }
        }
        for(int i=0; i< AdListCache.getInstance().getAdsBySection().size(); i++){
            int key = AdListCache.getInstance().getAdsBySection().keyAt(i);

            List<Ad> adsFilter = AdListCache.getInstance().getAdsBySection().get(key);

            mAdapter.putGroup(mAdapter.getItemCount(), adsFilter);

            ads.add(new Ad());
        }

        ads.addAll(adsSection);

        // The similar-ads position marks where featured ads begin; example: 20 ads before them
        // give 20, and -1 means there are none. fillGaps never swaps a banner into that slot.
        if (AdListCache.getInstance().getFeaturedAds().size() > 0) {
            mAdapter.setSimilarAdsPosition(ads.size());
            ads.addAll(AdListCache.getInstance().getFeaturedAds());
        } else {
            mAdapter.setSimilarAdsPosition(-1);
        }

        refreshData();
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
     */
    private void setupReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_REFRESH_FAVORITE");
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_ADS_LOADED");
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_SCROLL_TO_AD");
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_LAUNCH_AD_DETAIL");
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_SET_CURRENT_PHOTO");

        if (getActivity() != null)
            getActivity().registerReceiver(bReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy(){
        if (getActivity() != null) getActivity().unregisterReceiver(bReceiver);
        if(mAdapter != null) mAdapter.releaseAdViews();
        if (locationUpdater != null){
            locationUpdater.stop();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_ads_new, container, false);

        layoutProgressGif = (FrameLayout) rootView.findViewById(R.id.layout_progress_gif);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_menu);
        mSwipeLayout.setDistanceToTriggerSync(DimenUtils.dpToPx(mSwipeLayout.getContext(), 200));
        mSwipeLayout.setColorSchemeColors(ContextCompat.getColor(mSwipeLayout.getContext(), R.color.primary));
        // Pull-to-refresh restarts at page 1 with total set to Integer.MAX_VALUE, so the paging
        // check page < total passes until a response supplies the real page count.
        mSwipeLayout.setOnRefreshListener(()-> {
            isRequestInProgress = true;
            isSwipeRefresh = true;
            clearAdapter();
            AdListCache.getInstance().setPage(1);
            AdListCache.getInstance().setTotal(Integer.MAX_VALUE);
            launchGetAdsService(AdListCache.getInstance().getPage());
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_ads);
        mRecyclerView.setHasFixedSize(false);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only the first span's last visible position is read, which stands in for the
                // whole grid's position.
                int lastVisibleItem = gridLayoutManager.findLastVisibleItemPositions(null)[0];

                // Loads the next page when the value is within 10 of the item count, no request is
                // running, the network is available and pages remain. Example: with 50 items it
                // fires from 41. The page is advanced before the launch, and nothing is advanced
                // while offline.
                if (lastVisibleItem > mAdapter.getItemCount() - 10 && !isRequestInProgress &&
                        NetworkUtils.isNetworkAvailable(getActivity()) &&
                        (AdListCache.getInstance().getPage() < AdListCache.getInstance().getTotal())) {
                    AdListCache.getInstance().nextPage();
                    launchGetAdsService(AdListCache.getInstance().getPage());

                }else if(!recyclerView.canScrollVertically(1) && isRequestInProgress && !isSwipeRefresh && mAdapter.getItemCount()!=0){
                    showFullProgress();
                }

                // Distance readout runs only under the f_dist sort and only when the first visible
                // position differs from the last reported one.
                if (SortHolder.getInstance().getSort() != null && SortHolder.getInstance().getSort().getSortBy().equals("f_dist") && oldLastVisiblePosition != gridLayoutManager.findFirstVisibleItemPositions(null)[0]){
                    oldLastVisiblePosition = gridLayoutManager.findFirstVisibleItemPositions(null)[0];

                    getCurrentDistance();
                }
            }
        });

        // The fragment is passed twice: once as AdActionListener and once as RequestGate.
        mAdapter = new ListAdsAdapter(getActivity(), 0, this, this);
        mRecyclerView.setAdapter(mAdapter);

        int itemSpaceTiles = getResources().getDimensionPixelSize(R.dimen.spacing_ads_list);
        int itemSpaceNoTiles = getResources().getDimensionPixelSize(R.dimen.spacing);
        Configuration configuration = getResources().getConfiguration();
        mRecyclerView.addItemDecoration(new SpacesAdsListItemDecoration(itemSpaceTiles, itemSpaceNoTiles, configuration));

        int orientation = LinearLayoutManager.VERTICAL;
        // Screens at least 720dp wide get three columns; all others get two. fillGaps uses the
        // same 720dp threshold to choose its parity rule.
        if (configuration.smallestScreenWidthDp >= 720) {
            gridLayoutManager = new WrapStaggeredGridLayoutManager(3, orientation);
        } else if (configuration.smallestScreenWidthDp >= 600) {
            gridLayoutManager = new WrapStaggeredGridLayoutManager(2, orientation);
        } else {
            gridLayoutManager = new WrapStaggeredGridLayoutManager(2, orientation);
        }
        mRecyclerView.setLayoutManager(gridLayoutManager);

        tvEmptyList = (TextView) rootView.findViewById(R.id.tv_list_ads_empty);

        // Favorites show a fixed "no favorites" text; other modes start with an empty text while
        // the adapter is empty.
        if (filter != null && filter.isFavoriteMode()){
            tvEmptyList.setText(ResourceUtils.getString(R.string.TR_NO_HAY_FAVORITOS));
        } else if (mAdapter.getItemCount() == 0){
            tvEmptyList.setText("");
        }

        showFullProgress();

        // The first load always starts at page 1 but is sent only when preferences hold a country;
        // otherwise the full-screen progress shown above stays until another path loads.
        AdListCache.getInstance().setPage(1);
        AdListCache.getInstance().setTotal(Integer.MAX_VALUE);

        if (AppPreferences.getInstance().getCountry() != null)
            launchGetAdsService(AdListCache.getInstance().getPage());

        if (filter != null && filter.isFavoriteMode()){
            if (callback != null)
                callback.onFavoritesLoaded();
        }

        return rootView;
    }

    /**
     * Asks the adapter for the distance text at the stored position and forwards it to the host
     * only when both the text and the host exist.
     */
    public void getCurrentDistance(){
        if (oldLastVisiblePosition >= 0){
            String currentDistance = mAdapter.getDistanceText(oldLastVisiblePosition);
            if(currentDistance != null) {
                if (callback != null) callback.showCurrentDistance(currentDistance);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ListAdsCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    public List<Sort> getSortOptions(){
        return this.sortOptions;
    }

    /**
     * Builds the favorites sort menu from the current sort. Example: price descending yields date
     * descending plus price ascending, so the price entry flips direction; date yields only price
     * descending; no sort yields both descending.
     */
    public void setFavoriteSort(){
        sortOptions.clear();
        Sort currentSort = SortHolder.getInstance().getSort();
        if(currentSort != null) {

            if (currentSort.getSortBy().equals("f_added")) {
                //ADDED ASC/DESC
                sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_PRECIO), "f_price", "desc"));

            } else {
                //PRICE ASC/DESC
                sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_FECHA), "f_added", "desc"));
                if (currentSort.getSortDir().equals("desc")) {
                    sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_PRECIO), "f_price", "asc"));

                } else {
                    sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_PRECIO), "f_price", "desc"));
                }
            }
        } else {
            //DEFAULT FILTER (FECHA Y PRECIO DESC)
            sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_FECHA), "f_added", "desc"));
            sortOptions.add(new Sort(ResourceUtils.getString(R.string.TR_PRECIO), "f_price", "desc"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids are read as indexes into sortOptions, and an id equal to the size clears
        // the sort. Example: with 2 options, ids 0 and 1 select, 2 clears, anything else is
        // ignored.
        if(item.getItemId() >= 0 && item.getItemId()<= sortOptions.size()) {
            if(item.getItemId()< sortOptions.size()) {
                SortHolder.getInstance().setSort(sortOptions.get(item.getItemId()));
            } else {
                SortHolder.getInstance().clear();
            }
            notifySortingChanged(true);
        }

        return super.onOptionsItemSelected(item);
    }

    private void notifySortingChanged(boolean launchNewRequest) {
        // User coordinates stay in the shared filter only while the sort is f_dist.
        if (FilterHolder.getInstance().getFilter() != null && (SortHolder.getInstance().getSort() == null || !SortHolder.getInstance().getSort().getSortBy().equals("f_dist")))
            FilterHolder.getInstance().getFilter().removeUserCoordinates();

        if (isFavoriteMode()){

            // Favorites are re-sorted locally; deep copies of the groups and ads are taken first
            // so they survive clearAdapter emptying the adapter.
            Cloner parser = new Cloner();
            SparseArray<List<Ad>> favoritesGroups = parser.deepClone(mAdapter.getGroupedAds());
            List<Ad> favoritesList = parser.deepClone(mAdapter.getAds());

            clearAdapter();

            if(SortHolder.getInstance().getSort() != null) {
                switch (SortHolder.getInstance().getSort().getSortBy()) {
                    case "f_added":
                        // Ads lacking fieldsets or a created date go first whatever the direction;
                        // two such ads compare equal. The others compare by date, negated for any
                        // direction other than "asc".
                        Collections.sort(favoritesList, (a1, a2) -> {
                            if (!a1.hasFieldsets() || a1.getCreatedDate() == null)
                                return (a2.hasFieldsets() && a2.getCreatedDate() != null) ? -1 : 0;

                            if (!a2.hasFieldsets() || a2.getCreatedDate() == null)
                                return 1;

                            if (SortHolder.getInstance().getSort().getSortDir().equals("asc"))
                                return a1.getCreatedDate().compareTo(a2.getCreatedDate());
                            else
                                return a1.getCreatedDate().compareTo(a2.getCreatedDate()) * -1;
                        });
                        break;

                    case "f_price":
                        // Boolean.compare puts ads without fieldsets first. The price is the USD
                        // price, or the USD rent when the price is 0; example: price 0 and rent
                        // 500 sort as 500.
                        Collections.sort(favoritesList, (a1, a2) -> {
                            if (!a1.hasFieldsets() || !a2.hasFieldsets())
                                return Boolean.compare(a1.hasFieldsets(), a2.hasFieldsets());

                            double p1 = a1.getUsdPrice() != 0 ? a1.getUsdPrice() : a1.getUsdRent();
                            double p2 = a2.getUsdPrice() != 0 ? a2.getUsdPrice() : a2.getUsdRent();
                            if (SortHolder.getInstance().getSort().getSortDir().equals("asc"))
                                return Double.compare(p1, p2);
                            else
                                return Double.compare(p2, p1);
                        });
                        break;
                }
            } else {
                // Without a sort, favorites use Ad's natural ordering.
                Collections.sort(favoritesList);
            }

            // Groups are restored before the ads are added back.
            mAdapter.addGroups(favoritesGroups);
            mAdapter.addAds(favoritesList, true);

            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();

        } else {
            // Outside favorites, distance sorting first needs a location; any other sort reloads
            // from page 1. launchNewRequest is false when the caller sends the request itself.
            if (SortHolder.getInstance().getSort() != null && SortHolder.getInstance().getSort().getSortBy().equals("f_dist")) {
                getUserCoordinates();
            } else {
                isRequestInProgress = true;
                showFullProgress();
                clearAdapter();
                callback.setLoading(false);
                AdListCache.getInstance().setPage(1);
                AdListCache.getInstance().setTotal(Integer.MAX_VALUE);
                if (launchNewRequest)
                    launchGetAdsService(AdListCache.getInstance().getPage());
            }
        }
    }

    /**
     * Guarantees a filter to hold coordinates, then configures the location permission prompt and
     * starts the check.
     */
    private void getUserCoordinates() {
        if (filter == null)
            filter = new Filter();

        super.setPermissionCheck(R.string.TR_PERMISSION_LOCATION_RATIONALE, R.string.TR_PERMISSION_LOCATION, R.drawable.ic_marker_featured, 2);
        super.checkPermission();
    }

    /**
     * Stops the updater, writes the coordinates into the filter, republishes it and reloads from
     * page 1. Without a filter nothing is loaded; the location must be non-null.
     */
    public void onNewLocationObtained(Location location) {

        if(locationUpdater!=null){
            locationUpdater.stop();
            locationUpdater = null;
        }

        if (filter != null) {
            filter.setUserCoordinates(location.getLatitude(), location.getLongitude());
            FilterHolder.getInstance().setFilter(filter);

            AdListCache.getInstance().setPage(1);
            AdListCache.getInstance().setTotal(Integer.MAX_VALUE);
            launchGetAdsService(AdListCache.getInstance().getPage());
        }
    }

    /**
     * Hides the progress and stops the updater without sending a request, so the list stays as it
     * was before the location attempt.
     */
    public void onGpsProvidersDisabled() {
        hideFullProgress();

        if(locationUpdater!=null){
            locationUpdater.stop();
            locationUpdater = null;
        }
    }

    /**
     * Same outcome as disabled providers: progress hidden, updater stopped, no reload.
     */
    public void onLocationNotFound() {
        hideFullProgress();

        if(locationUpdater!=null){
            locationUpdater.stop();
            locationUpdater = null;
        }
    }

    /**
     * Sends the batch to the adapter and snapshots the full adapter contents into allAds for
     * searchText. An empty adapter or a null batch shows the host's empty state and the empty
     * text.
     */
    private void refreshData() {
        if(ads!=null) {
            mAdapter.addAds(ads, true);
            allAds = new ArrayList<>(mAdapter.getAds());

            if (mAdapter.getItemCount() > 0) {
                tvEmptyList.setVisibility(View.GONE);
            } else {
                ads.clear();
                callback.setEmptyStateVisible(true);
                tvEmptyList.setVisibility(View.VISIBLE);
            }
        } else {
            callback.setEmptyStateVisible(true);
            tvEmptyList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends one request for the page: favorites (local ids for guests, server favorites for
     * signed-in users), category or home. Offline, it shows a dialog whose retry calls this method
     * again with the same page.
     */
    private void launchGetAdsService(final int page) {
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            isRequestInProgress = true;
            if (filter != null && filter.isFavoriteMode()){

                // Favorites configure the adapter for the favorite list and hide the map.
                mAdapter.setSearchQuery("favorite_list");
                mAdapter.setCompactMode(false);
                mAdapter.setMarketType(2);

                callback.setMapVisible(false);

                AdListRequest adFavoriteRequest = new AdListRequest();
                // The id is recorded before branching, so it is listed even when the signed-in
                // path sends a different request.
                uniqueIds.add(adFavoriteRequest.getUniqueId());

                // Guests have favorites only as locally stored ids; with none stored, no request
                // is sent and the empty state is shown directly.
                if (LoginUtils.getInstance().getCurrentUser() == null) {
                    ArrayList<Long> adIds = AppPreferences.getInstance().getAdFavorites();

                    if (adIds == null || adIds.isEmpty()) {
                        if (ads != null)
                            ads.clear();
                        else
                            ads = new ArrayList<>();

                        refreshData();
                        hideFullProgress();
                        return;
                    }

                    adFavoriteRequest.setFavoritesMode();
                    adFavoriteRequest.setIds(adIds);
                    adFavoriteRequest.applyFilter(filter);

                    CachedCallService<AdListResult> service = new CachedCallService<>(new AdListParser());
                    service.executeAsync(adFavoriteRequest, this);

                } else {
                    // Signed-in users get their favorites from the server page by page.
                    GetFavoritesRequest request = new GetFavoritesRequest();
                    uniqueIds.add(request.getUniqueId());
                    request.setPage(page);

                    CachedCallService<AdListResult> service = new CachedCallService<>(new AdListParser());
                    service.executeAsync(request, this);
                }
            } else {
                AdListRequest request = new AdListRequest();
                uniqueIds.add(request.getUniqueId());

                request.setPage(page);
                // Page size comes from an integer resource.
                request.setPerPage(getResources().getInteger(R.integer.results_for_page_ads_list));
                mAdapter.setMarketType(0);

                //SEARCH FROM HOME SCREEN
                if (filter == null) {
                    callback.setMapVisible(false);
                    mAdapter.setSearchQuery("home");
                    mAdapter.setCompactMode(true);

                    request.applyFilter(new Filter());
                    BackgroundTaskLauncher.launchPublish();
                }
                //SEARCH FROM CATEGORY
                else if(filter.getCategorySlug() != null && Encuentra24Application.getInstance().getCategory(filter.getCategorySlug()) != null){

                    if (callback.getCurrentMode() != 6)
                        callback.setMapVisible(filter.isHasMap());

                    request.applyFilter(filter);

                    String query = Encuentra24Application.getInstance().getCategory(filter.getCategorySlug()).isLeaf() ? "list" : "category_home";
                    mAdapter.setSearchQuery(query);
                    mAdapter.setCompactMode(false);

                    BackgroundTaskLauncher.launchWithKey(filter.getCategorySlug());
                }
                else {
                    //SEARCH FROM HOME SCREEN
                    callback.setMapVisible(false);
                    mAdapter.setSearchQuery("home");
                    mAdapter.setCompactMode(true);

                    request.applyFilter(filter);

                    BackgroundTaskLauncher.launchPublish();
                }

                CachedCallService<AdListResult> service = new CachedCallService<>(new AdListParser());
                service.executeAsync(request, this);
            }

            // Each launch logs a page view labelled FAVORITES, the category slug or HOME, with the
            // active sort key or "NO_SORT"; SEARCH_RESULTS is tracked only for page 1 with filter
            // values.
            String sort = "NO_SORT";
            if (filter != null) {
                if (filter.isFavoriteMode()){
                    AnalyticsTracker.getInstance().trackPageView("AD", "FAVORITES",
                            SortHolder.getInstance().getSort()!=null ? SortHolder.getInstance().getSort().getSortBy():sort);
                }
                else if (filter.getCategorySlug() != null){
                    AnalyticsTracker.getInstance().trackPageView("AD", filter.getCategorySlug(),
                            SortHolder.getInstance().getSort()!=null ? SortHolder.getInstance().getSort().getSortBy():sort);
                }else {
                    AnalyticsTracker.getInstance().trackPageView("AD", "HOME",
                            SortHolder.getInstance().getSort()!=null ? SortHolder.getInstance().getSort().getSortBy():sort);
                }
                
                if (filter.getFilterValues() != null && filter.getFilterValues().size() > 0 && page == 1){
                    AnalyticsTracker.getInstance().trackScreen("SEARCH_RESULTS");
                }
            }else {
                AnalyticsTracker.getInstance().trackPageView("AD", "HOME",
                        SortHolder.getInstance().getSort()!=null ? SortHolder.getInstance().getSort().getSortBy():sort);
            }              


        }else {
            // The dialog is shown only when a fragment manager exists, the activity is not
            // finishing and the host is not blocking dialogs.
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(v -> {
                dialog.dismiss();
                launchGetAdsService(page);
            });

            if (getFragmentManager() != null && !getActivity().isFinishing() && callback != null && !callback.isDialogBlocked())
                dialog.show(getFragmentManager(),"INTERNET_NO_CONNECTION");
        }
    }


    /**
     * Ends the swipe indicator and clears isSwipeRefresh, re-enabling the end-of-list progress.
     */
    private void hideProgress() {
        mSwipeLayout.setRefreshing(false);
        isSwipeRefresh = false;
    }

    private void showFullProgress() {
        layoutProgressGif.setVisibility(View.VISIBLE);
    }

    private void hideFullProgress() {
        layoutProgressGif.setVisibility(View.GONE);
    }

    @Override
    public void onCallObtained(final String iCallSlug, final ServiceResponse iResponse) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                hideProgress();
                hideFullProgress();

                if (iResponse.isSuccess() && uniqueIds.contains(iResponse.getRequestId())) {
                    switch (iCallSlug) {
                        case "SERVICE_GET_ADS":

                            // The cache page already holds the requested page, because callers set
                            // or advance it before launching; page 1 therefore replaces the list.
                            if (AdListCache.getInstance().getPage() == 1) {
                                clearAdapter();
                            }

                            AdListResult result = (AdListResult) iResponse;
                            isRequestInProgress = false;

                            callBIUrl(result);

                            // For page 1 of a text search, or with more than one filter value, up
                            // to the first five ads are uploaded; example: 3 results give the
                            // sublist 0 to 3.
                            if (filter != null && AdListCache.getInstance().getPage() == 1 && ((filter.getSearch() != null && !filter.getSearch().isEmpty()) || filter.getFilterValues().size() > 1))
                                BackgroundTaskLauncher.launchAdsUpload(result.getAds().subList(0, Math.min(result.getAds().size(), 5)));

                            prepareLists();

                            List<Ad> adsSection = result.getAds();
                            // A sort reported by the server replaces the shared sort and the
                            // host's options; favorites without one take natural order, and the
                            // stored favorite ids are replaced with the returned ids.
                            if(result.getActiveSort() != null){

                                SortHolder.getInstance().setSort(result.getActiveSort());
                                callback.setSortOptions(result.getSortFields());

                            } else if (filter != null && filter.isFavoriteMode()) {

                                Collections.sort(adsSection);

                                ArrayList<Long> favoritesIds = new ArrayList<>();
                                for (Ad a : result.getAds()) {
                                    favoritesIds.add(a.getId());
                                }
                                AppPreferences.getInstance().setAdFavorites(favoritesIds);
                            }

                            // Featured ads are registered as an adapter group at the current item
                            // count and are also appended after the regular ads below.
                            if(!result.getFeaturedAds().isEmpty()){
                                mAdapter.putGroup(mAdapter.getItemCount(), result.getFeaturedAds());
                            }

                            ads.addAll(adsSection);

                            // Total pages and page from the response drive the paging check in
                            // onScrolled.
                            AdListCache.getInstance().setTotal(result.getTotalPages());
                            AdListCache.getInstance().setPage(result.getPage());

                            if(result.getFilterFields() != null && filter != null){
                                filter.setFieldset("CO");
                                filter.setFilterFields(result.getFilterFields());
                            }

                            if(result.getSortFields() != null) {
                                sortOptions.clear();
                                sortOptions.addAll(result.getSortFields());
                                // The host's sort menu is refreshed only while the fragment is
                                // resumed.
                                if (isResumed() && getActivity() != null) callback.updateSortMenu(true, false);
                            }

                            if (result.getFeaturedAds().size() > 0) {
                                mAdapter.setSimilarAdsPosition(ads.size());
                                ads.addAll(result.getFeaturedAds());
                            } else {
                                mAdapter.setSimilarAdsPosition(-1);
                            }

                            // fillGaps runs before refreshData so the reordering lands in the
                            // batch the adapter receives.
                            if (getFragmentManager() != null && callback != null && getActivity() != null) {
                                fillGaps();
                                refreshData();
                            }
                            // Replays the tap queued by the RequestGate now that loading has
                            // ended.
                            if(pendingLaunchAd!=null){
                                mAdapter.onAdAction(pendingLaunchAd, pendingLaunchPhotoPos, pendingLaunchfromCardboard);
                                pendingLaunchAd = null;
                            }

                            break;
                    }
                } else if (!iResponse.isSuccess()) {
                    isRequestInProgress = false;
                    DialogUtils.showErrorDialog(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            });
        }
    }

    /**
     * Requests the BI URL through Glide as a 1x1 image into a throwaway ImageView, bypassing
     * memory and disk cache, so every result with a non-empty URL triggers a fresh low-priority
     * load.
     */
    private void callBIUrl(AdListResult result){
        if((result.getBiurl() != null) && (getActivity() != null) && !result.getBiurl().isEmpty() && !getActivity().isFinishing()) {
            RequestOptions options = new RequestOptions()
                    .override(1, 1)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW);

            Glide.with(getActivity())
                    .asDrawable()
                    .load(result.getBiurl())
                    .apply(options)
                    .into(new ImageView(getActivity()));
        }
    }

    /**
     * Adapter position of a batch item is i plus the adapter's current item count. Banners are
     * moved later when that position's parity, or residue modulo 3 on 720dp screens, disagrees
     * with fullSpanCount as the conditions below test. Example: 10 items shown, fullSpanCount 0,
     * banner at i=3 gives position 13, odd against even, so it swaps with i=4 and lands on 14; i
     * is advanced past it so it is not checked twice.
     */
    private void fillGaps() {
        int screenLayout = getResources().getConfiguration().smallestScreenWidthDp;

        if (screenLayout < 720) {

            if (mAdapter.isCompactMode()) {

                for (int i = 0; i < ads.size(); i++) {
                    final Ad ad = ads.get(i);

                    if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX) {

                        if (((i + mAdapter.getItemCount()) % 2 != 0 && fullSpanCount % 2 == 0) ||
                                ((i + mAdapter.getItemCount()) % 2 == 0 && fullSpanCount % 2 != 0)) {

                            // A swap never reaches past the end of the batch or onto the first
                            // featured ad.
                            if (i + 1 < ads.size() && i + 1 != mAdapter.getSimilarAdsPosition()){
                                Collections.swap(ads, i, i + 1);
                                i++;
                            }
                        }

                        fullSpanCount ++;
                    }
                }

            } else {

                for (int i = 0; i < ads.size(); i++) {

                    final Ad ad = ads.get(i);

                    // In the non-compact layout, platinum featured ads and platinum plus items
                    // also count toward fullSpanCount, but only banners are moved.
                    if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX || (ad.getType() == Ad.TYPE_AD && ad.isFeaturedPlatinium())
                            || ad.getType() == Ad.TYPE_PLAT_PLUS) {

                        // An item whose position equals fullSpanCount has only full-width items
                        // before it and is left in place.
                        if (i + mAdapter.getItemCount() != fullSpanCount) {
                            if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX) {

                                if (((i + mAdapter.getItemCount()) % 2 != 0 && fullSpanCount % 2 == 0) ||
                                        ((i + mAdapter.getItemCount()) % 2 == 0 && fullSpanCount % 2 != 0)) {

                                    if (i + 1 < ads.size() && i + 1 != mAdapter.getSimilarAdsPosition()){
                                        Collections.swap(ads, i, i + 1);
                                        i++;
                                    }
                                }

                            }
                        }

                        fullSpanCount ++;
                    }
                }
            }

        } else {

            if (mAdapter.isCompactMode()) {

                for (int i = 0; i < ads.size(); i++) {

                    final Ad ad = ads.get(i);

                    if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX) {

                        if (((i + mAdapter.getItemCount()) % 3 != 0 && fullSpanCount % 3 == 0) ||
                                ((i + mAdapter.getItemCount()) % 3 == 0 && fullSpanCount % 3 != 0)) {

                            // Three columns need two following items before any swap. Example: 0
                            // items shown, fullSpanCount 0, banner at i=5 gives residue 2, so it
                            // swaps with i+2 and lands on 7; residue 1 swaps with i+1.
                            if (i + 2 < ads.size()) {
                                if (i + 1 != mAdapter.getSimilarAdsPosition() && i + 2 != mAdapter.getSimilarAdsPosition()) {
                                    if ((i + mAdapter.getItemCount()) % 3 > 1) {
                                        Collections.swap(ads, i, i + 2);
                                        i += 2;
                                    } else {
                                        Collections.swap(ads, i, i + 1);
                                        i++;
                                    }
                                }
                            }
                        }

                        fullSpanCount ++;
                    }
                }
            } else {

                for (int i = 0; i < ads.size(); i++) {

                    final Ad ad = ads.get(i);

                    if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX || (ad.getType() == Ad.TYPE_AD && ad.isFeaturedPlatinium())
                            || ad.getType() == Ad.TYPE_PLAT_PLUS) {

                        if (i + mAdapter.getItemCount() != fullSpanCount) {
                            if (ad.getType() == Ad.TYPE_BANNER || ad.getType() == Ad.TYPE_BANNER_MELSADEX) {

                                if (((i + mAdapter.getItemCount()) % 3 != 0 && fullSpanCount % 3 == 0) ||
                                        ((i + mAdapter.getItemCount()) % 3 == 0 && fullSpanCount % 3 != 0)) {

                                    if (i + 2 < ads.size()) {
                                        if (i + 1 != mAdapter.getSimilarAdsPosition() && i + 2 != mAdapter.getSimilarAdsPosition()) {
                                            if ((i + mAdapter.getItemCount()) % 3 > 1) {
                                                Collections.swap(ads, i, i + 2);
                                                i += 2;
                                            } else {
                                                Collections.swap(ads, i, i + 1);
                                                i++;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        fullSpanCount ++;
                    }
                }
            }
        }
    }

    /**
     * The first call allocates ads as a deep copy of the cached ads and every call then empties
     * it, so callers always start from an empty batch and empty banner lists.
     */
    private void prepareLists() {
        if(ads==null) {
            Cloner parser = new Cloner();
            ads = parser.deepClone(AdListCache.getInstance().getAds());
        }
        ads.clear();
        bannerList.clear();
        bannerPosList.clear();
    }

    @Override
    public boolean isRequestInProgress(Ad ad, int iAdPhotoPosition, boolean iFromCardboard) {
        if (isRequestInProgress) {
            showFullProgress();
            this.pendingLaunchAd = ad;
            this.pendingLaunchPhotoPos = iAdPhotoPosition;
            this.pendingLaunchfromCardboard = iFromCardboard;
        }
        return isRequestInProgress;
    }

    @Override
    public void onError(final ServiceError iError) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            isRequestInProgress = false;
            hideProgress();
            hideFullProgress();
            if (iError != null && !StringUtils.isEmpty(iError.getMessage())) {
                DialogUtils.showErrorDialog(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), iError.getMessage());
            } else {
                DialogUtils.showErrorDialog(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        });
    }

    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface ListAdsCallback {
        void setSortOptions(List<Sort> sorts);
        void openWhatsapp(String number, Ad ad, boolean isAd, String publisher);
        void updateSortMenu(boolean setListener, boolean fromSort);
        void showCurrentDistance(String distance);
        void openCall(String number, Ad ad, boolean isAd, String publisher);
        void openSafeShopping(String adId);
        void openSafeShoppingWhatsapp(String number, Ad ad, boolean ishWhatsapp, String publisher);
        void setMapVisible(boolean hasMap);
        void setEmptyStateVisible(boolean show);
        void setLoading(boolean loading);
        void onFavoritesLoaded();
        void onListModeChanged();
        void openChat(Ad ad, boolean isAd, String publisher);
        boolean isDialogBlocked();
        int getCurrentMode();
    }

    /**
     * Switching filters drops every recorded request id so late responses are ignored, then resets
     * paging, sort options and shared sort before loading page 1.
     */
    public void setNewFilter(Filter filter){
        uniqueIds.clear();
        this.filter = filter;
        isRequestInProgress = true;
        isSwipeRefresh = false;
        clearAdapter();
        FilterHolder.getInstance().setFilter(filter);
        AdListCache.getInstance().setPage(1);
        AdListCache.getInstance().setTotal(Integer.MAX_VALUE);
        sortOptions.clear();
        SortHolder.getInstance().clear();
        showFullProgress();
        tvEmptyList.setVisibility(View.GONE);
        callback.setEmptyStateVisible(false);

        // A sort carried by the filter is applied through notifySortingChanged with false, because
        // the launch below sends the request.
        if(Optional.ofNullable(filter).map(Filter::getSorting).isPresent()) {
            SortHolder.getInstance().setSort(filter.getSorting());
            notifySortingChanged(false);
        }

        if (filter != null && filter.isFavoriteMode()){
            if (callback != null)
                callback.onFavoritesLoaded();
            tvEmptyList.setText(ResourceUtils.getString(R.string.TR_NO_HAY_FAVORITOS));
        } else if (mAdapter.getItemCount() == 0){
            tvEmptyList.setText("");
        }

        launchGetAdsService(AdListCache.getInstance().getPage());

        // Non-favorite lists notify the host that the list mode changed.
        if (filter == null || !filter.isFavoriteMode()){
            if (callback != null)
                callback.onListModeChanged();
        }

    }

    public boolean isFavoriteMode(){
        return filter != null && filter.isFavoriteMode();
    }

    public boolean isCategoryMode() {
        return isCategoryMode;
    }

    public void setCategoryMode(boolean isCategoryMode) {
        this.isCategoryMode = isCategoryMode;
    }

    /**
     * Only the top padding changes; the other three are kept.
     */
    public void setRecyclerPaddingTop(int value){
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), value, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
    }

    public void stopRecyclerScroll(){
        if(mRecyclerView != null) {
            mRecyclerView.stopScroll();
        }
    }

    @Override
    public void onWhatsappClicked(String number, Ad ad, boolean isAd, String publisher) {
        // Ads with safe shopping open the safe-shopping WhatsApp flow instead of plain WhatsApp.
        if (ad.hasSafeShopping())
            callback.openSafeShoppingWhatsapp(number, ad, isAd, publisher);
        else
            callback.openWhatsapp(number, ad, isAd, publisher);
    }

    @Override
    public void onCallClicked(String number, Ad ad, boolean isAd, String publisher) {
        callback.openCall(number, ad, isAd, publisher);
    }

    @Override
    public void onSafeShoppingClicked(String number) {
        callback.openSafeShopping(number);
    }

    @Override
    public void onChatClicked(String number, Ad ad, boolean isAd, String publisher) {
        // The number is not forwarded; chat opens only for a non-null ad.
        if(ad != null)
            callback.openChat(ad, isAd, publisher);
    }

    @Override
    public void permissionGranted() {
        if (GenericUtils.checkLocationEnabled(getActivity())) {
            isRequestInProgress = true;
            clearAdapter();
            callback.setLoading(true);
            withLoadingContext(LocationUtils.getMyLocation().thenAccept(this::onNewLocationObtained));
        }
    }

    /**
     * Shows the full-screen progress and hides it when the future completes, whether with a result
     * or an error.
     */
    private void withLoadingContext(CompletableFuture<?> future) {
        showFullProgress();
        future.whenComplete((result, error) -> {
            hideFullProgress();
        });
    }

    /**
     * fullSpanCount resets at once, while clearAll is posted to the UI thread and runs immediately
     * when already on it; detached, nothing is cleared.
     */
    public void clearAdapter(){
        if (getActivity() != null) {
            fullSpanCount = 0;
            getActivity().runOnUiThread(() -> {
                if (mAdapter.getItemCount() > 0)
                    mAdapter.clearAll();
            });
        }
    }


    /**
     * Favorites only: keeps ads whose description or title contains the query, ignoring case,
     * filtering from allAds each time. An empty query keeps every ad; example: "Casa" matches the
     * title "casa grande".
     */
    public void searchText(String query){

        if (filter != null && filter.isFavoriteMode()) {

            ArrayList<Ad> adsToRemove = new ArrayList<>();
            ArrayList<Ad> searchResults = new ArrayList<>(allAds);

            for (Ad ad : allAds) {
                boolean containsContent = false;

                if (ad.getDescription() != null &&
                        ad.getDescription().toLowerCase().contains(query.toLowerCase())) {
                    containsContent = true;
                }

                if (!containsContent && ad.getTitle() != null &&
                        ad.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    containsContent = true;
                }

                if (!containsContent)
                    adsToRemove.add(ad);
            }

            searchResults.removeAll(adsToRemove);

            clearAdapter();
            mAdapter.addAds(searchResults, false);
        }
    }

    /**
     * Smoothly scrolls back to the first adapter position.
     */
    public void scrollToTop(){
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Checked sets an ascending f_dist sort and starts the location flow; unchecked drops user
     * coordinates and the sort, then reloads from page 1.
     */
    public void sortByDistance(boolean isChecked) {
        if (isChecked){
            SortHolder.getInstance().setSort(new Sort(ResourceUtils.getString(R.string.TR_DISTANCIA), "f_dist", "asc"));
            getUserCoordinates();
        }else{
            if(FilterHolder.getInstance().getFilter()!=null) FilterHolder.getInstance().getFilter().removeUserCoordinates();
            isRequestInProgress = true;
            showFullProgress();
            clearAdapter();
            SortHolder.getInstance().clear();
            AdListCache.getInstance().setPage(1);
            AdListCache.getInstance().setTotal(Integer.MAX_VALUE);
            launchGetAdsService(AdListCache.getInstance().getPage());
        }
    }
}
