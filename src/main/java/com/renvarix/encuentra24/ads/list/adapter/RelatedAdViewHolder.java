/*
 * Binds a RelatedAd into a small card. It loads the image with a cross-fade, sets a transition
 * name equal to the ad id, and shows the title and price only when they are present. The category
 * string chooses which one of three feature blocks (car, real estate, job), or a single
 * characteristics line, to fill. Every block and the characteristics line are hidden first, and
 * only the matching case turns one on, so a recycled card never keeps another category's block.
 * The favorite control pairs an ImageButton with a Lottie view: both taps reach onFavoriteClick,
 * and animator listeners swap the two views around the animation.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.RelatedAd;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;

/**
 * Only the top-level views are cached; the views inside each feature block are looked up with
 * itemView.findViewById on each bind, inside the case that uses them.
 */
class RelatedAdViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private final ImageView adPhoto;
    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteAnimation;
    private final TextView price;
    private final TextView title;
    private final TextView characteristics;

    /**
     * After bind, at most one of these three containers is visible.
     */
    private final LinearLayout carFeatures;
    private final LinearLayout realEstateFeatures;
    private final RelativeLayout jobFeatures;

    RelatedAdViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        adPhoto = itemView.findViewById(R.id.iv_ad_photo);
        favoriteButton = itemView.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        price = itemView.findViewById(R.id.tv_price);
        title = itemView.findViewById(R.id.tv_title);
        characteristics = itemView.findViewById(R.id.tv_characteristics);
        carFeatures = itemView.findViewById(R.id.main_features_car_small);
        realEstateFeatures = itemView.findViewById(R.id.main_features_real_estate_small);
        jobFeatures = itemView.findViewById(R.id.main_features_job_small);
    }

    /**
     * The category is switched on as a string, so a null category throws NullPointerException; an
     * unknown category leaves only the image, title and price showing.
     */
    void bind(RelatedAd ad, String category) {
        // Using the ad id as the transition name lets a shared-element transition pair this image
        // with a view of the same name.
        ViewCompat.setTransitionName(adPhoto, String.valueOf(ad.getId()));
        // The load sends a fixed User-Agent header, uses the row's context, lets Glide pick the
        // disk cache policy and cross-fades in, with the placeholder drawable shown both while
        // loading and on error.
        GlideUrl glideLoadURL = new GlideUrl(ad.getImg(), new LazyHeaders.Builder()
                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
        ChatGlide.getForContext(context).load(glideLoadURL)
                .centerCrop()
                .placeholder(R.drawable.encuentra_placeholder)
                .error(R.drawable.encuentra_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).transition(DrawableTransitionOptions.withCrossFade())
                .into(adPhoto);

        // Both views start from the stored favorite state; progress 1 shows the favorite end frame
        // and 0 the start frame, without playing the animation.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1.0f : 0.0f);
        // A tap on the animation view is forwarded to the button, so both taps reach
        // onFavoriteClick with this bind's ad.
        favoriteAnimation.setOnClickListener(this::onFavoriteAnimationClick);
        favoriteButton.setOnClickListener(v -> onFavoriteClick(ad, v));
        // Clearing first stops listeners from earlier binds, which capture older ads, from piling
        // up on a recycled view.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // When the animation ends the button fades back in, and the animation view is
                // hidden only once that fade finishes.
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

                // The toggle has been stored by now, so both views are set to the new state.
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // When the animation starts the button fades out and the animation view takes its
                // place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }
        });

        // An empty title or price hides its view rather than showing blank text.
        if (!StringUtils.isEmpty(ad.getTitle())) {
            title.setText(ad.getTitle());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(ad.getPrice())) {
            price.setText(ad.getPrice());
            price.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.GONE);
        }

        // These resets run before the switch, so each case only has to turn on what it fills.
        characteristics.setVisibility(View.GONE);

        carFeatures.setVisibility(View.GONE);
        realEstateFeatures.setVisibility(View.GONE);
        jobFeatures.setVisibility(View.GONE);

        switch (category) {
            case "general":
            case "autoaccessories":
                // The "Nuevo" label is shown only when getUsed is exactly "1"; any other value
                // leaves the characteristics line hidden.
                if (!StringUtils.isEmpty(ad.getUsed()) && ad.getUsed().equals("1")) {
                    characteristics.setText(ResourceUtils.getString(R.string.TR_NUEVO));
                    characteristics.setVisibility(View.VISIBLE);
                }
                break;

            case "projects":
            case "vacationes":
            case "rent":
            case "property":
            case "comercial_sale":
            case "comercial":

                // The block is shown first and hidden again below if neither rooms nor area has a
                // value.
                realEstateFeatures.setVisibility(View.VISIBLE);
                TextView featureRooms = itemView.findViewById(R.id.tv_feature_rooms);
                TextView featureArea = itemView.findViewById(R.id.tv_feature_area);
                View thirdSeparator = itemView.findViewById(R.id.separator_third);

                if (!StringUtils.isEmpty(ad.getRooms())) {
                    // For example, rooms "3" gives "3 " followed by the short rooms string.
                    featureRooms.setText(String.format("%s %s", ad.getRooms(), ResourceUtils.getString(R.string.TR_HABITACIONES_SHORT)));
                    featureRooms.setVisibility(View.VISIBLE);
                    thirdSeparator.setVisibility(View.VISIBLE);
                } else {
                    featureRooms.setVisibility(View.GONE);
                    thirdSeparator.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getSquare())) {
                    // For "120" the text is "120 m2" with length 6, so both spans cover only the
                    // final "2", which becomes a superscript at 0.75 size.
                    SpannableStringBuilder built = new SpannableStringBuilder(ad.getSquare() + " m2");
                    built.setSpan(new SuperscriptSpan(), built.length() - 1, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    built.setSpan(new RelativeSizeSpan(0.75f), built.length() - 1, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    featureArea.setText(built);
                    featureArea.setVisibility(View.VISIBLE);

                    // The area branch sets the separator last, so its final visibility depends on
                    // the area value alone.
                    thirdSeparator.setVisibility(View.VISIBLE);
                } else {
                    featureArea.setVisibility(View.GONE);
                    thirdSeparator.setVisibility(View.GONE);
                }

                // If both views are GONE the whole block is collapsed, leaving no empty row.
                if (featureRooms.getVisibility() == View.GONE && featureArea.getVisibility() == View.GONE) {
                    realEstateFeatures.setVisibility(View.GONE);
                }

                break;

            case "Boat":
            case "Wholesale":
                // Boat and Wholesale cards show the description as the characteristics line, and
                // only when it is non-empty.
                if (!StringUtils.isEmpty(ad.getDescr())) {
                    characteristics.setText(ad.getDescr());
                    characteristics.setVisibility(View.VISIBLE);
                }
                break;

            case "Moto":
            case "auto":
            case "Truck1":

                // The block is shown first and collapsed below if fuel, mileage and year are all
                // empty.
                carFeatures.setVisibility(View.VISIBLE);

                TextView featureGas = itemView.findViewById(R.id.tv_feature_gas);
                TextView featureKilometers = itemView.findViewById(R.id.tv_feature_kilometers);
                TextView featureDate = itemView.findViewById(R.id.tv_feature_date);

                View firstSeparator = itemView.findViewById(R.id.separator_first);
                View secondSeparator = itemView.findViewById(R.id.separator_second);

                if (!StringUtils.isEmpty(ad.getFuel())) {
                    featureGas.setText(ad.getFuel());
                    featureGas.setVisibility(View.VISIBLE);
                    firstSeparator.setVisibility(View.VISIBLE);
                } else {
                    firstSeparator.setVisibility(View.GONE);
                    featureGas.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getMileage())) {
                    // A mileage of "85000" is shown as "85000 km".
                    featureKilometers.setText(String.format("%s km", ad.getMileage()));
                    featureKilometers.setVisibility(View.VISIBLE);
                    secondSeparator.setVisibility(View.VISIBLE);
                } else {
                    featureKilometers.setVisibility(View.GONE);
                    secondSeparator.setVisibility(View.GONE);
                }

                // The year branch sets secondSeparator last, so its final visibility depends on
                // the year value alone.
                if (!StringUtils.isEmpty(ad.getYear())) {
                    featureDate.setText(ad.getYear());
                    featureDate.setVisibility(View.VISIBLE);
                    secondSeparator.setVisibility(View.VISIBLE);
                } else {
                    featureDate.setVisibility(View.GONE);
                    secondSeparator.setVisibility(View.GONE);
                }

                // The block collapses only when all three feature views are GONE.
                if (featureGas.getVisibility() == View.GONE && featureKilometers.getVisibility() == View.GONE && featureDate.getVisibility() == View.GONE) {
                    carFeatures.setVisibility(View.GONE);
                }
                break;

            // This case has no emptiness checks, so the job block stays visible even when the
            // position and category are both empty; the position is shown as-is and the category
            // is capitalized.
            case "curriculum":
                jobFeatures.setVisibility(View.VISIBLE);

                TextView featurePosition = itemView.findViewById(R.id.tv_feature_position);
                TextView featureCategory = itemView.findViewById(R.id.tv_feature_category);

                featurePosition.setText(ad.getPosition());
                featureCategory.setText(StringUtils.capitalize(ad.getCategory()));
                break;

            case "job":
                jobFeatures.setVisibility(View.VISIBLE);

                TextView featurePositionNoCurriculum = itemView.findViewById(R.id.tv_feature_position);
                TextView featureCategoryNoCurriculum = itemView.findViewById(R.id.tv_feature_category);

                featurePositionNoCurriculum.setText(StringUtils.capitalize(ad.getPosition()));
                // A company that is empty or the literal "undefined" gives empty text, and the
                // block is still shown.
                featureCategoryNoCurriculum.setText(!StringUtils.isEmpty(ad.getCompany()) && !ad.getCompany().equals("undefined") ? ad.getCompany() : "");
                break;

            // Lots reuse the rooms and area views of the real-estate block, with the area taken
            // from getLotsize and formatted with the same superscript "2".
            case "lot":
                realEstateFeatures.setVisibility(View.VISIBLE);
                TextView featurePositionLots = itemView.findViewById(R.id.tv_feature_rooms);
                TextView featureCategoryLots = itemView.findViewById(R.id.tv_feature_area);
                View thirdSeparatorLots = itemView.findViewById(R.id.separator_third);

                if (!StringUtils.isEmpty(ad.getRooms())) {
                    featurePositionLots.setText(String.format("%s %s", ad.getRooms(), ResourceUtils.getString(R.string.TR_HABITACIONES_SHORT)));
                    featurePositionLots.setVisibility(View.VISIBLE);
                    thirdSeparatorLots.setVisibility(View.VISIBLE);
                } else {
                    featurePositionLots.setVisibility(View.GONE);
                    thirdSeparatorLots.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getLotsize())) {
                    SpannableStringBuilder built = new SpannableStringBuilder(ad.getLotsize() + " m2");
                    built.setSpan(new SuperscriptSpan(), built.length() - 1, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    built.setSpan(new RelativeSizeSpan(0.75f), built.length() - 1, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    featureCategoryLots.setText(built);
                    featureCategoryLots.setVisibility(View.VISIBLE);

                    // Here too the lot-size branch sets the separator last, so it follows the lot
                    // size alone.
                    thirdSeparatorLots.setVisibility(View.VISIBLE);
                } else {
                    featureCategoryLots.setVisibility(View.GONE);
                    thirdSeparatorLots.setVisibility(View.GONE);
                }

                // If both views are GONE the block is collapsed.
                if (featureCategoryLots.getVisibility() == View.GONE && featurePositionLots.getVisibility() == View.GONE) {
                    realEstateFeatures.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void onFavoriteAnimationClick(View view) {
        favoriteButton.callOnClick();
    }

    private void onFavoriteClick(RelatedAd ad, View v) {
        // The state is read before the toggle: an ad that is already a favorite plays in reverse
        // at double rate (-2), and any other ad plays forward (1).
        favoriteAnimation.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2.0f : 1.0f);
        favoriteAnimation.setProgress(0.0f);
        favoriteAnimation.playAnimation();
        // The toggle runs after the animation starts, and the end listener re-reads the result.
        // This card passes null and the fixed source "detail", where AdSmallJobCvViewHolder passes the ad's
        // biurl and the bound category.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, null, "detail");
    }
}
