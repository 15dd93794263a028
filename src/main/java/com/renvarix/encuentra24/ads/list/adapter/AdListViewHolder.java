/*
 * Fills one row of an ad list from an Ad model each time the RecyclerView binds or recycles the
 * row. The constructor looks up the row's views once. bind then sets, in order: the favorite icon
 * and its Lottie animation, the sold banner and a spacer, distance and price, and the contact
 * buttons (chosen by fieldset type, phone data and whether Whatsapp is installed). It then fills
 * the feature block for the ad's category and finally sets the title margin. Contact clicks go to
 * the AdActionListener passed to bind; favorite and Shoperia clicks are handled here through
 * AppPreferences and LaunchUtils. Most views whose visibility depends on the ad are set in both
 * branches, so a recycled row does not keep the previous ad's state.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PhoneUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Locale;

/**
 * Holds references to one row's views so that binding does not search the view tree for them
 * again, apart from the feature sub-views that bind looks up itself.
 */
class AdListViewHolder extends RecyclerView.ViewHolder {
    /**
     * Taken from the row view and used for dp-to-pixel conversion, fade animations and launching
     * the Shoperia URL.
     */
    private final Context context;

    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteLottie;
    private final TextView priceText;
    private final TextView titleText;
    private final TextView locationText;
    private final TextView characteristicsText;
    private final TextView soldText;
    private final FrameLayout soldLayout;
    private final LinearLayout chatCallLayout;

    private final LinearLayout chatEmailLayout;
    private final LinearLayout callLayout;
    private final LinearLayout whatsappLayout;
    private final LinearLayout safeShoppingLayout;
    private final LinearLayout shoperiaLayout;
    private final TextView shoperiaText;
    /**
     * Spacer whose height bind sets to 16dp or 32dp; the price section runs last of the sections
     * that size it, so its value is the one that stays.
     */
    private final View dummyView;

    private final RelativeLayout carFeaturesLayout;
    private final RelativeLayout realEstateFeaturesLayout;
    private final RelativeLayout jobFeaturesLayout;
    private final ImageView distanceIcon;
    private final TextView distanceText;

    /**
     * Looks up each cached view once per holder; the children of the car, real-estate and job
     * feature layouts are looked up in bind instead.
     */
    AdListViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        this.favoriteButton = itemView.findViewById(R.id.ibtn_add_favorites);
        this.favoriteLottie = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        this.priceText = itemView.findViewById(R.id.tv_price);
        this.titleText = itemView.findViewById(R.id.tv_title);
        this.locationText = itemView.findViewById(R.id.tv_location);
        this.characteristicsText = itemView.findViewById(R.id.tv_characteristics);
        this.soldText = itemView.findViewById(R.id.tv_sold);
        this.soldLayout = itemView.findViewById(R.id.fl_sold);
        this.chatCallLayout = itemView.findViewById(R.id.layout_chat_call);
        this.chatEmailLayout = itemView.findViewById(R.id.layout_chat_email);
        this.callLayout = itemView.findViewById(R.id.layout_call);
        this.whatsappLayout = itemView.findViewById(R.id.layout_whatsapp);
        this.safeShoppingLayout = itemView.findViewById(R.id.layout_safe_shopping);
        this.shoperiaLayout = itemView.findViewById(R.id.ll_shoperia);
        this.shoperiaText = itemView.findViewById(R.id.tv_shoperia);
        this.dummyView = itemView.findViewById(R.id.dummy_view);

