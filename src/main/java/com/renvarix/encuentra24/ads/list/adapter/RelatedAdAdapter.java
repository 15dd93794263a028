/*
 * Shows related ads for a source ad, each bound by RelatedAdViewHolder together with the source
 * ad's id. addAds appends ads and records that id, notifyAdChanged refreshes one row by ad id, and
 * a tap passes the tapped ad's id to RelatedAdListener. Each new position slides in once, the
 * first time it appears.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.RelatedAd;

import java.util.ArrayList;
import java.util.List;

public class RelatedAdAdapter extends RecyclerView.Adapter<RelatedAdViewHolder> {

    public interface RelatedAdListener {

        void launchRelatedAdDetail(long adId);
    }

    private final Context context;
    private final List<RelatedAd> ads;
    private String sourceAdId;
    /**
     * Starts at 0, so the first card never animates and each later card animates only the first
     * time it is reached.
     */
    private int lastAnimatedPosition = 0;
    private final RelatedAdListener listener;

    public RelatedAdAdapter(Context context, RelatedAdListener listener) {
        this.context = context;
        this.listener = listener;
        this.ads = new ArrayList<>();
    }

    /**
     * Each call replaces the source id, so any row bound afterwards uses the latest id, including
     * rows added by earlier calls.
     */
    public void addAds(List<RelatedAd> newAds, String sourceId) {
        sourceAdId = sourceId;
        int previousSize = getItemCount();
        ads.addAll(newAds);
        notifyItemRangeInserted(previousSize, newAds.size());
    }

    /**
     * Scans the list in order and refreshes only the first row with that id; an id that is not in
     * the list changes nothing.
     */
    public void notifyAdChanged(long adId) {
        for (int i = 0; i < ads.size(); i++) {
            RelatedAd relatedAd = ads.get(i);
            if (relatedAd != null && adId == relatedAd.getId()) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    @Override
    public RelatedAdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RelatedAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_related, parent, false));
    }

    @Override
    public void onBindViewHolder(RelatedAdViewHolder holder, int position) {

        holder.bind(ads.get(position), sourceAdId);
        holder.itemView.setOnClickListener(v -> onRelatedAdClicked(holder, v));

        /* the startEntry has to always check the last animated position */
        startEntryAnimation(holder.itemView, position);
    }

    private void onRelatedAdClicked(RelatedAdViewHolder holder, View v) {

        // Uses the holder's position when the tap happens, so the id matches the ad the row
        // currently shows.
        listener.launchRelatedAdDetail(ads.get(holder.getAdapterPosition()).getId());
    }

    private void startEntryAnimation(View view, int itemPosition) {
        if (itemPosition > lastAnimatedPosition) {
            Context viewContext = view.getContext();
            Animation animation = AnimationUtils.loadAnimation(viewContext,R.anim.ads_slide_from_right_fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = itemPosition;
        }
    }
}
