/*
 * Shows a user's ads for one fixed status in a RecyclerView, laid out as a header at position 0,
 * one row per ad, and a web-view footer after the last ad. The ad list and the status string are
 * set at construction. onBindViewHolder reads the status to pick each row's labels, colours and
 * visible buttons, and the click handlers read it again to route taps to AdActionListener methods.
 * Some handlers also call removeAd, which shrinks the list and notifies the adapter using
 * positions that include the header offset. When animation is enabled, ad rows slide in the first
 * time they appear.
 */
package com.renvarix.encuentra24.profile.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType; onCreateViewHolder maps each one to its holder
     * class.
     */
    private static final int HEADER_VIEW = 0;
    private static final int AD_VIEW = 1;
    private static final int WEBVIEW_VIEW = 2;

    private final List<Ad> ads;
    private final MyAdsAdapter.AdActionListener listener;
    /**
     * Fixed for the adapter's lifetime, so every ad row is bound through the same status branch;
     * this is why views hidden for a status, such as the pause button, never need to be made
     * visible again when a holder is recycled.
     */
    private final String status;
    /**
     * Set to true in the constructor. That selects the branches that put the highlight action on
     * the extend container and the repost action on the highlight container.
     */
    private final boolean featuredMode;
    private boolean animate;
    /**
     * Highest ad index already animated; -1 means none yet, so the first bound row animates.
     */
    private int lastAnimatedPosition = -1;

    public MyAdsAdapter(Context context, List<Ad> ads, MyAdsAdapter.AdActionListener listener, String status) {
        this.ads = ads;
        this.listener = listener;
        this.status = status;

        featuredMode = true;
    }

    /**
     * Appends to the shared list. New items start at adapter position previousSize + 1 because the
     * header sits at 0: with 4 ads shown, adding 2 inserts positions 5 and 6, ahead of the footer.
     * Starting from empty uses a full refresh instead, because the count jumps from 1 (header
     * only) to size + 2 and the footer appears as well.
     */
    public void addAds(List<Ad> ads) {
        int previousSize = this.ads.size();
        this.ads.addAll(ads);
        if (previousSize == 0) {
            notifyDataSetChanged();
            return;
        }
        notifyItemRangeInserted(previousSize + 1, ads.size());
    }

    public void clearAds() {
        this.ads.clear();
        notifyDataSetChanged();
    }

    /**
     * position is an adapter position that counts the header, as returned by getAdapterPosition in
     * the click handlers; the ad itself is removed by equality.
     */
    public void removeAd(Ad ad, int position) {
        ads.remove(ad);
        // With one ad left the count drops from 3 to 1, so two rows, the ad and the footer, are
        // removed from that position at once.
        if (ads.isEmpty()) {
            // The footer goes with the last ad.
            notifyItemRangeRemoved(position, 2);
            return;
        }
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward so the rows that moved up show and
        // capture their new ads.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Only affects rows bound after the call; rows already on screen are not animated
     * retroactively.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    @Override
    public int getItemCount() {
        // An empty list yields only the header, which onBindViewHolder hides. Otherwise the count
        // is header + ads + footer: 3 ads give 5 items, with the header at 0, ads at 1 to 3 and
        // the footer at 4.
        return ads.size() == 0 ? 1 : ads.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and ads.size() + 1 is the footer; with an empty list that
        // footer position equals the count, so it is never requested.
        if (position == 0) {
            return HEADER_VIEW;
        } else if (position == ads.size() + 1) {
            return WEBVIEW_VIEW;
        }

        return AD_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW) {
            return new MyAdsAdapter.HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_ad_header, parent, false));
        } else if (viewType == AD_VIEW) {
            return new MyAdsAdapter.AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_ad, parent, false));
        } else if (viewType == WEBVIEW_VIEW) {
            return new MyAdsAdapter.WebViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_web_view, parent, false));
        }

        // getItemViewType only returns the three types above, so this fallback is not reached.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof MyAdsAdapter.AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            // The header occupies adapter position 0
            int position = pos - 1;
            Ad ad = ads.get(position);

            // biSent is stored on the Ad itself, so the pixel fires at most once per Ad object
            // however often the row is rebound or recycled.
            if (ad.getBiurl() != null && !ad.isBiSent()) {
                ads.get(position).setBiSent(true);
                // Fire the tracking pixel once by loading it into a throwaway view
                RequestOptions options = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .priority(Priority.LOW);
                // A 1x1 target with memory and disk caching off makes Glide fetch the URL over the
                // network rather than serve a cached copy. The ImageView is never attached, so
                // nothing is displayed.
                Glide.with(holder.itemView.getContext()).asDrawable().load(ad.getBiurl()).apply(options).into(new ImageView(holder.itemView.getContext()));
            }
            if (ad.hasImages()) {
                // Requests the "normal" default image with a fixed User-Agent header attached
                // through GlideUrl; the placeholder shows while loading and on error.
                GlideUrl glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
                ChatGlide.getForContext(adHolder.itemView.getContext()).load(glideUrl).transform(new CenterCrop())
                        .transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.encuentra_placeholder)
                        .placeholder(R.drawable.encuentra_placeholder).into(adHolder.photo);
            } else {
                // Explicitly resets the photo so a recycled row does not keep a previous ad's
                // image.
                adHolder.photo.setImageResource(R.drawable.encuentra_placeholder);
            }
            // getAdOption(false) returns a drawable resource id, with 0 meaning there is no option
            // badge to show.
            if (ad.getAdOption(false) != 0) {
                adHolder.optionImage.setImageResource(ad.getAdOption(false));
                adHolder.optionImage.setVisibility(View.VISIBLE);
            } else {
                adHolder.optionImage.setVisibility(View.GONE);
            }
            adHolder.viewsText.setText(String.valueOf(ad.getAdviews()));
            adHolder.favoritesText.setText(String.valueOf(ad.getAdfavorites()));
            if (!ad.getSoldTag().isEmpty()) {
                adHolder.soldText.setText(ad.getSoldTag());
                adHolder.soldText.setVisibility(View.VISIBLE);
            } else {
                adHolder.soldText.setVisibility(View.GONE);
            }
            // Status-wide settings are applied first, and the switch below overrides some of them.
            // Draft rows also flag the model as draft, so listeners receiving this Ad see the
            // flag.
            if (status.equals("draft")) {
                adHolder.highlightIcon.setVisibility(View.GONE);
                ad.setDraft(true);
                adHolder.highlightContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
                adHolder.highlightText.setText(ResourceUtils.getString(R.string.TR_PUBLICAR));
            } else if (!status.equals("active")) {
                adHolder.highlightContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), ad.isFeaturedPlatinium() ? R.color.grey_34434A : R.color.orange));
                adHolder.highlightText.setText(ResourceUtils.getString(ad.isFeaturedPlatinium() ? R.string.TR_RESALTADO : R.string.TR_RESALTAR));
            }
            adHolder.priceText.setText(ad.getFormattedPriceWithCurrency());
            adHolder.titleText.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(ad.getFieldsetString("f_title"))));
            adHolder.idText.setText(new StringBuilder("#").append(StringUtils.valueOf(ad.getId())));
            // Only these statuses show the remaining-days text; review, pending and draft set
            // their info text in the switch.
            if (status.equals("expired") || status.equals("active") || status.equals("disabled")) {
                adHolder.infoText.setText(formatExpiry(ad.getExpiredDate()));
            }
            // Defaults for the extend action, which the switch replaces for active, pending and
            // disabled rows.
            adHolder.extendIcon.setImageResource(R.drawable.ic_extend_my_ad);
            adHolder.extendText.setText(ResourceUtils.getString(R.string.TR_EXTENDER));

            if (!status.equals("active")) {
                adHolder.pauseButton.setVisibility(View.GONE);
            }

            switch (status) {
                case "active":
                    // When repost is "disabled" the extra row is hidden and the extend container
                    // gets grey text on a transparent background. Otherwise the extra row offers a
                    // plain extend.
                    if (!ad.getRepost().equals("disabled")) {
                        adHolder.extraContainer.setVisibility(View.VISIBLE);
                        adHolder.extraText.setText(ResourceUtils.getString(R.string.TR_EXTENDER));

                        if (!featuredMode) {
                            adHolder.extendContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), ad.getRepost().equals("active") ? R.color.grey_34434A : R.color.primary));
                            adHolder.extendText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                            adHolder.extendText.setText(ResourceUtils.getString(ad.getRepost().equals("active") ? R.string.TR_REPOSICIONAR_ACTIVO : R.string.TR_REPOSICIONAR));
                            adHolder.extendIcon.setImageResource(R.drawable.ic_reposition);
                            adHolder.highlightContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), ad.isFeaturedPlatPlus() ? R.color.grey_34434A : R.color.orange));
                            adHolder.highlightText.setText(ResourceUtils.getString(ad.isFeaturedPlatPlus() ? R.string.TR_RESALTADO : R.string.TR_RESALTAR));
                            adHolder.highlightText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                            adHolder.highlightIcon.setImageResource(R.drawable.ic_resaltar_my_ads);
                        } else {
                            adHolder.extendContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), ad.isFeaturedPlatPlus() ? R.color.grey_34434A : R.color.orange));
                            adHolder.extendText.setText(ResourceUtils.getString(ad.isFeaturedPlatPlus() ? R.string.TR_RESALTADO : R.string.TR_RESALTAR));
                            adHolder.extendText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                            adHolder.extendIcon.setImageResource(R.drawable.ic_resaltar_my_ads);
                            adHolder.highlightContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), ad.getRepost().equals("active") ? R.color.grey_34434A : R.color.grey_34434A_80));
                            adHolder.highlightText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                            adHolder.highlightText.setText(ResourceUtils.getString(ad.getRepost().equals("active") ? R.string.TR_REPOSICIONAR_ACTIVO : R.string.TR_REPOSICIONAR));
                            adHolder.highlightIcon.setImageResource(R.drawable.ic_reposition);
                        }
                    } else {
                        adHolder.extraContainer.setVisibility(View.GONE);
                        adHolder.extendText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey_34434A));
                        adHolder.extendContainer.setBackgroundColor(0);
                    }

                    // Active rows drop the info text's right padding, stretch the data block
                    // between the photo's top and bottom edges, and give the photo a
                    // percent-layout aspect ratio of 1.15.
                    adHolder.infoText.setPadding(adHolder.infoText.getPaddingLeft(), adHolder.infoText.getPaddingTop(), 0, DimenUtils.dpToPx(adHolder.infoText.getContext(), 8));
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adHolder.dataLayout.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_ad_photo);
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_ad_photo);
                    adHolder.dataLayout.setLayoutParams(layoutParams);
                    PercentRelativeLayout.LayoutParams layoutParamsPercent = (PercentRelativeLayout.LayoutParams) adHolder.photo.getLayoutParams();
                    layoutParamsPercent.getPercentLayoutInfo().aspectRatio = 1.15f;
                    adHolder.photo.setLayoutParams(layoutParamsPercent);
                    adHolder.photo.requestLayout();
                    break;
                case "expired":
                    // Marks the model as expired and moves the extend action onto the highlight
                    // container, hiding the regular extend container.
                    ad.setExpired(true);
                    adHolder.extendContainer.setVisibility(View.GONE);
                    adHolder.highlightContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
                    adHolder.highlightText.setText(ResourceUtils.getString(R.string.TR_EXTENDER));
                    adHolder.highlightIcon.setImageResource(R.drawable.ic_extend_my_ad_white);
                    break;
                case "review":
                    adHolder.infoText.setText(ResourceUtils.getString(R.string.TR_BLOQUEADO));
                    break;
                case "pending":
                    // Pending rows turn the extend container into a pay-and-activate button with
                    // no icon; onActionClick routes it to onPay.
                    adHolder.extendIcon.setVisibility(View.GONE);
                    adHolder.extendText.setText(ResourceUtils.getString(R.string.TR_PAGAR_Y_ACTIVAR));
                    adHolder.extendText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                    adHolder.infoText.setText(ResourceUtils.getString(R.string.TR_PENDIENTE_DE_PAGO));
                    adHolder.extendContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.accent));
                    break;
                case "draft":
                    adHolder.infoText.setText(ResourceUtils.getString(R.string.TR_BORRADOR));
                    adHolder.extendContainer.setVisibility(View.GONE);
                    break;
                case "disabled":
                    // For disabled rows the extend container reactivates; onActionClick calls
                    // onReactivate and then removes the ad from this list.
                    adHolder.extendIcon.setImageResource(R.drawable.ic_reactivate_my_ad);
                    adHolder.extendText.setText(ResourceUtils.getString(R.string.TR_REACTIVAR));
                    break;
                default:
                    break;
            }

            // Listeners are reassigned on every bind so they capture this row's current Ad rather
            // than one from an earlier binding of the recycled holder.
            adHolder.pauseButton.setOnClickListener(v -> onPauseClick(ad, adHolder, v));
            adHolder.extendContainer.setOnClickListener(v -> onActionClick(ad, adHolder, v));
            adHolder.extraContainer.setOnClickListener(v -> onExtendClick(ad, v));
            adHolder.highlightContainer.setOnClickListener(v -> onPrimaryClick(ad, adHolder, v));
            adHolder.itemView.setOnClickListener(v -> onItemClick(ad, v));

            if (animate) {
                // Passes the ad index rather than the adapter position, so the header never counts
                // toward lastAnimatedPosition.
                animateEntrance(adHolder.itemView, position);
            }
        } else if (holder instanceof MyAdsAdapter.HeaderViewHolder) {
            // With no ads the header stays in the list, because getItemCount always reports at
            // least one item, but it is hidden.
            if (ads.size() == 0) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                MyAdsAdapter.HeaderViewHolder headerHolder = (MyAdsAdapter.HeaderViewHolder) holder;
                headerHolder.sellFasterButton.setText(ResourceUtils.getString(R.string.TR_COMO_VENDER_MAS_RAPIDO));
                headerHolder.sellFasterButton.setOnClickListener(MyAdsAdapter::openPlansFeatures);
                headerHolder.securityButton.setText(ResourceUtils.getString(R.string.TR_CONSEJOS_SEGURIDAD));
                headerHolder.securityButton.setOnClickListener(MyAdsAdapter::openSecurityTips);
            }
        } else if (holder instanceof MyAdsAdapter.WebViewHolder) {
            ((WebViewHolder) holder).loadPublishInfo();
        }
    }

    /**
     * Reports the holder's current adapter position, which includes the header offset, rather than
     * a position captured at bind time.
     */
    private void onPauseClick(Ad ad, AdViewHolder adHolder, View v) {
        if (listener != null) {
            listener.onPauseClicked(ad, adHolder.getAdapterPosition());
        }
    }

    /**
     * Routes taps on the extend container according to status, and for active ads according to
     * repost. Reactivating and the fallback extend also remove the ad from this list.
     */
    private void onActionClick(Ad ad, AdViewHolder adHolder, View v) {
        if (listener != null) {
            if (status.equals("disabled")) {
                listener.onReactivate(ad);
                removeAd(ad, adHolder.getAdapterPosition());
            } else if (status.equals("pending")) {
                listener.onPay(ad);
            } else if (status.equals("active")) {
                // Matches the featured-mode labels bound in onBindViewHolder: the container shows
                // the highlight action unless repost is disabled, in which case it is a plain
                // extend.
                if (featuredMode && !ad.getRepost().equals("disabled")) {
                    listener.onResaltar(ad);
                } else if (!ad.getRepost().equals("disabled")) {
                    listener.onReposition(ad);
                } else {
                    listener.onExtend(ad);
                }
            } else {
                // Of the statuses bound in the switch, expired and draft hide this container, so
                // review is the one that reaches this branch from a visible button.
                listener.onExtend(ad);
                removeAd(ad, adHolder.getAdapterPosition());
            }
        }
    }

    /**
     * The extra container is visible only for active ads whose repost is not "disabled".
     */
    private void onExtendClick(Ad ad, View v) {
        listener.onExtend(ad);
    }

    /**
     * Routes taps on the highlight container so the action matches the label bound for it; a draft
     * is removed from this list after onPublish.
     */
    private void onPrimaryClick(Ad ad, AdViewHolder adHolder, View v) {
        if (listener != null) {
            if (status.equals("draft")) {
                listener.onPublish(ad);
                removeAd(ad, adHolder.getAdapterPosition());
            } else if (status.equals("expired")) {
                listener.onExtend(ad);
            } else if (status.equals("active")) {
                if (featuredMode) {
                    if (!ad.getRepost().equals("disabled")) {
                        listener.onReposition(ad);
                    } else {
                        listener.onExtend(ad);
                    }
                } else {
                    listener.onResaltar(ad);
                }
            } else {
                listener.onResaltar(ad);
            }
        }
    }

    private void onItemClick(Ad ad, View v) {
        if (listener != null) {
            listener.onItemClicked(ad, status);
        }
    }

    /**
     * Both header buttons open a web screen by content key and use only the clicked view's
     * context, which lets them be static.
     */
    private static void openPlansFeatures(View v) {
        LaunchUtils.launchWebActivity(v.getContext(), "content_plans_features_app", true);
    }

    private static void openSecurityTips(View v) {
        LaunchUtils.launchWebActivity(v.getContext(), "content_security_app", true);
    }

    /**
     * Whole days left until expiry, truncated toward zero. An expiry 3.6 days ahead gives 3 and
     * formats TR_QUEDAN_DIAS with 3; anything under one day ahead, or already past, gives 0 or
     * less and shows TR_EXPIRADO.
     */
    private String formatExpiry(Date date) {
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(date);

        long milliesDiff = expiry.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        long daysDiff = TimeUnit.MILLISECONDS.toDays(milliesDiff);

        return daysDiff > 0 ? String.format(ResourceUtils.getString(R.string.TR_QUEDAN_DIAS), daysDiff) : ResourceUtils.getString(R.string.TR_EXPIRADO);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops any entrance animation still running so a view that is detached and reused does
        // not resume mid-animation.
        holder.itemView.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Animates a row only when its index is higher than every index animated before, so scrolling
     * back up shows rows without replaying the slide-in. Rebinding an older index clears any
     * leftover animation.
     */
    private void animateEntrance(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.ads_slide_up_fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        } else {
            view.clearAnimation();
        }
    }

    /**
     * Looks up the ad row's child views once per inflated layout so that binding does not repeat
     * findViewById.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        private final ImageView photo;
        private final ImageView optionImage;
        private final ImageView highlightIcon;
        private final ImageView extendIcon;
        private final TextView viewsText;
        private final TextView favoritesText;
        private final TextView highlightText;
        private final TextView priceText;
        private final TextView titleText;
        private final TextView idText;
        private final TextView infoText;
        private final TextView extendText;
        private final TextView soldText;
        private final TextView extraText;
        private final LinearLayout highlightContainer;
        private final LinearLayout extendContainer;
        private final LinearLayout extraContainer;
        private final RelativeLayout dataLayout;
        private final ImageButton pauseButton;

        AdViewHolder(View view) {
            super(view);

            photo = view.findViewById(R.id.iv_ad_photo);
            optionImage = view.findViewById(R.id.iv_ad_option_my_ad);
            highlightIcon = view.findViewById(R.id.iv_resaltar);
            extendIcon = view.findViewById(R.id.iv_extend_my_ad);
            viewsText = view.findViewById(R.id.tv_views_my_ad);
            favoritesText = view.findViewById(R.id.tv_favorites_my_ad);
            highlightText = view.findViewById(R.id.tv_resaltar);
            priceText = view.findViewById(R.id.tv_price_my_ad);
            titleText = view.findViewById(R.id.tv_title_my_ad);
            idText = view.findViewById(R.id.tv_id_my_ad);
            infoText = view.findViewById(R.id.tv_ad_info_my_ad);
            extendText = view.findViewById(R.id.tv_extend_my_ad);
            soldText = view.findViewById(R.id.tv_sold);
            extraText = view.findViewById(R.id.tv_extra_my_ad);
            highlightContainer = view.findViewById(R.id.ll_resaltar);
            extendContainer = view.findViewById(R.id.ll_extend_my_ad);
            extraContainer = view.findViewById(R.id.ll_extra_my_ad);
            dataLayout = view.findViewById(R.id.rl_ad_data);
            pauseButton = view.findViewById(R.id.ibtn_pause_my_ad);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final Button sellFasterButton;
        private final Button securityButton;

        HeaderViewHolder(View view) {
            super(view);

            sellFasterButton = view.findViewById(R.id.btn_sell_faster);
            securityButton = view.findViewById(R.id.btn_security);
        }
    }

    /**
     * Footer holder whose WebView is set up with a transparent background, software rendering and
     * UTF-8 as the default text encoding.
     */
    private static class WebViewHolder extends RecyclerView.ViewHolder {
        private final WebView webView;

        WebViewHolder(View view) {
            super(view);

            webView = view.findViewById(R.id.contet_box_webview);
            webView.setBackgroundColor(0);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
        }

        /**
         * Runs on every footer bind and builds a fresh CachedCallService each time. The max age is
         * 24 × 60 × 60000 ms = 86,400,000 ms, one day, for the content box response.
         */
        private void loadPublishInfo() {
            CachedCallService callService = new CachedCallService<>(new ContentBoxParser());
            callService.setCacheMaxAge(24L * 60L * 60000L);

            ContentBoxRequest articleRequest = new ContentBoxRequest("content_publish_info_options_mobile");
            callService.executeAsync(articleRequest, new CallListener() {
                @Override
                public void onCallObtained(final String cacheKey, ServiceResponse serviceResponse) {
                    // Failed or non-content-box responses are ignored. The WebView is updated only
                    // after posting to the main looper, because Android views must be touched on
                    // the UI thread whichever thread delivers the callback.
                    if (serviceResponse.isSuccess() && serviceResponse instanceof ContentBoxResponse) {
                        new Handler(Looper.getMainLooper()).post(() -> showPublishInfo(serviceResponse));
                    }
                }

                private void showPublishInfo(ServiceResponse serviceResponse) {
                    ContentBoxResponse response = (ContentBoxResponse) serviceResponse;
                    webView.loadDataWithBaseURL("", response.getContent(), "text/html; charset=utf-8", null, null);
                }

                // Errors are dropped, so the footer stays empty when the content cannot be loaded.
                @Override
                public void onError(ServiceError serviceError) {

                }
            });
        }
    }

    /**
     * Row-action callbacks; which one fires depends on the adapter's status and on the ad's repost
     * and featured flags. onItemClicked also receives that status, and onPauseClicked receives the
     * adapter position including the header.
     */
    public interface AdActionListener {
        void onExtend(Ad ad);

        void onReposition(Ad ad);

        void onResaltar(Ad ad);

        void onPublish(Ad ad);

        void onReactivate(Ad ad);

        void onPay(Ad ad);

        void onItemClicked(Ad ad, String status);

        void onPauseClicked(Ad ad, int position);
    }
}