        this.carFeaturesLayout = itemView.findViewById(R.id.main_features_car);
        this.realEstateFeaturesLayout = itemView.findViewById(R.id.main_features_real_estate);
        this.jobFeaturesLayout = itemView.findViewById(R.id.main_features_job);
        this.distanceIcon = itemView.findViewById(R.id.iv_distance);
        this.distanceText = itemView.findViewById(R.id.tv_distance);
    }

    /**
     * providerAvailable and fromOnSiteSearch are not used for display; they are only passed on to
     * the listener callbacks, and fromOnSiteSearch also to the favorite toggle.
     */
    void bind(final Ad ad, final AdActionListener adViewBinder, final boolean providerAvailable, final String fromOnSiteSearch) {

        // Favorites
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        // The Lottie view and the static button both get the stored favorite state, so whichever
        // of them is visible matches the preferences.
        favoriteLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        // Progress 1 shows the animation's last frame (the favorite look) and 0 its first, so the
        // icon shows the current state without playing anything.
        favoriteLottie.setProgress(favoriteLottie.isSelected() ? 1 : 0);

        // Favorites click listeners
        favoriteLottie.setOnClickListener(this::onFavoriteClick);
        // Both favorite views end up in toggleFavorite, because the Lottie click handler calls
        // this button's click; the lambda captures the ad bound now, which replaces the previous
        // ad's listener.
        favoriteButton.setOnClickListener(v -> toggleFavorite(ad, fromOnSiteSearch, v));
        // The holder is reused for many ads, so old listeners are removed first; otherwise each
        // bind would add another listener and every animation would run the fades several times.
        favoriteLottie.removeAllAnimatorListeners();
        favoriteLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // While the Lottie animation plays, the static button fades out and the Lottie
                // view is shown in its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteLottie.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the animation ends, the static button fades back in, and the Lottie view is
                // hidden only once that fade-in has finished, so the icon never disappears
                // completely.
                AnimationUtilsE24.fadeIn(context, favoriteButton, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoriteLottie.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Do nothing
                    }
                }, R.anim.fade_in_ultra);

                // The state is read again here because toggleFavorite changed it in AppPreferences
                // after the animation started.
                favoriteLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }
        });

        // Sold section
        if (!ad.getSoldTag().isEmpty()) {
            // Adjust spacer height
            ((RelativeLayout.LayoutParams) dummyView.getLayoutParams()).height = DimenUtils.dpToPx(context, 32);
            // Changing the layout params object in place does not trigger a layout pass by itself,
            // so requestLayout is needed for the new spacer height to take effect.
            dummyView.requestLayout();

            soldText.setText(ad.getSoldTag());
            soldLayout.setVisibility(View.VISIBLE);
        } else {
            // Adjust spacer height
            ((RelativeLayout.LayoutParams) dummyView.getLayoutParams()).height = DimenUtils.dpToPx(context, 16);
            dummyView.requestLayout();

            soldLayout.setVisibility(View.GONE);
        }

        // Region name
        String regionName = ad.getRegionName();

        // Distance
        locationText.setText(regionName);
        // The distance is hidden when the "dist" field is null, empty, or the literal text "null".
        if (ad.getFieldsetString("dist") == null || ad.getFieldsetString("dist").equals("null") || ad.getFieldsetString("dist").isEmpty()) {
            distanceIcon.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        } else {
            distanceIcon.setVisibility(View.VISIBLE);
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is, e.g.
            // "3.456" becomes "a 3.46 km".
            distanceText.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            distanceText.setVisibility(View.VISIBLE);
        }

        // Price
        String secondaryMask;
        // The currency name is looked up once and reused for the main price and for the rent in
        // the real-estate branch.
        String currencyName = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));
        // A numeric price is formatted with the shared price format; a price that cannot be
        // parsed, e.g. free text, is shown as is. Either way the currency is prefixed with no
        // space and the result is parsed as HTML.
        if (!StringUtils.isEmpty(ad.getFieldsetString("f_price"))) {
            try {
                secondaryMask = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
            } catch (NumberFormatException e) {
                secondaryMask = ad.getFieldsetString("f_price");
            }

            secondaryMask = currencyName + secondaryMask;
            priceText.setText(GenericUtils.fromHtml(secondaryMask));
            priceText.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams) dummyView.getLayoutParams()).height = DimenUtils.dpToPx(context, 16);
            // With a price showing, the spacer is 16dp whatever the sold section chose; without
            // one it is 32dp.
            dummyView.requestLayout();
        } else {
            // An empty secondaryMask tells the real-estate branch below that there is no main
            // price, so the rent can be shown on its own.
            secondaryMask = "";
            priceText.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) dummyView.getLayoutParams()).height = DimenUtils.dpToPx(context, 32);
            dummyView.requestLayout();
        }

        // The two phone fields are decoded separately; the Whatsapp handler later picks one of
        // them based on the ad's mobile flags.
        String phone = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone"));
        String mobile = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone2"));

        // Whatsapp
        final boolean isWhatsappInstalled = (ad.isMobile() || ad.isMobile2()) && (GenericUtils.getWhatsAppInstalled(context) != null);

        // Call
        callLayout.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);

        // Set Safe Shopping button
        safeShoppingLayout.setOnClickListener(v -> onSafeShoppingClick(adViewBinder, ad, v));
        // The click lambdas capture this bind's ad, phone numbers and flags; they replace the
        // previous ad's listeners when the row is recycled.
        chatEmailLayout.setOnClickListener(v -> onChatClick(adViewBinder, phone, ad, providerAvailable, fromOnSiteSearch, v));
        callLayout.setOnClickListener(v -> onCallClick(phone, adViewBinder, ad, providerAvailable, fromOnSiteSearch, v));
        whatsappLayout.setOnClickListener(v -> onWhatsappClick(adViewBinder, ad, phone, mobile, providerAvailable, fromOnSiteSearch, v));

        shoperiaText.setText(ResourceUtils.getString(R.string.TR_COMPRAR_SHOPERIA));
        shoperiaLayout.setOnClickListener(v -> onShoperiaClick(ad, v));
        // Shoperia ads show only the Shoperia button and hide call, Whatsapp, chat and safe
        // shopping, overriding the call visibility set above from the phone number.
        if (ad.getFieldsetType().equals("shoperia")) {
            shoperiaLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.GONE);
            whatsappLayout.setVisibility(View.GONE);
            chatEmailLayout.setVisibility(View.GONE);
            safeShoppingLayout.setVisibility(View.GONE);
        } else {
            shoperiaLayout.setVisibility(View.GONE);
            // Chat is hidden only when Whatsapp and safe shopping are both available; e.g.
            // Whatsapp without safe shopping shows chat and Whatsapp, and with both, Whatsapp and
            // safe shopping replace chat.
            chatEmailLayout.setVisibility(!isWhatsappInstalled || !ad.hasSafeShopping() ? View.VISIBLE : View.GONE);
            whatsappLayout.setVisibility(isWhatsappInstalled ? View.VISIBLE : View.GONE);
            safeShoppingLayout.setVisibility(ad.hasSafeShopping() ? View.VISIBLE : View.GONE);
        }

        //Others layouts Setup
        characteristicsText.setVisibility(View.GONE);
        // All feature blocks and the characteristics line are hidden and the title is reset to
        // f_title before the switch, so each category shows only what its case turns back on.
        // Types without a case keep this plain state.
        carFeaturesLayout.setVisibility(View.GONE);
        realEstateFeaturesLayout.setVisibility(View.GONE);
        jobFeaturesLayout.setVisibility(View.GONE);
        titleText.setText(GenericUtils.fromHtml((ad.getFieldsetString("f_title"))));

        switch (ad.getFieldsetType()) {
            case "auto":
            case "Moto":
            case "Truck1":
                // Vehicle rows use make and model as the title instead of f_title.
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_make") + " " + ad.getFieldsetString("f_model")));
                carFeaturesLayout.setVisibility(View.VISIBLE);

                // These views sit inside the car feature layout and are looked up on every bind of
                // a vehicle ad.
                ImageView fuelIv = itemView.findViewById(R.id.iv_feature_gas);
                TextView fuelTv = itemView.findViewById(R.id.tv_feature_gas);
                ImageView kilometersIv = itemView.findViewById(R.id.iv_feature_kilometers);
                TextView kilometersTv = itemView.findViewById(R.id.tv_feature_kilometers);
                ImageView dateIv = itemView.findViewById(R.id.iv_feature_date);
                TextView dateTv = itemView.findViewById(R.id.tv_feature_date);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_fuel"))) {
                    fuelTv.setText(ad.getFieldsetString("f_fuel"));
                    fuelIv.setVisibility(View.VISIBLE);
                    fuelTv.setVisibility(View.VISIBLE);
                } else {
                    fuelIv.setVisibility(View.GONE);
                    fuelTv.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_mileage"))) {
                    kilometersTv.setText(String.format("%s km", ad.getFieldsetString("f_mileage")));
                    kilometersIv.setVisibility(View.VISIBLE);
                    kilometersTv.setVisibility(View.VISIBLE);
                } else {
                    kilometersIv.setVisibility(View.GONE);
                    kilometersTv.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_year"))) {
                    dateTv.setText(ad.getFieldsetString("f_year"));
                    dateIv.setVisibility(View.VISIBLE);
                    dateTv.setVisibility(View.VISIBLE);
                } else {
                    dateIv.setVisibility(View.GONE);
                    dateTv.setVisibility(View.GONE);
                }

                // If no vehicle detail has a value, the whole feature row is hidden instead of
                // showing an empty block.
                if (fuelTv.getVisibility() == View.GONE && kilometersTv.getVisibility() == View.GONE && dateTv.getVisibility() == View.GONE) {
                    carFeaturesLayout.setVisibility(View.GONE);
                }
                break;
            case "rent":
            case "vacationes":
            case "projects":
            case "property":
            case "comercial":
            case "comercial_sale":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);

                ImageView roomsIv = itemView.findViewById(R.id.iv_feature_rooms);
                TextView roomsTv = itemView.findViewById(R.id.tv_feature_rooms);
                ImageView bathsIv = itemView.findViewById(R.id.iv_feature_baths);
                TextView bathsTv = itemView.findViewById(R.id.tv_feature_baths);
                ImageView squareIv = itemView.findViewById(R.id.iv_feature_area);
                TextView squareTv = itemView.findViewById(R.id.tv_feature_area);

                // The icon images are set on every bind because the same image views are shared by
                // residential, commercial and lot ads.
                if (ad.getFieldsetType().equals("comercial") || ad.getFieldsetType().equals("comercial_sale")) {
                    roomsIv.setImageResource(R.drawable.ic_rooms_alt);
                    bathsIv.setImageResource(R.drawable.ic_baths_alt);
                } else {
                    roomsIv.setImageResource(R.drawable.ic_list_rooms);
                    bathsIv.setImageResource(R.drawable.ic_list_baths);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    roomsTv.setText(ad.getFieldsetString("f_rooms"));
                    roomsTv.setVisibility(View.VISIBLE);
                    roomsIv.setVisibility(View.VISIBLE);
                } else {
                    roomsTv.setVisibility(View.GONE);
                    roomsIv.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_bath"))) {
                    bathsTv.setText(ad.getFieldsetString("f_bath"));
                    bathsTv.setVisibility(View.VISIBLE);
                    bathsIv.setVisibility(View.VISIBLE);
                } else {
                    bathsTv.setVisibility(View.GONE);
                    bathsIv.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_square"))) {
                    // The superscript and 0.75 size spans cover only the last character, so "120"
                    // shows as "120 m" followed by a small raised "2".
                    final SpannableStringBuilder sb = new SpannableStringBuilder(ad.getFieldsetString("f_square") + " m2");
                    final SuperscriptSpan spanSuperScript = new SuperscriptSpan();
                    final RelativeSizeSpan spanSqSize = new RelativeSizeSpan(0.75f);
                    sb.setSpan(spanSuperScript, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(spanSqSize, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    squareTv.setText(sb);
                    squareTv.setVisibility(View.VISIBLE);
                    squareIv.setVisibility(View.VISIBLE);
                } else {
                    squareTv.setVisibility(View.GONE);
                    squareIv.setVisibility(View.GONE);
                }

                // The container is hidden when rooms, baths and area are all missing.
                if (roomsTv.getVisibility() == View.GONE && bathsTv.getVisibility() == View.GONE && squareTv.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }

                // Rent uses a space between currency and amount, unlike the main price. With a
                // main price the row reads "<price> - <currency> <rent>"; without one only the
                // rent is shown.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rent"))) {
                    String mask;
                    try {
                        mask = currencyName + " " + StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
                    } catch (NumberFormatException e) {
                        mask = currencyName + " " + ad.getFieldsetString("f_rent");
                    }

                    if (secondaryMask.isEmpty()) {
                        priceText.setText(GenericUtils.fromHtml(mask));
                        priceText.setVisibility(View.VISIBLE);
                    } else {
                        priceText.setText(GenericUtils.fromHtml(secondaryMask + " - " + mask));
                    }
                } else {
                    // With neither price nor rent, the price line stays hidden.
                    if (secondaryMask.isEmpty()) {
                        priceText.setVisibility(View.GONE);
                    }
                }

                break;
            // Job rows replace the region shown in the location line with the ad's own f_location.
            // A company that is empty or the text "undefined" leaves the second line blank.
            case "job":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);

                TextView positionTv = itemView.findViewById(R.id.tv_feature_position);
                TextView categoryTv = itemView.findViewById(R.id.tv_feature_category);

                positionTv.setText(StringUtils.capitalize(ad.getFieldsetString("f_position")));
                categoryTv.setText(StringUtils.isEmpty(ad.getFieldsetString("f_company")) || ad.getFieldsetString("f_company").equals("undefined") ? "" : ad.getFieldsetString("f_company"));
                locationText.setText(StringUtils.capitalize(ad.getFieldsetString("f_location")));
                break;
            // Unlike job rows, the position is shown uncapitalized and the category line comes
            // from f_category; the location line keeps the region name.
            case "curriculum":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);

                TextView positionTvCurriculum = itemView.findViewById(R.id.tv_feature_position);
                TextView categoryTvCurriculum = itemView.findViewById(R.id.tv_feature_category);

                positionTvCurriculum.setText(ad.getFieldsetString("f_position"));
                categoryTvCurriculum.setText(StringUtils.capitalize(ad.getFieldsetString("f_category")));
                break;
            case "autoaccessories":
            case "general":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));

                // The "#used#" value is skipped as if empty; otherwise the first letter is
                // uppercased, e.g. "used" becomes "Used". The non-empty check makes substring(0,
                // 1) safe.
                if (!StringUtils.isEmpty(ad.getUsed()) && !ad.getUsed().equals("#used#")) {
                    String used = ad.getUsed().substring(0, 1).toUpperCase() + ad.getUsed().substring(1);
                    characteristicsText.setText(used);
                    characteristicsText.setVisibility(View.VISIBLE);
                }
                break;
            // Lots reuse the real-estate views: the rooms slot shows f_rooms with the default
            // rooms icon (a commercial ad may have changed it), the baths slot is always hidden,
            // and the area slot shows f_lotsize.
            case "lot":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);

                ImageView lotBlockIv = itemView.findViewById(R.id.iv_feature_rooms);
                TextView lotBlockTv = itemView.findViewById(R.id.tv_feature_rooms);
                ImageView lotLevelIv = itemView.findViewById(R.id.iv_feature_baths);
                TextView lotLevelTv = itemView.findViewById(R.id.tv_feature_baths);
                ImageView lotAreaIv = itemView.findViewById(R.id.iv_feature_area);
                TextView lotAreaTv = itemView.findViewById(R.id.tv_feature_area);

                lotBlockIv.setImageResource(R.drawable.ic_list_rooms);
                lotLevelTv.setVisibility(View.GONE);
                lotLevelIv.setVisibility(View.GONE);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    lotBlockTv.setText(ad.getFieldsetString("f_rooms"));
                    lotBlockTv.setVisibility(View.VISIBLE);
                    lotBlockIv.setVisibility(View.VISIBLE);
                } else {
                    lotBlockTv.setVisibility(View.GONE);
                    lotBlockIv.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_lotsize"))) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(ad.getFieldsetString("f_lotsize") + " m2");
                    SuperscriptSpan spanSuperScript = new SuperscriptSpan();
                    RelativeSizeSpan spanSqSize = new RelativeSizeSpan(0.75f);
                    sb.setSpan(spanSuperScript, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(spanSqSize, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lotAreaTv.setText(sb);
                    lotAreaTv.setVisibility(View.VISIBLE);
                    lotAreaIv.setVisibility(View.VISIBLE);
                } else {
                    lotAreaTv.setVisibility(View.GONE);
                    lotAreaIv.setVisibility(View.GONE);
                }

                // The baths slot is always hidden for lots, so only block and area decide whether
                // the container stays visible.
                if (lotAreaTv.getVisibility() == View.GONE && lotBlockTv.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }
                break;
            case "Boat":
            case "Wholesale":
                // Boat and Wholesale rows show a shortened plain-text description in the
                // characteristics line.
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_descr"))) {
                    characteristicsText.setText(truncateDescription(ad.getFieldsetString("f_descr")));
                    characteristicsText.setVisibility(View.VISIBLE);
                }
                break;
        }

        // The title's bottom margin is 5dp when the characteristics line is visible and 9dp
        // otherwise. This has to run after the switch, since the switch decides that visibility.
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();

        if (characteristicsText.getVisibility() == View.VISIBLE) {
            // Title bottom margin
            titleParams.bottomMargin = DimenUtils.dpToPx(context, 5);
            titleText.requestLayout();
        } else {
            // Title bottom margin
            titleParams.bottomMargin = DimenUtils.dpToPx(context, 9);
            titleText.requestLayout();
        }
    }

    /**
     * Forwards the Lottie click to the static button, so both views share the single
     * toggleFavorite path.
     */
    private void onFavoriteClick(View view) {
        favoriteButton.callOnClick();
    }

    /**
     * The speed is chosen from the state before the toggle: an ad that is already a favorite plays
     * in reverse at double speed (unfavoriting), otherwise forward at normal speed. The preference
     * is toggled after playAnimation, so the end listener in bind reads the new state.
     */
    private void toggleFavorite(Ad ad, String fromOnSiteSearch, View view) {
        favoriteLottie.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2 : 1);
        favoriteLottie.setProgress(0);
        favoriteLottie.playAnimation();

        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, ad.getBiurl(), fromOnSiteSearch);
    }

    /**
     * Passes only the ad's safe shopping URL to the listener.
     */
    private static void onSafeShoppingClick(final AdActionListener adViewBinder, Ad ad, final View view) {
        adViewBinder.onSafeShoppingClicked(ad.getSafeShoppingURL());
    }

    /**
     * Package-visible, unlike the other click handlers; it forwards everything to the listener
     * without checking the phone number.
     */
    static void onChatClick(final AdActionListener adViewBinder, String phone, Ad ad, final boolean providerAvailable, String fromOnSiteSearch, final View view) {
        adViewBinder.onChatClicked(phone, ad, providerAvailable, fromOnSiteSearch);
    }

    /**
     * bind hides the call button when the decoded phone is empty, so the toast here covers the
     * case where the handler still runs with an empty number.
     */
    private static void onCallClick(String phone, final AdActionListener adViewBinder, final Ad ad, final boolean providerAvailable, String fromOnSiteSearch, final View view) {
        if (!StringUtils.isEmpty(phone)) {
            adViewBinder.onCallClicked(phone, ad, providerAvailable, fromOnSiteSearch);
        } else {
            Toast.makeText(view.getContext(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the first phone when the ad flags it as mobile, otherwise the second; bind only shows
     * this button when at least one of the two flags is set.
     */
    private static void onWhatsappClick(final AdActionListener adViewBinder, Ad ad, String phone, String mobile, final boolean providerAvailable, String fromOnSiteSearch, final View view) {
        adViewBinder.onWhatsappClicked(ad.isMobile() ? phone : mobile, ad, providerAvailable, fromOnSiteSearch);
    }

    /**
     * Opens the ad's Shoperia URL through LaunchUtils with the row's context.
     */
    private void onShoperiaClick(Ad ad, View view) {
        LaunchUtils.launchURL(context, ad.getShoperiaUlr());
    }

    /**
     * Strips HTML tags and truncates the description to at most 75 characters, cut at the last space.
     */
    private String truncateDescription(String description) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(description)) {
            return description;
        }
        // Removes anything from "<" to the next ">"; HTML entities such as "&amp;" are left as
        // they are.
        String descriptionWithoutHtml = description.replaceAll("<[^>]*>", "");
        if (descriptionWithoutHtml.length() > 75) {
            String firstPart = descriptionWithoutHtml.substring(0, 75);
            // E.g. a 100-character text whose last space in the first 75 characters is at index 70
            // keeps 70 characters plus " ...". Without any space, the cut is made at exactly 75,
            // so the result can be up to 79 characters long.
            int lastSpaceIndex = firstPart.lastIndexOf(" ");
            if (lastSpaceIndex != -1) {
                firstPart = firstPart.substring(0, lastSpaceIndex);
            }

            descriptionWithoutHtml = firstPart + " ...";
        }

        return descriptionWithoutHtml;
    }
}
