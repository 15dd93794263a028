/*
 * Feeds a RecyclerView grid of classified ads mixed with banner slots, info cards, horizontal
 * groups of featured ads and an optional "similar results" header row. Callers fill it through
 * addAds, putGroup or addGroups and setSimilarAdsPosition. getItemViewType picks one of the
 * numbered view types from each ad's flags, and onCreateViewHolder and onBindViewHolder inflate
 * and fill the matching holder. Every adapter position after similarAdsPosition is one past its
 * index in ads, and binding, distance text and change notices all apply that shift. Taps go
 * through onAdAction, which asks the RequestGate, copies the list into a shared cache and launches
 * the detail screen, while video players and banner views made during binding are kept in maps so
 * clearAll can free them.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.AdListCache;
import com.renvarix.encuentra24.ads.AdSearchCache;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.utils.CirclePagerIndicatorDecoration;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import java9.util.stream.StreamSupport;

import tv.melsadex.sdk.android.InReadAdView;

/**
 * Also serves as the click listener of every nested group adapter it creates, so a tap inside a
 * horizontal group reaches onAdAction here just like a tap on a top-level row.
 */
public class ListAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PlatinumAdAdapter.PlatinumAdClickListener {

    /**
     * Asked before each open. Returning true means a request for that ad is already running, and
     * onAdAction then does nothing at all.
     */
    public interface RequestGate {
        boolean isRequestInProgress(Ad ad, int position, boolean openWithLogin);
    }

    private final Activity activity;
    /**
     * Flat backing list in insertion order. It holds real ads plus placeholder entries for
     * banners, Melsadex slots and info cards, which are told apart by getType.
     */
    private final List<Ad> ads;
    /**
     * Horizontal groups keyed by an index into ads. An entry here turns the row at that index into
     * view type 6, whatever ad is stored at the same index.
     */
    private final SparseArray<List<Ad>> groupedAds;
    /**
     * Set to true in the constructor and never changed. It is passed to every platinum holder's
     * bind and to each nested group adapter.
     */
    private final boolean headerEnabled;
    private final AdActionListener options;
    private final RequestGate requestGate;
    /**
     * Top-level video rows are keyed by their ads index as a string. Players inside groups use
     * "prefix_key" strings from PlayerCache, and releaseVideos frees both kinds.
     */
    private final HashMap<String, SimpleExoPlayer> videoPlayers = new HashMap<>();
    /**
     * Banner views keyed by ads index so releaseAdViews can destroy them. A later bind at the same
     * index overwrites the earlier entry.
     */
    private final WeakHashMap<Integer, PublisherAdView> nativeAdViews;
    private final WeakHashMap<Integer, InReadAdView> melsadexAdViews;
    /**
     * A value of 1 routes the list copied in onAdAction into AdSearchCache, and any other value
     * uses AdListCache.
     */
    private int marketType;
    private String searchQuery;
    /**
     * Pending image to preselect: scrollPosition is an ads index and scrollOffset an image index.
     * Index 0 also counts as no target, because bind checks scrollPosition != 0.
     */
    private int scrollPosition;
    private int scrollOffset;
    /**
     * When true, featured ads get the simple view types. Changing it sends no notify, so rows
     * switch only when they are next bound.
     */
    private boolean compactMode;
    /**
     * Highest ads index that has played the entry animation, and rows at or below it are shown
     * without it. The start value of -1 lets index 0 animate.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Adapter position of the similar-results header, or -1 when there is none. E.g. with value 3,
     * positions 0 to 2 map to ads 0 to 2, position 3 is the header, and position 4 maps to ads 3.
     */
    private int similarAdsPosition = -1;
    private int featuredCount = 0;

