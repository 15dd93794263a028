/*
 * Fills one ad card in a RecyclerView list: a swipeable media pager sized from the screen width, a
 * favorite toggle animated with Lottie, price, location, distance, contact buttons and a block of
 * features chosen by the ad's fieldset type. The constructor only looks up views, and bind must
 * run for each row before the card shows anything. Because holders are reused, bind resets the
 * views a previous row may have changed. Clicks go through small private handlers to the
 * AdActionListener or to launch helpers. The page-change listener, selectImage and sendImageSeen
 * share currentPosition, userScrolled, imagesSeenCount and imagesAdapter, so whether an image-seen
 * report is sent depends on whether a page change came from a user swipe.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.detail.media.AdMediaAdapter;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PhoneUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Locale;

/**
 * Implements AdMediaAdapter.Callback so the media adapter can call back into the card;
 * setOrientation and onVideoEnded do nothing here.
 */
public class AdPlatinumViewHolder extends RecyclerView.ViewHolder implements AdMediaAdapter.Callback {
    /**
     * Context of the item view, used for the adapter, animations, Glide and launching screens;
     * openImageViewer casts it to Activity, so the view must have been inflated with an Activity
     * context.
     */
    private final Context context;
    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteAnimation;
    private final TextView photosCountText;
    private final TextView priceText;
    private final TextView titleText;
    private final TextView locationText;
    private final TextView characteristicsText;
    private final TextView soldText;
    private final PercentFrameLayout soldLayout;
    private final LinearLayout chatEmailLayout;
    private final LinearLayout callLayout;
    private final LinearLayout whatsappLayout;
    private final LinearLayout safeShoppingLayout;
    private final LinearLayout shoperiaLayout;
    private final TextView shoperiaText;
    private final ImageView chatEmailIcon;
    private final RelativeLayout carFeaturesLayout;
    private final RelativeLayout realEstateFeaturesLayout;
    private final RelativeLayout jobFeaturesLayout;
    private final ViewPager imagesPager;
    private final ImageView distanceIcon;
    private final TextView distanceText;
    /**
     * Public; bind hides it unless the ad has VR images.
     */
    public final ImageButton cardboardButton;
    /**
     * Adapter for the current row's media, replaced on every bind and read by the page listener
     * and sendImageSeen for the page count and media URLs.
     */
    private AdMediaAdapter imagesAdapter;
    /**
     * Index of the selected page, updated both by selectImage and by the page listener; public, so
     * it is readable from outside the holder.
     */
    public int currentPosition = 0;
    /**
     * Number of image-seen reports sent for the bound row; bind sets it back to zero.
     */
    private int imagesSeenCount = 0;
    /**
     * Becomes true once a drag turns into a settle, meaning the user swiped; selectImage clears it
     * so programmatic page changes send no report. bind does not reset it.
     */
    private boolean userScrolled ;
    /**
     * Last state seen by onPageScrollStateChanged, kept to detect the step from DRAGGING to
     * SETTLING.
     */
    private int lastScrollState;
    /**
     * Optional player handed to AdMediaAdapter; when it is null, the adapter is built without one.
     */
    private SimpleExoPlayer adExtras;


