/*
 * Shows a list of top-tier ads: an ad with a main video plays it muted inside its card, and every
 * other ad binds as a static card. Video players come from a shared ListAdsAdapter.PlayerCache,
 * keyed by the row position as a string, so rebinding the same position reuses that position's
 * player. Binding and click handling are handed to AdPlatinumPlusViewHolder and
 * PlatinumAdClickListener, and each ad also triggers a one-time tracking image request. Ads are
 * added only by appending through addAds.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Ad;

import java.util.ArrayList;
import java.util.List;

import java9.util.Optional;

class PlatinumAdAdapter extends RecyclerView.Adapter<AdPlatinumPlusViewHolder> {

    interface PlatinumAdClickListener {

        /**
         * Receives the tapped ad, an option value (0 for both taps here), and whether the tap was
         * on the video area.
         */
        void onAdAction(Ad current, int optParam, boolean fromVideoArea);
    }
    private String searchTerm;
    private final int pageIndex;
    private final boolean isFeatured;
    private final Context context;
    private final List<Ad> ads;
    /**
     * The players belong to the shared pool; this adapter creates one only when the pool has none
     * for that position.
     */
    private ListAdsAdapter.PlayerCache playerPool;
    private final AdActionListener adViewBinder;
    private final PlatinumAdClickListener clickListener;

    PlatinumAdAdapter(Context context, int pageIndex, AdActionListener adViewBinder,
                      boolean isFeatured, PlatinumAdClickListener listener, String searchTerm , ListAdsAdapter.PlayerCache pool ) {

        this.playerPool = pool;
        this.context = context;
        this.pageIndex = pageIndex;
        this.adViewBinder = adViewBinder;
        this.clickListener = listener;
        this.isFeatured = isFeatured;
        this.ads = new ArrayList<>();
        this.searchTerm = searchTerm;

    }

    void addAds(List<Ad> newAds) {
        int previousSize = getItemCount();
        ads.addAll(newAds);
        notifyItemRangeInserted(previousSize, newAds.size());
    }

    @Override
    public int getItemCount() {

        return ads.size();
    }

    @Override
    public AdPlatinumPlusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdPlatinumPlusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_platinum_plus, parent, false));
    }

    @Override
    public void onBindViewHolder(AdPlatinumPlusViewHolder holder, int position) {

        Ad current = ads.get(position);

        // The BI url is requested only once per ad
        if (current != null && current.getBiurl()!= null && !current.getBiurl().isEmpty() && !current.isBiSent() ) {
            // The flag is set first, then a 1x1 uncached Glide load into a throwaway ImageView
            // runs, so the request is made but nothing is shown or kept.
            ads.get(position).setBiSent(true);
            RequestOptions options = new RequestOptions().override(1,1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
            Glide.with(context).asDrawable().load(current.getBiurl()).apply(options).into(new ImageView(context));
        }

        // Ads with a main video go to playVideo with that URL; ads without one, and null entries,
        // go to bindStaticAd.
        Optional.ofNullable(current).filter(Ad::hasMainVideo).map(Ad::getMainVideo).ifPresentOrElse(videoUrl -> playVideo(position, holder, videoUrl), () -> bindStaticAd(holder, position));

        holder.itemView.setOnClickListener(event -> this.onAdClicked(holder, event));
        holder.cardboardButton.setOnClickListener(event -> this.onVideoAreaClicked(holder, event));
    }

    private void playVideo(int position, AdPlatinumPlusViewHolder holder, String videoUrl) {

        // Players are keyed by position, so positions 0 and 3 each hold their own player, and
        // rebinding position 3 picks up its existing one.
        SimpleExoPlayer player = playerPool.getPlayer(String.valueOf(position));

        if (player == null)
            player = playerPool.createPlayer(String.valueOf(position));

        player.setRepeatMode(2);
        player.setMediaItem(MediaItem.fromUri(ads.get(position).getMainVideo()));
        // Volume 0 keeps autoplaying cards silent; prepare loads the media item that was set
        // before play starts it.
        player.setVolume(0.0F);
        player.prepare();
        player.play();

        holder.bind(ads.get(position), adViewBinder, isFeatured, searchTerm, player);
    }

    private void bindStaticAd(AdPlatinumPlusViewHolder holder, int position) {
        holder.bind(ads.get(position), adViewBinder, isFeatured, searchTerm);
    }

    private void onAdClicked(AdPlatinumPlusViewHolder holder, View view) {

        // The position is read from the holder when the tap happens, so the ad matches the row's
        // current place rather than the position it was first bound at.
        clickListener.onAdAction(ads.get(holder.getAdapterPosition()), 0, false);

    }

    private void onVideoAreaClicked(AdPlatinumPlusViewHolder holder, View view) {
        clickListener.onAdAction(ads.get(holder.getAdapterPosition()), 0, true);
    }

}
