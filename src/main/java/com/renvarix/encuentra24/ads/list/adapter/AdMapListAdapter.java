/*
 * Shows a list of map ads as cards, each with a photo, price, title and description. addAds
 * appends and reports only the inserted range, clearAds empties the list and resets the entry
 * animation, and onBindViewHolder fills a recycled AdMapViewHolder from the AdMap at that
 * position. Binding also fires a one-time tracking image request per ad, sets the card width from
 * the ad's featured level, and slides a card in the first time a higher position appears. Taps
 * pass the bound ad to the AdMapSelectionListener.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.AdMap;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;

public class AdMapListAdapter extends RecyclerView.Adapter<AdMapListAdapter.AdMapViewHolder> {

    /**
     * Highest position that has played the entry animation so far; because it starts at 0, the
     * first card never animates and only higher positions do.
     */
    private int lastAnimatedPosition = 0;
    private final List<AdMap> ads;
    private final AdMapSelectionListener listener;

    public interface  AdMapSelectionListener {
        void getSelectedAd(AdMap ad);
    }
    public AdMapListAdapter(Context context , AdMapSelectionListener listener) {
        this.listener = listener;
        ads = new ArrayList<>();
    }

    /**
     * The old size is read before appending so the insert notice covers exactly the new rows; for
     * example, 10 existing ads plus 5 new ones reports positions 10 to 14.
     */
    public void addAds(List<AdMap> newAds) {
        int previousSize = getItemCount();
        ads.addAll(newAds);
        notifyItemRangeInserted(previousSize, newAds.size());
    }

    /**
     * The animation threshold is reset along with the list, so cards added afterwards animate
     * again from position 1.
     */
    public void clearAds() {
        lastAnimatedPosition = 0;
        ads.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it send no adapter notification.
     */
    public List<AdMap> getAds() {
        return ads;
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    @Override
    public AdMapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdMapViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_map_list, parent, false));
    }

    @Override
    public void onBindViewHolder(AdMapViewHolder holder, int position ) {

        final AdMap current = ads.get(position);

        if (current != null) {

            // The BI url is requested only once per ad
            if (current.getBiurl()!= null && !current.getBiurl().isEmpty() && !current.isBiSent() ) {
                // The flag is set on the model before the request starts, so a rebind during the
                // load does not send it again; the request is a 1x1 Glide load into a throwaway
                // ImageView with memory and disk caching off, so no cached copy answers it and
                // nothing is displayed.
                ads.get(position).setBiSent(true);
                RequestOptions options = new RequestOptions().override(1,1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
                Glide.with(holder.itemView.getContext()).asDrawable().load(current.getBiurl()).apply(options).into(new ImageView(holder.itemView.getContext()));
            }

            if(current.hasImages()) {
                // Loads the ad's "normal" default image with a fixed desktop browser User-Agent
                // header; the placeholder shows while the image loads and if it fails.
                GlideUrl url = new GlideUrl(current.getDefaultImage("normal"), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());

                ChatGlide.getForContext(holder.itemView.getContext())
                        .load(url)
                        .optionalTransform(new CenterCrop())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(holder.photoView);
            } else {
                // The placeholder is set explicitly because a recycled holder may still show an
                // earlier ad's photo.
                holder.photoView.setImageResource(R.drawable.encuentra_placeholder);
            }

            // The width is set on every bind because holders are reused across featured and plain
            // ads: 200 dp for platinum plus ads and 154 dp for all others.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            if (current.isFeaturedPlatinumPlus()) {
                layoutParams.width = DimenUtils.dpToPx(holder.cardView.getContext(), 200);
            } else {
                layoutParams.width = DimenUtils.dpToPx(holder.cardView.getContext(), 154);
            }

            holder.cardView.setLayoutParams(layoutParams);
            holder.cardView.requestLayout();

            // A non-zero value is used as the drawable resource for the option badge; both
            // branches also set the price color and typeface, so styling from a previously bound
            // ad does not carry over.
            if (current.getAdOption(false) != 0) {

                holder.optionView.setImageResource(current.getAdOption(false));
                holder.optionView.setVisibility(View.VISIBLE);
                holder.priceView.setTextColor(ContextCompat.getColor(holder.itemView.getContext() , R.color.primary_dark));
                holder.priceView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            } else {
                holder.optionView.setVisibility(View.GONE);
                holder.priceView.setTextColor(ContextCompat.getColor(holder.itemView.getContext() , R.color.text_base));
                holder.priceView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            }

            // Rent is checked after price, so when both are present the rent text wins; for
            // example, price "$100" and rent "$50/mo" shows "$50/mo". When both are empty, the
            // TR_A_CONVENIR string is shown instead.
            String priceStr = "";

            if(!StringUtils.isEmpty(current.getPrice()))
                priceStr =  GenericUtils.fromHtml(current.getPrice()).toString();

            if(!StringUtils.isEmpty(current.getRent()))
                priceStr = GenericUtils.fromHtml(current.getRent()).toString();

            if (StringUtils.isEmpty(priceStr))
                holder.priceView.setText(ResourceUtils.getString(R.string.TR_A_CONVENIR));
            else
                holder.priceView.setText(priceStr);

            holder.titleView.setText(GenericUtils.fromHtml(current.getTitle()));
            holder.descriptionView.setText(GenericUtils.fromHtml(current.getDescr()));

            // The lambda captures the ad bound at this time, so a tap reports that ad until the
            // holder is bound again.
            holder.itemView.setOnClickListener((event) -> onAdClicked(current, event));



            /* the startEntry has to always check the last animated position */
            startEntryAnimation(holder.itemView, position);
        }
    }



    private void onAdClicked(AdMap current, View v) {

        listener.getSelectedAd(current);
    }

    @Override
    public void onViewDetachedFromWindow(AdMapViewHolder holder) {

        super.onViewDetachedFromWindow(holder);
    }

    /**
     * A card animates only when its position is higher than every position animated so far, and
     * the threshold then moves up to it; scrolling back up therefore shows cards without
     * animation.
     */
    private void startEntryAnimation(View view, int itemPosition) {

        if (itemPosition > lastAnimatedPosition) {
            Context viewContext = view.getContext();
            Animation animation = AnimationUtils.loadAnimation(viewContext, R.anim.ads_slide_from_right_fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = itemPosition;
        }

    }

    /**
     * Looks up the card's child views once, when the holder is created, so each bind can skip
     * those lookups.
     */
    public static class AdMapViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView photoView;
        private final ImageView optionView;
        private final TextView priceView;
        private final TextView titleView;
        private final TextView descriptionView;

        AdMapViewHolder(View v) {

            super(v);

            cardView = v.findViewById(R.id.card_map_item);
            photoView = v.findViewById(R.id.iv_ad_photo);
            optionView = v.findViewById(R.id.iv_ad_option);
            priceView = v.findViewById(R.id.tv_price);
            titleView = v.findViewById(R.id.tv_title);
            descriptionView = v.findViewById(R.id.tv_descrip);

        }
    }

}