    /**
     * Only caches view lookups; no ad data is shown until bind runs.
     */
    public AdPlatinumViewHolder(View view) {
        super(view);
        this.context = view.getContext();
        favoriteButton = view.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = view.findViewById(R.id.ibtn_add_favorites_lottie);
        photosCountText = view.findViewById(R.id.tv_ad_num_photos);
        priceText = view.findViewById(R.id.tv_price);
        titleText = view.findViewById(R.id.tv_title);
        locationText = view.findViewById(R.id.tv_location);
        characteristicsText = view.findViewById(R.id.tv_characteristics);
        soldText = view.findViewById(R.id.tv_sold);
        soldLayout = view.findViewById(R.id.fl_sold);
        chatEmailLayout = view.findViewById(R.id.layout_chat_email);
        callLayout = view.findViewById(R.id.layout_call);
        whatsappLayout = view.findViewById(R.id.layout_whatsapp);
        safeShoppingLayout = view.findViewById(R.id.layout_safe_shopping);
        shoperiaLayout = view.findViewById(R.id.ll_shoperia);
        shoperiaText = view.findViewById(R.id.tv_shoperia);
        chatEmailIcon = view.findViewById(R.id.iv_chat_email);
        // itemView is the view passed to super, so these lookups search the same tree as the ones
        // above.
        carFeaturesLayout = itemView.findViewById(R.id.main_features_car);
        realEstateFeaturesLayout = itemView.findViewById(R.id.main_features_real_estate);
        jobFeaturesLayout = itemView.findViewById(R.id.main_features_job);
        imagesPager = itemView.findViewById(R.id.viewpager_ad_detail_images);
        distanceIcon = itemView.findViewById(R.id.iv_distance);
        distanceText = itemView.findViewById(R.id.tv_distance);
        cardboardButton = itemView.findViewById(R.id.ibtn_cardboard);
    }

    @Override
    public void setOrientation() {

    }

    @Override
    public void onVideoEnded() {

    }

    /**
     * Moves the pager to index programmatically. userScrolled is cleared first so the resulting
     * onPageSelected is not taken for a user swipe and sends no image-seen report, and
     * currentPosition is set directly so it is correct before the listener fires.
     */
    public void selectImage(int index) {
        currentPosition = index;
        userScrolled = false;
        imagesPager.setCurrentItem(index);
    }

    /**
     * Binds without a player, so the media adapter is built without one.
     */
    void bind(final Ad row, AdActionListener listener, boolean isAuctionsList, String biSourceType) {
        bind(row, listener, isAuctionsList, biSourceType, null);
    }