    public ListAdsAdapter(final Activity activity, final int marketType, AdActionListener options, RequestGate requestGate) {
        this.activity = activity;
        this.ads = new ArrayList<>();
        this.nativeAdViews = new WeakHashMap<>();
        this.melsadexAdViews = new WeakHashMap<>();
        this.groupedAds = new SparseArray<>();
        this.marketType = marketType;
        this.options = options;
        this.requestGate = requestGate;
        this.headerEnabled = true;
    }

    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    public void setMarketType(int marketType) {
        this.marketType = marketType;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    /**
     * Consumed by the first platinum or platinum-plus bind whose ads index equals scrollPosition,
     * which then clears it.
     */
    public void setScrollTarget(int scrollPosition, int scrollOffset) {
        this.scrollPosition = scrollPosition;
        this.scrollOffset = scrollOffset;
    }

    private void resetScrollTarget() {
        this.scrollPosition = 0;
        this.scrollOffset = 0;
    }

    /**
     * Skips any ad already in the list by equals, so duplicates in the input or among listed ads
     * are dropped. When appending, only the newly added range is announced. E.g. 10 listed plus 5
     * given, 2 of them duplicates, notifies an insert of 3 at index 10.
     */
    public void addAds(List<Ad> ads, boolean append) {
        int lastItemCount = this.ads.size();
        for (Ad ad : ads) {
            if (!this.ads.contains(ad)) {
                this.ads.add(ad);
                if (ad.hasFieldsets() && ad.isFeaturedPlatinium()) {
                    this.featuredCount++;
                }
            }
        }
        if (append) {
            this.notifyItemRangeInserted(lastItemCount, this.ads.size() - lastItemCount);
        } else {
            // A full redraw would replay the entry animation on every row, so lastAnimatedPosition
            // is moved to the last index and only rows added later animate.
            this.lastAnimatedPosition = this.ads.size() - 1;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, so changes a caller makes to it bypass the notify calls.
     */
    public List<Ad> getAds() {
        return ads;
    }

    /**
     * Stores or replaces the group at an ads index. No notify is sent, so the row changes only
     * when it is next bound.
     */
    public void putGroup(int groupPosition, List<Ad> groupAds) {
        groupedAds.put(groupPosition, groupAds);
        featuredCount++;
    }

    public SparseArray<List<Ad>> getGroupedAds() {
        return groupedAds;
    }

    /**
     * Copies every entry of groups under the same key, replacing any group already stored with
     * that key. Like putGroup, it sends no change notice.
     */
    public void addGroups(SparseArray<List<Ad>> groups) {
        for (int i = 0; i < groups.size(); i++) {
            int key = groups.keyAt(i);
            groupedAds.put(key, groups.get(key));
            featuredCount++;
        }
    }

    /**
     * Returns the adapter to its empty state. Banner views and players are freed before the redraw
     * so no released view or player stays in the maps.
     */
    public void clearAll() {
        featuredCount = 0;
        lastAnimatedPosition = -1;
        ads.clear();
        groupedAds.clear();

        releaseAdViews();
        releaseVideos();
        resetScrollTarget();

        this.notifyDataSetChanged();
    }

    /**
     * Destroys each tracked banner view and releases each Melsadex view, then empties both maps.
     */
    public void releaseAdViews() {
        for (PublisherAdView adView : nativeAdViews.values()) {
            adView.destroy();
        }
        nativeAdViews.clear();
        for (InReadAdView adView : melsadexAdViews.values()) {
            adView.release();
        }
        melsadexAdViews.clear();
    }

    /**
     * Covers both the top-level players and those created through PlayerCache, since both live in
     * videoPlayers.
     */
    public void releaseVideos() {
        StreamSupport.stream(videoPlayers.values()).forEach(SimpleExoPlayer::release);
        videoPlayers.clear();
    }

    /**
     * Searches the flat list first and stops at the first match, turning its index into an adapter
     * position by adding one past the header. E.g. with the header at 3, ads index 5 is notified
     * as position 6. Groups are searched only when no top-level ad matched.
     */
    public void notifyAdChanged(long adId) {
        boolean updated = false;
        for (int position = 0; position < ads.size(); position++) {
            Ad ad = ads.get(position);
            if (ad != null && adId == ad.getId()) {
                notifyItemChanged(position < similarAdsPosition || similarAdsPosition == -1 ? position : position + 1);
                updated = true;
                break;
            }
        }
        if (!updated) {
            for (int i = 0; i < groupedAds.size(); i++) {
                int key = groupedAds.keyAt(i);
                List<Ad> groupAds = groupedAds.get(key);
                for (int j = 0; j < groupAds.size(); j++) {
                    Ad ad = groupAds.get(j);
                    if (ad != null && adId == ad.getId()) {
                        // The group key is a list index, shifted past the header like the ads
                        // above. The inner loop does not stop at the first match, so a group
                        // holding the ad several times is notified once per match.
                        notifyItemChanged(key < similarAdsPosition || similarAdsPosition == -1 ? key : key + 1);
                    }
                }
            }
        }
    }

    public int getSimilarAdsPosition() {
        return similarAdsPosition;
    }

    /**
     * Changes how every position maps to ads and also the item count, but sends no notify of its
     * own.
     */
    public void setSimilarAdsPosition(int similarAdsPosition) {
        this.similarAdsPosition = similarAdsPosition;
    }

    /**
     * Takes an adapter position, maps it back to an ads index and reads the "dist" fieldset. A
     * missing or empty value, or the literal text "null", gives null. Otherwise the number is
     * rounded up and formatted with Locale.ROOT, so the digits ignore the device locale, then
     * placed in the translated template. E.g. "2.3" becomes "< 3". A non-numeric value makes
     * Double.valueOf throw.
     */
    public String getDistanceText(final int position) {
        if (ads.size() > 0) {
            Ad ad = ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1);
            return ad != null && ad.hasFieldsets() && ad.getFieldsetString("dist") != null && !ad.getFieldsetString("dist").equals("null") && !ad.getFieldsetString("dist").isEmpty() ? String.format(ResourceUtils.getString(R.string.TR_X_KM_DE_TI), String.format(Locale.ROOT, "< %.0f", Math.ceil(Double.valueOf(ad.getFieldsetString("dist")))) ) : null;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // The header row is counted only when there is at least one ad, so an empty list shows
        // nothing even when a header position is set.
        if (similarAdsPosition != -1 && ads.size() != 0) {
            return ads.size() + 1;
        }
        return ads.size();
    }

    /**
     * Returns -2 for an empty list. Otherwise the order of checks sets priority: the header, then
     * the banner, Melsadex and info-card placeholders, then a group at that index (6), then
     * platinum plus (12), the platinum types (7, 8, 0, 1) and the simple types (9, 10, 2, 3).
     * Compact mode skips both platinum branches, so a featured ad falls through to a simple type.
     * An ad without fieldsets, or with neither images nor description, gets 5.
     */
    @Override
    public int getItemViewType(int position) {
        if (ads.size() > 0) {
            // Banner, Melsadex and info-card types are decided from the raw position before any
            // header shift. The featured checks below use the shifted index.
            if (similarAdsPosition == position && similarAdsPosition != -1) {
                return 4;
            } else if (similarAdsPosition != -1 && position < similarAdsPosition && ads.get(position).getType() == Ad.TYPE_BANNER) {
                return 5;
            } else if (similarAdsPosition != -1 && position < similarAdsPosition && ads.get(position).getType() == Ad.TYPE_BANNER_MELSADEX) {
                return 13;
            } else if (similarAdsPosition != -1 && position < similarAdsPosition && ads.get(position).getType() == Ad.TYPE_INFO_CARD) {
                return 11;
            } else if (similarAdsPosition == -1 && ads.get(position).getType() == Ad.TYPE_BANNER) {
                return 5;
            } else if (similarAdsPosition == -1 && ads.get(position).getType() == Ad.TYPE_BANNER_MELSADEX) {
                return 13;
            } else if (similarAdsPosition == -1 && ads.get(position).getType() == Ad.TYPE_INFO_CARD) {
                return 11;
            } else {
                if (groupedAds.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1) != null) {
                    return 6; // PLATINUM +
                }
                if (!compactMode && ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasFieldsets() && ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isFeaturedPlatPlus()) {
                    return 12; // PLATINUM PLUS
                }
                if (!compactMode && ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasFieldsets() && ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isFeaturedPlatinium()) {
                    if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isJobsOffer()) {
                        return 7; // JOB OFFER
                    } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isJobsISearch()) {
                        return 8; // JOB CV
                    } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasImages()) {
                        return 0; // PLATINUM
                    } else {
                        return 1; // PLATINUM NO PHOTO
                    }
                } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasFieldsets()) {
                    if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isJobsOffer()) {
                        return 9; // JOB OFFER SIMPLE
                    } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).isJobsISearch()) {
                        return 10; // JOB CV SIMPLE
                    } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasImages()) {
                        return 2; // SIMPLE
                    } else if (ads.get(position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1).hasDescription()) {
                        return 3; // SIMPLE NO PHOTO
                    } else {
                        return 5; // BANNER
                    }
                } else {
                    return 5; // BANNER
                }
            }
        } else {
            // getItemCount is 0 when ads is empty, so this value is not asked for during layout.
            return -2;
        }
    }

    /**
     * Maps each view type to its layout and holder class. Unknown types, including -2, get the
     * banner holder, the same as type 5.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 6) {
            return new PlatPlusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plat_plus_ad_list, parent, false));
        } else if (viewType == 12) {
            return new AdPlatinumPlusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum_plus, parent, false));
        } else if (viewType == 0) {
            return new AdPlatinumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum, parent, false));
        } else if (viewType == 1) {
            return new AdListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum_no_photo, parent, false));
        } else if (viewType == 7) { // job offer
            return new AdCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum_job_offer, parent, false));
        } else if (viewType == 8) { // job cv
            return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum_job_cv, parent, false));
        } else if (viewType == 2) {
            return new AdSmallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_small, parent, false));
        } else if (viewType == 3) {
            return new AdSmallNoPhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_small_no_photo, parent, false));
        } else if (viewType == 9) { // job offer
            return new AdSmallJobOfferViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_small_job_offer, parent, false));
        } else if (viewType == 10) { // job cv
            return new AdSmallJobCvViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_small_job_cv, parent, false));
        } else if (viewType == 4) {
            return new SimilarAdsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_ads, parent, false));
        } else if (viewType == 5) {
            return new DfpBannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_banner_dfp, parent, false));
        } else if (viewType == 13) {
            return new MelsadexBannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_banner_melsadex, parent, false));
        } else if (viewType == 11) {
            return new InfoCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_infocard, parent, false));
        } else {
            return new DfpBannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_banner_dfp, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The ads index with the header shift removed. Click lambdas capture it, so a click uses
        // the index from the row's last bind.
        final int finalPosition = position < similarAdsPosition || similarAdsPosition == -1 ? position : position - 1;
        // The header row has no ad of its own, so it skips the tracking step that reads ads.
        boolean headerInline = holder instanceof SimilarAdsViewHolder;
        if (!headerInline) {
            // BI
            Ad ad = this.ads.get(finalPosition);
            // Fires the ad's tracking URL once. Glide loads it at 1x1, with no memory or disk
            // caching, into a throwaway ImageView, and setBiSent marks the ad so later binds skip
            // it. The finishing check keeps a closing activity from starting a Glide request.
            if (ad != null && ad.getBiurl() != null && !ad.getBiurl().isEmpty() && !ad.isBiSent() && !activity.isFinishing()) {
                this.ads.get(finalPosition).setBiSent(true);
                RequestOptions requestOptions = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
                Glide.with(activity).asDrawable().load(ad.getBiurl()).apply(requestOptions).into(new ImageView(activity));
            }
        }
        if (holder instanceof PlatPlusViewHolder) {
            // Full span stretches the row across all columns of the grid. The cast requires the
            // list to use a StaggeredGridLayoutManager, and the same holds for each branch below
            // that sets full span.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            PlatPlusViewHolder platPlusViewHolder = (PlatPlusViewHolder) holder;
            // A new nested adapter is built on every bind. Its PlayerCache is prefixed with this
            // row's ads index, so its players land in videoPlayers under keys like "4_key" and are
            // released with the rest.
            PlatinumAdAdapter platPlusAdapter = new PlatinumAdAdapter(activity, finalPosition, options, headerEnabled, this, searchQuery, new PlayerCache(String.valueOf(finalPosition)));
            platPlusViewHolder.recyclerView.setAdapter(platPlusAdapter);
            platPlusViewHolder.recyclerView.setNestedScrollingEnabled(false);
            platPlusAdapter.addAds(groupedAds.get(finalPosition));
            // The auto-scroll hint runs only the first time a group row appears, because animateIn
            // raises lastAnimatedPosition at the end of this bind.
            if (finalPosition > lastAnimatedPosition) {
                scheduleAutoScroll(platPlusViewHolder.itemView, platPlusViewHolder.recyclerView);
            }
        } else if (holder instanceof AdPlatinumPlusViewHolder) {
            final AdPlatinumPlusViewHolder platinumPlusViewHolder = (AdPlatinumPlusViewHolder) holder;
            // Players are reused per ads index across binds. Each bind sets the media item again,
            // mutes it and starts playback before handing the player to the holder.
            if (ads.get(finalPosition).hasMainVideo()) {
                SimpleExoPlayer player = videoPlayers.get(String.valueOf(finalPosition));
                if (player == null) {
                    player = Encuentra24Application.getInstance().createVideoPlayer();
                    videoPlayers.put(String.valueOf(finalPosition), player);
                }
                player.setRepeatMode(2);
                player.setMediaItem(MediaItem.fromUri(ads.get(finalPosition).getMainVideo()));
                player.setVolume(0.0F);
                player.prepare();
                player.play();
                platinumPlusViewHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery, player);
            } else {
                platinumPlusViewHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery);
            }
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            // A tap on the card opens the detail at the image shown now. The cardboard button does
            // the same but passes openWithLogin as true through onAdAction to the gate and the
            // launcher.
            platinumPlusViewHolder.itemView.setOnClickListener((v) -> openPlatinumPlusAd(finalPosition, platinumPlusViewHolder, v));
            platinumPlusViewHolder.cardboardButton.setOnClickListener((v) -> openPlatinumPlusAdAndScroll(finalPosition, platinumPlusViewHolder, v));
            // Restores the remembered image for the targeted row once, then clears the target so
            // no other bind applies it again.
            if (scrollPosition != 0 && scrollPosition == finalPosition) {
                platinumPlusViewHolder.setCurrentImage(scrollOffset);
                resetScrollTarget();
            }
        } else if (holder instanceof AdPlatinumViewHolder) {
            final AdPlatinumViewHolder adPlatinumViewHolder = (AdPlatinumViewHolder) holder;
            if (ads.get(finalPosition).hasMainVideo()) {
                SimpleExoPlayer player = videoPlayers.get(String.valueOf(finalPosition));
                if (player == null) {
                    player = Encuentra24Application.getInstance().createVideoPlayer();
                    videoPlayers.put(String.valueOf(finalPosition), player);
                }
                player.setRepeatMode(2);
                player.setMediaItem(MediaItem.fromUri(ads.get(finalPosition).getMainVideo()));
                player.setVolume(0.0F);
                player.prepare();
                player.play();
                adPlatinumViewHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery, player);
            } else {
                adPlatinumViewHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery);
            }
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            adPlatinumViewHolder.itemView.setOnClickListener((v) -> openPlatinumAd(finalPosition, adPlatinumViewHolder, v));
            adPlatinumViewHolder.cardboardButton.setOnClickListener((v) -> openPlatinumAdAndScroll(finalPosition, adPlatinumViewHolder, v));
            // Same one-shot image restore as the platinum-plus branch, this time through
            // selectImage.
            if (scrollPosition != 0 && scrollPosition == finalPosition) {
                adPlatinumViewHolder.selectImage(scrollOffset);
                resetScrollTarget();
            }
        } else if (holder instanceof AdListViewHolder) {
            final AdListViewHolder adListViewHolder = (AdListViewHolder) holder;
            adListViewHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            adListViewHolder.itemView.setOnClickListener((v) -> onPlatinumNoPhotoClick(finalPosition, v));
        } else if (holder instanceof AdCardViewHolder) { // job offer
            final AdCardViewHolder jobOfferCardHolder = (AdCardViewHolder) holder;
            jobOfferCardHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            jobOfferCardHolder.itemView.setOnClickListener((v) -> onPlatinumJobOfferClick(finalPosition, v));
        } else if (holder instanceof AdViewHolder) { // job cv
            final AdViewHolder jobCvHolder = (AdViewHolder) holder;
            jobCvHolder.bind(ads.get(finalPosition), options, headerEnabled, searchQuery);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            jobCvHolder.itemView.setOnClickListener((v) -> onPlatinumJobCvClick(finalPosition, v));
        } else if (holder instanceof AdSmallViewHolder) {
            final AdSmallViewHolder adHolder = (AdSmallViewHolder) holder;
            adHolder.bind(ads.get(finalPosition), searchQuery);
            adHolder.itemView.setOnClickListener((v) -> onSmallAdClick(finalPosition, v));
        } else if (holder instanceof AdSmallNoPhotoViewHolder) {
            final AdSmallNoPhotoViewHolder adHolder = (AdSmallNoPhotoViewHolder) holder;
            adHolder.bind(ads.get(finalPosition), searchQuery);
            adHolder.itemView.setOnClickListener((v) -> onSmallNoPhotoClick(finalPosition, v));
        } else if (holder instanceof AdSmallJobOfferViewHolder) { // job offer
            final AdSmallJobOfferViewHolder adHolder = (AdSmallJobOfferViewHolder) holder;
            adHolder.bind(ads.get(finalPosition), searchQuery);
            adHolder.itemView.setOnClickListener((v) -> onSmallJobOfferClick(finalPosition, v));
        } else if (holder instanceof AdSmallJobCvViewHolder) { // job cv
            final AdSmallJobCvViewHolder adHolder = (AdSmallJobCvViewHolder) holder;
            adHolder.bind(ads.get(finalPosition), searchQuery);
            adHolder.itemView.setOnClickListener((v) -> onSmallJobCvClick(finalPosition, v));
        } else if (headerInline) {
            final SimilarAdsViewHolder similarAdsViewHolder = (SimilarAdsViewHolder) holder;
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            similarAdsViewHolder.titleView.setText(ResourceUtils.getString(R.string.TR_RESULTADOS_SIMILARES));
        } else if (holder instanceof DfpBannerViewHolder) {
            final DfpBannerViewHolder adViewHolder = (DfpBannerViewHolder) holder;
            Ad ad = ads.get(finalPosition);
            if (ad != null) {
                // The item view itself is the container. It is emptied now and filled only when
                // the banner loads, so a failed load leaves the row empty.
                final ViewGroup container = (ViewGroup) adViewHolder.itemView;
                container.removeAllViews();
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                // A new request is built for each bind, and the listed device ids are registered
                // as test devices on it.
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                        .addTestDevice("1C7F96311C6F4E839E14498E503AF0FB")
                        .addTestDevice("5571452957F2287C5B99333855E38CDD")
                        .addTestDevice("BD2DA740CE4F0C1DC05EE23350150A78")
                        .addTestDevice("E7BF5E68B600DE2AE3986DE273772F82")
                        .build();
                // A recycled holder may still carry the banner from an earlier bind, so that
                // banner is destroyed before a new one replaces it.
                if (adViewHolder.adView != null) {
                    adViewHolder.adView.destroy();
                }
                adViewHolder.adView = new PublisherAdView(holder.itemView.getContext());
                // The ad's content string serves as the ad unit id. Several sizes are accepted, so
                // a fill in any one of them can be shown.
                adViewHolder.adView.setAdUnitId(ad.getContent());
                adViewHolder.adView.setAdSizes(AdSize.BANNER, AdSize.SMART_BANNER,
                        AdSize.LARGE_BANNER, AdSize.FULL_BANNER,
                        AdSize.LEADERBOARD, AdSize.MEDIUM_RECTANGLE);
                adViewHolder.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        container.removeAllViews();
                        container.addView(adViewHolder.adView);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        container.removeAllViews();
                        String errorReason = "";
                        switch (i) {
                            case 0:
                                errorReason = "Internal error";
                                break;
                            case 1:
                                errorReason = "Invalid request";
                                break;
                            case 2:
                                errorReason = "Network Error";
                                break;
                            case 3:
                                errorReason = "No fill";
                                break;
                        }
                        Log.e("ListAdsAdapter", "Position: " + adViewHolder.getAdapterPosition() + " - " + errorReason);
                    }
                });
                adViewHolder.adView.loadAd(adRequest);
                // Tracked by ads index for releaseAdViews, and rebinding the same index overwrites
                // the entry.
                nativeAdViews.put(finalPosition, adViewHolder.adView);
            }
        } else if (holder instanceof MelsadexBannerViewHolder) {
            final MelsadexBannerViewHolder adViewHolder = (MelsadexBannerViewHolder) holder;
            Ad ad = ads.get(finalPosition);
            // Content holds the numeric placement id. Empty content leaves the row unbound, and a
            // non-numeric value makes parseInt throw.
            if (ad != null && !ad.getContent().isEmpty()) {
                // The view may still hold an earlier placement from a recycled bind, so it is
                // cleaned before the new id is set and loaded.
                adViewHolder.melsadexView.clean();
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                adViewHolder.melsadexView.setPid(Integer.parseInt(ad.getContent()));
                adViewHolder.melsadexView.load();
                melsadexAdViews.put(finalPosition, adViewHolder.melsadexView);
            }
        } else if (holder instanceof InfoCardViewHolder) {
            final InfoCardViewHolder infoCardViewHolder = (InfoCardViewHolder) holder;
            // The ad's content names the content box to fetch, and the WebView is filled later by
            // the async callback.
            loadInfoCard(ads.get(finalPosition).getContent(), infoCardViewHolder.webView);
        }

        // Runs for every holder, the header included. The header passes the index of the ad just
        // above it, which is -1 when the header is at position 0.
        animateIn(holder.itemView, finalPosition);
    }

    /**
     * The click handlers share one rule: the captured index is checked against the current list
     * size, so a row bound before the list shrank does not read past the end. The second argument
     * to onAdAction is the image index for gallery rows and 0 for the rest.
     */
    private void openPlatinumPlusAd(int position, AdPlatinumPlusViewHolder vh, View v) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), vh.currentImagePosition, false);
        }
    }

    private void openPlatinumPlusAdAndScroll(int position, AdPlatinumPlusViewHolder vh, View v) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), vh.currentImagePosition, true);
        }
    }

    private void openPlatinumAd(int position, AdPlatinumViewHolder vh, View v) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), vh.currentPosition, false);
        }
    }

    private void openPlatinumAdAndScroll(int position, AdPlatinumViewHolder vh, View v) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), vh.currentPosition, true);
        }
    }

    /**
     * Rows without a gallery always open at image 0 and never pass openWithLogin.
     */
    private void onPlatinumNoPhotoClick(int position, View v) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onPlatinumJobOfferClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onPlatinumJobCvClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onSmallAdClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onSmallNoPhotoClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onSmallJobOfferClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    private void onSmallJobCvClick(int position, View view) {
        if (position < ads.size()) {
            onAdAction(ads.get(position), 0, false);
        }
    }

    @Override
    public void onAdAction(Ad ad, int position, boolean openWithLogin) {
        if (!requestGate.isRequestInProgress(ad, position, openWithLogin)) {
            if (marketType == 1) {
                AdSearchCache.getInstance().clear();
            } else {
                AdListCache.getInstance().clear();
            }
            int groupsItemCount = 0;
            for (int i = 0; i < ads.size(); i++) {
                Ad adItem = ads.get(i);
                // A group is stored only when the item at its index is not a plain ad. A plain ad
                // at a group index is added, and its group is skipped.
                if (adItem.getType() == Ad.TYPE_AD) {
                    if (marketType == 1) {
                        AdSearchCache.getInstance().addAd(adItem);
                    } else {
                        AdListCache.getInstance().addAd(adItem);
                    }
                } else if (groupedAds.get(i) != null) {
                    if (marketType == 1) {
                        AdSearchCache.getInstance().putAdsBySection(AdSearchCache.getInstance().getAdCount() + groupsItemCount, groupedAds.get(i));
                    } else {
                        AdListCache.getInstance().putAdsBySection(AdListCache.getInstance().getAdCount() + groupsItemCount, groupedAds.get(i));
                    }
                    groupsItemCount += groupedAds.get(i).size();
                }
            }
            // The position passed on is the image index given to this method, not the list index.
            LaunchUtils.launchAdsListDetailActivity(activity, ad, marketType, position, openWithLogin, false);
        }
    }

    /**
     * Fetches the named content box through the cached call service and, on success, loads its
     * HTML into the given WebView on the UI thread. Failures and responses that are not content
     * boxes leave the WebView as it was.
     */
    public void loadInfoCard(String contentBoxName, final WebView webView) {
        CachedCallService call = new CachedCallService<>(new ContentBoxParser());
        // cache for one day
        call.setCacheMaxAge(24L * 60L * 60L * 1000L);
        call.executeAsync(new ContentBoxRequest(contentBoxName), new CallListener() {
            @Override
            public void onCallObtained(String serviceTag, ServiceResponse response) {
                // The instanceof check guards the cast in loadHtml, and runOnUiThread is used
                // because the WebView may only be touched from the UI thread.
                if (response.isSuccess() && response instanceof ContentBoxResponse) {
                    activity.runOnUiThread(() -> loadHtml(webView, response));
                }
            }

            @Override
            public void onError(ServiceError error) {
                // do nothing
            }

            private void loadHtml(WebView webView, ServiceResponse response) {
                // Loads the HTML with an empty base URL and a utf-8 mime type, with no history
                // URL.
                webView.loadDataWithBaseURL("", ((ContentBoxResponse) response).getContent(), "text/html; charset=utf-8", null, null);
            }
        });
    }

    /**
     * Plays the slide-up fade only for indices past the highest one animated so far, so scrolling
     * back up shows rows still. clearAnimation stops any animation left on a recycled view.
     */
    private void animateIn(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.ads_slide_up_fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        } else {
            view.clearAnimation();
        }
    }

    /**
     * Posts four horizontal nudges on the item view, at 1750, 3000, 15000 and 16250 ms after
     * binding, with distances of 150, 90, 150 and 90 dp.
     */
    private void scheduleAutoScroll(View view, RecyclerView recyclerView) {
        view.postDelayed(() -> firstAutoScroll(recyclerView), 1750);
        view.postDelayed(() -> secondAutoScroll(recyclerView), 3000);
        view.postDelayed(() -> thirdAutoScroll(recyclerView), 15000);
        view.postDelayed(() -> fourthAutoScroll(recyclerView), 16250);
    }

    /**
     * Converts dp to pixels for the screen density, then scrolls right with easing that slows
     * toward the end.
     */
    private void firstAutoScroll(RecyclerView recyclerView) {
        recyclerView.smoothScrollBy(DimenUtils.dpToPx(activity, 150), 0, new DecelerateInterpolator());
    }

    private void secondAutoScroll(RecyclerView recyclerView) {
        recyclerView.smoothScrollBy(DimenUtils.dpToPx(activity, 90), 0, new DecelerateInterpolator());
    }

    private void thirdAutoScroll(RecyclerView recyclerView) {
        recyclerView.smoothScrollBy(DimenUtils.dpToPx(activity, 150), 0, new DecelerateInterpolator());
    }

    private void fourthAutoScroll(RecyclerView recyclerView) {
        recyclerView.smoothScrollBy(DimenUtils.dpToPx(activity, 90), 0, new DecelerateInterpolator());
    }

    /**
     * Resumes a banner when its row comes back on screen, the mirror of the pause in
     * onViewDetachedFromWindow.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof DfpBannerViewHolder) {
            final DfpBannerViewHolder adViewHolder = (DfpBannerViewHolder) holder;
            if (adViewHolder.adView != null) {
                adViewHolder.adView.resume();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Any entry animation still running is cleared before the view leaves the window.
        holder.itemView.clearAnimation();
        if (holder instanceof DfpBannerViewHolder) {
            final DfpBannerViewHolder adViewHolder = (DfpBannerViewHolder) holder;
            if (adViewHolder.adView != null) {
                adViewHolder.adView.pause();
            }
        }
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * An inner class, so it writes into this adapter's videoPlayers, and the prefix keeps the
     * players of different group rows apart. createPlayer always builds and stores a new player,
     * while getPlayer returns null for a key that was never created.
     */
    public class PlayerCache {
        private final String prefix;

        public PlayerCache(String prefix) {
            this.prefix = prefix;
        }

        public SimpleExoPlayer createPlayer(String key) {
            SimpleExoPlayer player = Encuentra24Application.getInstance().createVideoPlayer();
            // E.g. prefix "4" and key "2" give the map key "4_2".
            videoPlayers.put(MessageFormat.format("{0}_{1}", prefix, key), player);
            return player;
        }

        public SimpleExoPlayer getPlayer(String key) {
            return videoPlayers.get(MessageFormat.format("{0}_{1}", prefix, key));
        }
    }

    /**
     * Sets up the nested list once per holder: a horizontal layout, a dot indicator decoration and
     * a PagerSnapHelper so it settles on one card at a time. The adapter itself is replaced on
     * each bind.
     */
    static class PlatPlusViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final RecyclerView recyclerView;
        private final LinearLayoutManager layoutManager;

        PlatPlusViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_recommendations);
            title.setText(ResourceUtils.getString(R.string.TR_RECOMENDACIONES));
            recyclerView = itemView.findViewById(R.id.recycler_plat_plus_ads);
            recyclerView.setHasFixedSize(false);
            layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new CirclePagerIndicatorDecoration());
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }

    }

    static class SimilarAdsViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        SimilarAdsViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_similar_ads);
        }

    }

    /**
     * Holds the banner built during bind, which is null until the first bind. The item view itself
     * is used as the banner's container.
     */
    static class DfpBannerViewHolder extends RecyclerView.ViewHolder {

        private PublisherAdView adView = null;

        DfpBannerViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds the placement view from the layout, which each bind cleans, points at a new id and
     * loads.
     */
    static class MelsadexBannerViewHolder extends RecyclerView.ViewHolder {

        private InReadAdView melsadexView;

        MelsadexBannerViewHolder(View itemView) {
            super(itemView);
            melsadexView = itemView.findViewById(R.id.melsadex_ad_view);
        }

    }

    /**
     * Configures the WebView once per holder with a utf-8 default encoding, a transparent
     * background and software layering, before any content box is loaded into it.
     */
    static class InfoCardViewHolder extends RecyclerView.ViewHolder {

        private final WebView webView;

        InfoCardViewHolder(View itemView) {
            super(itemView);
            webView = itemView.findViewById(R.id.wv_infocard);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

}