    /**
     * Rebinds the reused card to row. Visibility is set on both paths, or reset before the type
     * switch, because a GONE or VISIBLE left by the previous row would otherwise stay. The click
     * listeners set here capture row, listener, isAuctionsList and biSourceType from this call.
     */
    void bind(final Ad row, AdActionListener listener, boolean isAuctionsList, String biSourceType, SimpleExoPlayer adExtras) {
        this.adExtras = adExtras;
        // Image-seen reports are numbered from 1 again for each bound row.
        imagesSeenCount = 0;


        WindowManager wm = (WindowManager)Encuentra24Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imagesPager.getLayoutParams();
        // Gives the pager a height of three quarters of the screen width: a screen 1080 px wide
        // gives 1080 * 360 / 480 = 810 px. Multiplying before dividing keeps the integer result
        // exact.
        layoutParams.height = (metrics.widthPixels * 360) / 480;
        imagesPager.setLayoutParams(layoutParams);
        imagesPager.requestLayout();
        // Keeps one page on each side of the current one built.
        imagesPager.setOffscreenPageLimit(1);
        imagesAdapter = (AdMediaAdapter) imagesPager.getAdapter();
        // A new adapter is built on each bind, so no media from the previous row stays in the
        // pager.
        if(null != this.adExtras) {
            imagesAdapter = new AdMediaAdapter(context, this, row, false, false, this.adExtras);
        } else {
            imagesAdapter = new AdMediaAdapter(context, this, row, false, false);
        }
        imagesPager.setAdapter(imagesAdapter);
        cardboardButton.setVisibility(View.GONE);
        // The VR button needs at least one VR image and API level 19 or newer; otherwise it stays
        // GONE from the line above.
        if (!row.getVrImages().isEmpty() && (Build.VERSION.SDK_INT >= 19)) {
            cardboardButton.setVisibility(View.VISIBLE);
            cardboardButton.setOnClickListener(v -> openImageViewer(row, v));
        }
        // The image URLs are set after the adapter is attached, and notifyDataSetChanged makes the
        // pager pick up the new count.
        imagesAdapter.setImageUrls(row.getImages());
        imagesAdapter.notifyDataSetChanged();
        // The counter and tracking listener exist only for more than one image; with zero or one
        // image the counter is hidden and old listeners are removed.
        if (row.getImages().size() > 1) {
            // Starts at page 1 of the adapter's count, for example 1 and 5 filled into the
            // placeholder string.
            photosCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), 1, imagesAdapter.getCount()));
            photosCountText.setVisibility(View.VISIBLE);
            // Cleared first because the holder is reused; otherwise listeners from earlier rows
            // would stack and update this counter or report the wrong ad.
            imagesPager.clearOnPageChangeListeners();
            imagesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int index) {
                    currentPosition = index;
                    // index is zero-based, so the third page shows 3 of the total.
                    photosCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), index + 1, imagesAdapter.getCount()));
                    // Reports only when userScrolled is set.
                    sendImageSeen(row, index, biSourceType);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // A user swipe goes from DRAGGING to SETTLING, while setCurrentItem settles
                    // without a drag, so only swipes set the flag.
                    if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING
                            && state == ViewPager.SCROLL_STATE_SETTLING){
                        userScrolled = true;
                    }
                    lastScrollState = state;
                }
            });
        } else {
            photosCountText.setVisibility(View.GONE);
            imagesPager.clearOnPageChangeListeners();
        }
        // Both views start from the stored favorite state; the Lottie view is placed at its end
        // frame when selected and at its start otherwise.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(row.getId()));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(row.getId()));
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1 : 0);
        // The Lottie view forwards clicks to the button, so both paths run toggleFavorite.
        favoriteAnimation.setOnClickListener(view -> triggerFavorite(view));
        favoriteButton.setOnClickListener(view -> toggleFavorite(row, biSourceType, view));
        // Removes animator listeners from earlier binds so only the current row's listener reacts.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // While the animation plays, the static button fades out and the Lottie view is
                // shown in its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the animation ends, the button fades back in, and the Lottie view is hidden
                // only once that fade has finished, so the two are never gone together.
                AnimationUtilsE24.fadeIn(context, favoriteButton, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoriteAnimation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }, R.anim.fade_in_ultra);

                // Selection is read again from preferences because toggleFavorite flipped the
                // stored state after starting the animation.
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(row.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(row.getId()));
            }
        });

        // A non-empty sold tag shows the sold overlay with that text.
        if (!row.getSoldTag().isEmpty()) {
            soldText.setText(row.getSoldTag());
            soldLayout.setVisibility(View.VISIBLE);
        }
        else {
            soldLayout.setVisibility(View.GONE);
        }
        // The region name is the default location; job ads replace it further down.
        String locationString = row.getRegionName();

        locationText.setText(locationString);

        // Distance is shown only when the field is present, not the text "null" and not empty. It
        // is parsed as a double and printed with two decimals under Locale.ROOT, so "3.456"
        // becomes "a 3.46 km" with a dot whatever the device locale.
        if (row.getFieldsetString("dist") != null && !row.getFieldsetString("dist").equals("null") && !row.getFieldsetString("dist").isEmpty()){

            distanceIcon.setVisibility(View.VISIBLE);
            distanceText.setText(String.format(Locale.ROOT,"a %.2f km", Double.valueOf(row.getFieldsetString("dist"))));
            distanceText.setVisibility(View.VISIBLE);

        }
        else {
            distanceIcon.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);

        }



        // The currency label comes from the f_currency field and is reused for monthly rent below.
        String currency = AppPreferences.getInstance().getCurrencyName(row.getFieldsetString("f_currency"));
        String price = "";
        // The price is formatted with the shared price format when it parses as a number;
        // otherwise the raw field is shown as it is. The currency is joined with no space, and the
        // result is rendered as HTML.
        if (!StringUtils.isEmpty(row.getFieldsetString("f_price"))) {
            String priceNumber = "";
            try {
                priceNumber = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(row.getFieldsetString("f_price")));
            }
            catch (NumberFormatException e) {
                priceNumber = row.getFieldsetString("f_price");
            }

            price = currency + priceNumber;
            priceText.setText(GenericUtils.fromHtml(price));
            priceText.setVisibility(View.VISIBLE);
        }
        else {
            priceText.setVisibility(View.GONE);
        }

        // Both numbers are decoded before use; the decoded main phone decides whether the call
        // button shows.
        String phone = PhoneUtils.decodePhone(row.getFieldsetString("f_phone"));
        String whatsappPhone = PhoneUtils.decodePhone(row.getFieldsetString("f_phone2"));
        // WhatsApp is offered when either number is flagged mobile and the WhatsApp lookup returns
        // non-null.
        boolean hasWhatsapp = (new Boolean(row.isMobile()) || new Boolean(row.isMobile2())) && GenericUtils.getWhatsAppInstalled(this.context) != null;

        // Call visibility is set here and left alone by the non-shoperia branch below.
        callLayout.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);
        safeShoppingLayout.setOnClickListener(view -> openSafeShopping(listener, row, view));
        chatEmailLayout.setOnClickListener(view -> openChat(listener, phone, row, isAuctionsList, biSourceType, view));
        callLayout.setOnClickListener(view -> callPhone(phone, listener, row, isAuctionsList, biSourceType, view));
        whatsappLayout.setOnClickListener(view -> openWhatsapp(listener, row, phone, whatsappPhone, isAuctionsList, biSourceType, view));
        shoperiaText.setText(ResourceUtils.getString(R.string.TR_COMPRAR_SHOPERIA));
        shoperiaLayout.setOnClickListener(view -> openShoperia(row, view));

        // Shoperia ads show only the purchase button, with call, WhatsApp, chat/email and safe
        // shopping hidden.
        if (row.getFieldsetType().equals("shoperia")) {
            shoperiaLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.GONE);
            whatsappLayout.setVisibility(View.GONE);
            chatEmailLayout.setVisibility(View.GONE);
            safeShoppingLayout.setVisibility(View.GONE);
        } else {

            shoperiaLayout.setVisibility(View.GONE);
            // Chat/email is hidden only when WhatsApp and safe shopping are both available.
            chatEmailLayout.setVisibility(hasWhatsapp==true && new Boolean(row.hasSafeShopping()) == true ? View.GONE : View.VISIBLE);
            whatsappLayout.setVisibility(hasWhatsapp==true ? View.VISIBLE : View.GONE);
            safeShoppingLayout.setVisibility(new Boolean(row.hasSafeShopping()) ? View.VISIBLE : View.GONE);
        }

        // All type-specific blocks start hidden and the title starts as f_title; the switch then
        // shows at most one block, and a type it does not list keeps these defaults.
        characteristicsText.setVisibility(View.GONE);
        carFeaturesLayout.setVisibility(View.GONE);
        realEstateFeaturesLayout.setVisibility(View.GONE);
        jobFeaturesLayout.setVisibility(View.GONE);

        titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));

        switch (row.getFieldsetType()) {
            // Job ads show position and company, with the company blanked when empty or equal to
            // "undefined", and replace the region with the capitalized f_location. The company
            // goes into the view with the category id.
            case "job":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                TextView jobFeaturePosition = itemView.findViewById(R.id.tv_feature_position);
                TextView jobFeatureCompany = itemView.findViewById(R.id.tv_feature_category);
                jobFeaturePosition.setText(StringUtils.capitalize(row.getFieldsetString("f_position")));
                jobFeatureCompany.setText(StringUtils.isEmpty(row.getFieldsetString("f_company")) || row.getFieldsetString("f_company").equals("undefined") ? "" : row.getFieldsetString("f_company"));
                locationText.setText(StringUtils.capitalize(row.getFieldsetString("f_location")));
                break;
            // CV ads reuse the job block with the position and the capitalized category; the
            // location stays the region name.
            case "curriculum":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                TextView cvFeaturePosition = itemView.findViewById(R.id.tv_feature_position);
                TextView cvFeatureCategory = itemView.findViewById(R.id.tv_feature_category);
                cvFeaturePosition.setText((row.getFieldsetString("f_position")));
                cvFeatureCategory.setText(StringUtils.capitalize(row.getFieldsetString("f_category")));
                break;
            // Real estate types show rooms, baths and area, and each icon and text pair is hidden
            // when its field is empty.
            case "property":
            case "projects":
            case "vacationes":
            case "comercial":
            case "comercial_sale":
            case "rent":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                ImageView realEstateFeatureRoomsIcon = itemView.findViewById(R.id.iv_feature_rooms);
                TextView realEstateFeatureRooms = itemView.findViewById(R.id.tv_feature_rooms);
                ImageView realEstateFeatureBathsIcon = itemView.findViewById(R.id.iv_feature_baths);
                TextView realEstateFeatureBaths = itemView.findViewById(R.id.tv_feature_baths);
                ImageView realEstateFeatureAreaIcon = itemView.findViewById(R.id.iv_feature_area);
                TextView realEstateFeatureArea = itemView.findViewById(R.id.tv_feature_area);
                // Commercial types use the alternate icons in the rooms and baths slots.
                if (row.getFieldsetType().equals("comercial") || row.getFieldsetType().equals("comercial_sale")) {
                    realEstateFeatureRoomsIcon.setImageResource(R.drawable.ic_rooms_alt);
                    realEstateFeatureBathsIcon.setImageResource(R.drawable.ic_baths_alt);
                } else {
                    realEstateFeatureRoomsIcon.setImageResource(R.drawable.ic_list_rooms);
                    realEstateFeatureBathsIcon.setImageResource(R.drawable.ic_list_baths);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_rooms"))) {
                    realEstateFeatureRooms.setText(row.getFieldsetString("f_rooms"));
                    realEstateFeatureRooms.setVisibility(View.VISIBLE);
                    realEstateFeatureRoomsIcon.setVisibility(View.VISIBLE);
                }
                else {
                    realEstateFeatureRooms.setVisibility(View.GONE);
                    realEstateFeatureRoomsIcon.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_bath"))) {
                    realEstateFeatureBaths.setText(row.getFieldsetString("f_bath"));
                    realEstateFeatureBaths.setVisibility(View.VISIBLE);
                    realEstateFeatureBathsIcon.setVisibility(View.VISIBLE);
                }
                else {
                    realEstateFeatureBaths.setVisibility(View.GONE);
                    realEstateFeatureBathsIcon.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_square"))) {
                    // Only the final "2" gets superscript and 75% size: "120 m2" has length 6, so
                    // the span covers index 5 and the text reads as m².
                    SpannableStringBuilder areaString = new SpannableStringBuilder(row.getFieldsetString("f_square") + " m2");
                    areaString.setSpan(new SuperscriptSpan(), areaString.length() -1, areaString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaString.setSpan(new RelativeSizeSpan(0.75f), areaString.length() -1, areaString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    realEstateFeatureArea.setText(areaString);
                    realEstateFeatureArea.setVisibility(View.VISIBLE);
                    realEstateFeatureAreaIcon.setVisibility(View.VISIBLE);
                }
                else {
                    realEstateFeatureArea.setVisibility(View.GONE);
                    realEstateFeatureAreaIcon.setVisibility(View.GONE);
                }

                // The whole block is hidden when none of the three values is present.
                if (realEstateFeatureRooms.getVisibility() == View.GONE && realEstateFeatureBaths.getVisibility() == View.GONE && realEstateFeatureArea.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }

                // Monthly rent is formatted like the price, but with a space after the currency.
                // With a price it is appended as "price - rent"; without one it becomes the only
                // price text. With neither, the price view stays hidden.
                if (!StringUtils.isEmpty(row.getFieldsetString("f_rent"))) {
                    String monthlyRentNumber = "";
                    try {
                        monthlyRentNumber = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(row.getFieldsetString("f_rent")));
                    }
                    catch (NumberFormatException e) {
                        monthlyRentNumber = row.getFieldsetString("f_rent");
                    }
                    String monthlyRentString = currency + " " + monthlyRentNumber;
                    if (price.isEmpty()) {
                        priceText.setText(GenericUtils.fromHtml(monthlyRentString));
                        priceText.setVisibility(View.VISIBLE);
                    }
                    else {
                        priceText.setText(GenericUtils.fromHtml(price + " - " + monthlyRentString));
                    }
                }
                else if (price.isEmpty()) {
                    priceText.setVisibility(View.GONE);
                }

                break;
            // Lots show rooms and lot size; the baths slot is always hidden.
            case "lot":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                ImageView realEstateFeatureRoomsIconLot = itemView.findViewById(R.id.iv_feature_rooms);
                TextView realEstateFeatureRoomsLot = itemView.findViewById(R.id.tv_feature_rooms);
                ImageView realEstateFeatureBathsIconLot = itemView.findViewById(R.id.iv_feature_baths);
                TextView realEstateFeatureBathsLot = itemView.findViewById(R.id.tv_feature_baths);
                ImageView realEstateFeatureAreaIconLot = itemView.findViewById(R.id.iv_feature_area);
                TextView realEstateFeatureAreaLot = itemView.findViewById(R.id.tv_feature_area);
                realEstateFeatureBathsLot.setVisibility(View.GONE);
                realEstateFeatureBathsIconLot.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(row.getFieldsetString("f_rooms"))) {
                    realEstateFeatureRoomsLot.setText(row.getFieldsetString("f_rooms"));
                    realEstateFeatureRoomsLot.setVisibility(View.VISIBLE);
                    realEstateFeatureRoomsIconLot.setVisibility(View.VISIBLE);
                }
                else {
                    realEstateFeatureRoomsLot.setVisibility(View.GONE);
                    realEstateFeatureRoomsIconLot.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_lotsize"))) {
                    SpannableStringBuilder lotSizeString = new SpannableStringBuilder(row.getFieldsetString("f_lotsize") + " m2");
                    lotSizeString.setSpan(new SuperscriptSpan(), lotSizeString.length() -1, lotSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lotSizeString.setSpan(new RelativeSizeSpan(0.75f), lotSizeString.length() -1, lotSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    realEstateFeatureAreaLot.setText(lotSizeString);
                    realEstateFeatureAreaLot.setVisibility(View.VISIBLE);
                    realEstateFeatureAreaIconLot.setVisibility(View.VISIBLE);
                }
                else {
                    realEstateFeatureAreaLot.setVisibility(View.GONE);
                    realEstateFeatureAreaIconLot.setVisibility(View.GONE);
                }
                // The block is hidden when neither rooms nor lot size is present.
                if (realEstateFeatureAreaLot.getVisibility() == View.GONE && realEstateFeatureRoomsLot.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }
                break;
            // Vehicles use "make model" as the title and fill the car block with fuel, mileage
            // with a " km" suffix, and year.
            case "auto":
            case "Moto":
            case "Truck1":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_make") + " " + row.getFieldsetString("f_model")));
                carFeaturesLayout.setVisibility(View.VISIBLE);
                ImageView carFeatureGasIcon = itemView.findViewById(R.id.iv_feature_gas);
                TextView carFeatureGas = itemView.findViewById(R.id.tv_feature_gas);
                ImageView carFeatureKmIcon = itemView.findViewById(R.id.iv_feature_kilometers);
                TextView carFeatureKm = itemView.findViewById(R.id.tv_feature_kilometers);
                ImageView carFeatureDateIcon = itemView.findViewById(R.id.iv_feature_date);
                TextView carFeatureDate = itemView.findViewById(R.id.tv_feature_date);
                if (!StringUtils.isEmpty(row.getFieldsetString("f_fuel"))) {
                    carFeatureGas.setText(row.getFieldsetString("f_fuel"));
                    carFeatureGasIcon.setVisibility(View.VISIBLE);
                    carFeatureGas.setVisibility(View.VISIBLE);
                }
                else {
                    carFeatureGasIcon.setVisibility(View.GONE);
                    carFeatureGas.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_mileage"))) {
                    carFeatureKm.setText(String.format("%s km", row.getFieldsetString("f_mileage")));
                    carFeatureKmIcon.setVisibility(View.VISIBLE);
                    carFeatureKm.setVisibility(View.VISIBLE);
                }
                else {
                    carFeatureKmIcon.setVisibility(View.GONE);
                    carFeatureKm.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(row.getFieldsetString("f_year"))) {
                    carFeatureDate.setText(row.getFieldsetString("f_year"));
                    carFeatureDate.setVisibility(View.VISIBLE);
                    carFeatureDateIcon.setVisibility(View.VISIBLE);
                }
                else {
                    carFeatureDate.setVisibility(View.GONE);
                    carFeatureDateIcon.setVisibility(View.GONE);
                }

                // The block is hidden when none of fuel, mileage or year is present.
                if (carFeatureGas.getVisibility() == View.GONE && carFeatureKm.getVisibility() == View.GONE && carFeatureDate.getVisibility() == View.GONE) {
                    carFeaturesLayout.setVisibility(View.GONE);
                }

                break;
            // These types show the description, stripped of tags and shortened, in the
            // characteristics line when it is not empty.
            case "Wholesale":
            case "Boat":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                if (!StringUtils.isEmpty(row.getFieldsetString("f_descr"))) {
                    characteristicsText.setText(shortenDescription(row.getFieldsetString("f_descr")));
                    characteristicsText.setVisibility(View.VISIBLE);
                }
                break;
            case "general":
            case "autoaccessories":
                titleText.setText(GenericUtils.fromHtml(row.getFieldsetString("f_title")));
                // The used condition is shown with its first letter capitalized unless it is empty
                // or the literal "#used#"; the emptiness check keeps substring(0, 1) from failing.
                // For example "nuevo" becomes "Nuevo".
                if (!StringUtils.isEmpty(row.getUsed()) && !row.getUsed().equals("#used#")) {
                    String characteristicString = row.getUsed().substring(0, 1).toUpperCase() + row.getUsed().substring(1);
                    characteristicsText.setText(characteristicString);
                    characteristicsText.setVisibility(View.VISIBLE);
                }
                break;
        }

        // The title sits 5 dp above a visible characteristics line and 9 dp above the bottom
        // otherwise.
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        if (characteristicsText.getVisibility() == View.VISIBLE) {
            titleParams.bottomMargin = DimenUtils.dpToPx(context, 5);
            titleText.requestLayout();
        }
        else {
            titleParams.bottomMargin = DimenUtils.dpToPx(context, 9);
            titleText.requestLayout();
        }
    }

    // ********** LISTENER methods ***********

    private  void openImageViewer (Ad row, View view) {
        // Opens the viewer with the large versions of the regular image list and that list's size.
        LaunchUtils.launchImageViewerActivity((Activity)context, GenericUtils.getLargeImages(row.getImages()), row.getImages().size(), row, false);

    }
    /**
     * Lets the Lottie view share the button's click handler.
     */
    private  void triggerFavorite(View view) {
        favoriteButton.callOnClick();
    }

    /**
     * The animation direction comes from the state before toggling: a favorite plays backwards at
     * double speed, a non-favorite plays forwards at normal speed. The toggle runs after the
     * animation starts, and the animator listener set in bind reads the new state when the
     * animation ends.
     */
    private void toggleFavorite(Ad row, String biSourceType, View view) {
        final float SPEED = AppPreferences.getInstance().isAdFavorite(row.getId()) ? -2 : 1f;
        favoriteAnimation.setSpeed(SPEED);
        favoriteAnimation.setProgress(0);
        favoriteAnimation.playAnimation();
        AppPreferences.getInstance().toggleAdFavorite(row.getId(), context, row.getBiurl(), biSourceType);
    }

    /**
     * Passes the ad's safe shopping URL to the listener.
     */
    private static void openSafeShopping(AdActionListener listener, Ad row, View view) {
        listener.onSafeShoppingClicked(row.getSafeShoppingURL());
    }

    /**
     * Static and package-visible; forwards the decoded phone and the list flags to the listener.
     */
    static void openChat(AdActionListener listener, String phone, Ad row, boolean isAuctionsList, String biSourceType, View view) {
        listener.onChatClicked(phone, row, isAuctionsList, biSourceType);
    }

    /**
     * An empty number shows a short toast instead of calling the listener.
     */
    private static void callPhone(String phone, AdActionListener listener, Ad row, boolean isAuctionsList, String biSourceType, View view) {
        if (!StringUtils.isEmpty(phone)) {
            listener.onCallClicked(phone, row, isAuctionsList, biSourceType);
        }
        else {
            Toast.makeText(view.getContext(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the main number when the ad marks it mobile, and the second number otherwise.
     */
    private static void openWhatsapp(AdActionListener listener, Ad row, String phone, String whatsappPhone, boolean isAuctionsList, String biSourceType, View view) {
        listener.onWhatsappClicked(row.isMobile() ? phone : whatsappPhone, row, isAuctionsList, biSourceType);
    }

    /**
     * Opens the ad's shoperia link through the launch helper.
     */
    private void openShoperia(Ad row, View view) {
        LaunchUtils.launchURL(this.context, row.getShoperiaUlr());
    }

    /**
     * Sends one tracking request per page change while userScrolled is set. A request also needs a
     * non-empty biurl and a non-empty biSourceType; a missing source type is logged, while a
     * missing biurl alone is not.
     */
    private void sendImageSeen(Ad row, int position, String biSourceType) {
        if (userScrolled) {

            if (row.getBiurl() != null && !row.getBiurl().isEmpty() && biSourceType != null && !biSourceType.isEmpty()) {

                // Counts reports for the bound ad and is incremented before building the URL, so
                // the first report carries images=1.
                imagesSeenCount ++;
                // Turns the list tracking URL into an image-seen URL: the first "/lists" becomes
                // "/images_seen", everything after "&source_type=" (13 characters, so the cut
                // keeps the marker itself) is replaced with biSourceType, then the page's media
                // URL and the running count are appended. The URL is expected to contain that
                // marker.
                String biurlImages = row.getBiurl().replaceFirst("/lists", "/images_seen");
                biurlImages = biurlImages.substring(0, biurlImages.indexOf("&source_type=") + 13) + biSourceType;
                biurlImages += "&image_url=" + imagesAdapter.getMediaUrl(position);
                biurlImages += "&images=" + imagesSeenCount;
                // The tracking URL is requested by loading it as an uncached 1x1 image
                RequestOptions options = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
                Glide.with(context).asDrawable().load(biurlImages).apply(options).into(new ImageView(context));

            } else if (biSourceType == null || biSourceType.isEmpty()){
                Log.e("AdPlatinumViewHolder", "biSourceType null or empty!" );
            }

        }
    }

    /**
     * Returns empty input unchanged. Otherwise it removes anything shaped like an HTML tag, and
     * text over 75 characters is cut to 75, trimmed back to its last space when there is one, and
     * ended with " ...". For example, a 100-character text whose last space within the first 75
     * characters is at index 70 becomes its first 70 characters plus " ...".
     */
    private String shortenDescription(String description) {
        if (StringUtils.isEmpty(description)) {
            return description;
        }
        description = description.replaceAll("<[^>]*>", "");
        if (description.length() > 75) {
            description = description.substring(0, 75);
            int index = description.lastIndexOf(" ");
            if (index != -1) {
                description = description.substring(0, index);
            }
            description += " ...";
        }
        return description;
    }
}
