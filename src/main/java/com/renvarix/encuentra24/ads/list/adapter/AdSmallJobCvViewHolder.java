/*
 * Binds one ad into a résumé-style card. It loads a photo from the company logo, then the contact
 * photo, then the ad's default image, and shrinks the photo slot and centers the favorite control
 * when none of these applies. It fills the name, position, region, optional distance, sold tag and
 * option badge from the ad's fieldsets. The favorite control is an ImageButton stacked with a
 * Lottie view: a tap on either one plays the animation and toggles the favorite in AppPreferences.
 * Animator listeners hide the button while the animation runs and restore it afterwards, and bind
 * rewrites rules, listeners and visibilities on each call so a recycled row does not keep the
 * previous ad's state.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

/**
 * Views are looked up once per inflated row and stay fixed, while bind swaps their content for
 * each ad shown.
 */
class AdSmallJobCvViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private final CircleImageView adPhoto;
    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteAnimation;
    private final ImageView adOption;
    private final TextView title;
    private final TextView location;
    private final TextView soldLabel;
    private final FrameLayout soldContainer;
    private final ImageView distanceIcon;
    private final TextView distance;
    private final TextView position;
    private final ImageView positionIcon;
    private final TextView description;
    private final TextView cv;
    private final ImageView locationIcon;

    /**
     * If the layout lacks one of these ids, that field is null and bind fails when it first
     * touches it.
     */
    AdSmallJobCvViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        adPhoto = itemView.findViewById(R.id.iv_ad_photo);
        favoriteButton = itemView.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        adOption = itemView.findViewById(R.id.iv_ad_option);
        title = itemView.findViewById(R.id.tv_title);
        location = itemView.findViewById(R.id.tv_location);
        soldLabel = itemView.findViewById(R.id.tv_sold);
        soldContainer = itemView.findViewById(R.id.fl_sold);
        distanceIcon = itemView.findViewById(R.id.iv_distance);
        distance = itemView.findViewById(R.id.tv_distance);
        position = itemView.findViewById(R.id.tv_feature_position);
        positionIcon = itemView.findViewById(R.id.iv_feature_position);
        description = itemView.findViewById(R.id.tv_descrip);
        cv = itemView.findViewById(R.id.tv_cv);
        locationIcon = itemView.findViewById(R.id.iv_location);
    }

    /**
     * The category does not affect the layout; it is only captured for the favorite toggle so that
     * toggleAdFavorite receives it.
     */
    void bind(Ad ad, String category) {

        // The casts require all three views to sit in a RelativeLayout, or a ClassCastException is
        // thrown; these param objects are mutated below and reassigned to their views after the
        // branches.
        RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) adPhoto.getLayoutParams();
        RelativeLayout.LayoutParams favButtonParams = (RelativeLayout.LayoutParams) favoriteButton.getLayoutParams();
        RelativeLayout.LayoutParams favButtonLottie = (RelativeLayout.LayoutParams) favoriteAnimation.getLayoutParams();

        // Even when this test passes, the nested checks can still find no usable image (for
        // example a userimage fieldset with an empty logo, an empty contact photo and no images),
        // and that case falls to the inner else, which matches the outer else.
        if (ad.hasFieldset("userimage") || ad.hasFieldset("companyphoto") || ad.hasImages()) {

            favoriteButton.setPadding(DimenUtils.dpToPx(14), DimenUtils.dpToPx(12), DimenUtils.dpToPx(16), DimenUtils.dpToPx(16));
            // Passing 0 removes CENTER_HORIZONTAL, which a previous no-photo bind of this recycled
            // row may have added.
            favButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            favButtonLottie.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            // The full dimen height is restored here because the no-photo branches shrink the slot
            // to 40dp.
            imageViewParams.height = (int) context.getResources().getDimension(R.dimen.ad_job_card_photo);

            adPhoto.setVisibility(View.VISIBLE);

            // The logo is skipped when it is empty or equals one fixed static image address, and
            // the contact photo is then tried; getCompanyLogo must not return null, since isEmpty
            // is called on it directly.
            if (!ad.getCompanyLogo().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getCompanyLogo())) {
                // Every load in this method sends the same fixed User-Agent header and
                // center-crops, and it uses the placeholder for both loading and error, so a
                // failed load still shows a filled slot.
                GlideUrl glideLoadURL = new GlideUrl(ad.getCompanyLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
                ChatGlide.getForContext(Encuentra24Application.getInstance()).load(glideLoadURL)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);
            } else if (!ad.getContactPhoto().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getContactPhoto())) {
                GlideUrl glideLoadURL = new GlideUrl(ad.getContactPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
                ChatGlide.getForContext(Encuentra24Application.getInstance()).load(glideLoadURL)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);

            } else if (ad.hasImages()) {
                // This branch is reached only when the logo and contact photo are both unusable
                // but hasImages is true; "normal" selects the image size.
                GlideUrl glideLoadURL = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());
                ChatGlide.getForContext(Encuentra24Application.getInstance()).load(glideLoadURL)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);
            } else {

                // With no image, the favorite control is centered and padded 16dp on both sides,
                // and the photo is made INVISIBLE with a 40dp height rather than GONE, so it keeps
                // a small slot.
                favButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                favButtonLottie.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                favoriteButton.setPadding(DimenUtils.dpToPx(16), DimenUtils.dpToPx(12), DimenUtils.dpToPx(16), DimenUtils.dpToPx(16));

                adPhoto.setVisibility(View.INVISIBLE);
                imageViewParams.height = DimenUtils.dpToPx(40);

            }
        } else {
            favButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            favButtonLottie.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            favoriteButton.setPadding(DimenUtils.dpToPx(16), DimenUtils.dpToPx(12), DimenUtils.dpToPx(16), DimenUtils.dpToPx(16));

            adPhoto.setVisibility(View.INVISIBLE);
            imageViewParams.height = DimenUtils.dpToPx(40);
        }

        // Mutating the params does not lay out the views again; setting them back and calling
        // requestLayout applies the rules and height chosen above.
        adPhoto.setLayoutParams(imageViewParams);
        adPhoto.requestLayout();
        favoriteButton.setLayoutParams(favButtonParams);
        favoriteButton.requestLayout();
        favoriteAnimation.setLayoutParams(favButtonLottie);
        favoriteAnimation.requestLayout();

        // The name is built from trimmed parts joined by one space, for example " ana " and "ruiz"
        // give "ana ruiz" before changeStringCase.
        title.setText(GenericUtils.changeStringCase(ad.getFieldsetString("FirstName").trim() + " " + ad.getFieldsetString("LastName").trim()));
        cv.setText(ResourceUtils.getString(R.string.TR_HOJA_DE_VIDA));
        description.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
        // Both views start from the stored favorite state, and the Lottie progress is set to the
        // last frame (1) for a favorite or the first (0) otherwise, so the idle animation matches
        // without playing.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1.0f : 0.0f);
        // A tap on the animation view is forwarded to the button, so both taps reach
        // onFavoriteClick with the ad and category captured in this bind.
        favoriteAnimation.setOnClickListener(this::onFavoriteAnimationClick);
        favoriteButton.setOnClickListener(view -> onFavoriteClick(ad, category, view));
        // Listeners from earlier binds capture older ads, so they are cleared before a new one is
        // added; without this they would pile up on a recycled view.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // When the animation ends the button fades back in, and the animation view is
                // hidden only after that fade ends so there is no empty gap between them.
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

                // By the end of the animation the toggle has been stored, so both views take on
                // the new state here.
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // When the animation starts the button fades out and the animation view is shown
                // in its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }
        });

        // The sold container is shown only for a non-empty tag; getSoldTag must not return null.
        if (!ad.getSoldTag().isEmpty()) {
            soldLabel.setText(ad.getSoldTag());
            soldContainer.setVisibility(View.VISIBLE);
        } else {
            soldContainer.setVisibility(View.GONE);
        }

        position.setText(StringUtils.capitalize(ad.getFieldsetString("f_position")));

        String addressToShow = ad.getRegionName();
        location.setText(addressToShow);

        // A null value, the literal text "null" and an empty value all hide the distance; any
        // other value is parsed by Double.valueOf, which throws NumberFormatException on
        // non-numeric text.
        if(ad.getFieldsetString("dist") != null && !ad.getFieldsetString("dist").equals("null") && !ad.getFieldsetString("dist").isEmpty()){
            distanceIcon.setVisibility(View.VISIBLE);
            // Locale.ROOT keeps '.' as the decimal separator, so "3.456" is shown as "a 3.46 km".
            distance.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            distance.setVisibility(View.VISIBLE);
        }else{
            distanceIcon.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
        }

        // getAdOption(false) yields a drawable resource id, with 0 meaning none; the position and
        // location icons follow the same test, so they appear only alongside an option badge.
        if (ad.getAdOption(false) != 0) {
            adOption.setImageResource(ad.getAdOption(false));
            adOption.setVisibility(View.VISIBLE);
            positionIcon.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            adOption.setVisibility(View.GONE);
            positionIcon.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        }
    }

    private void onFavoriteAnimationClick(View view) {
        favoriteButton.callOnClick();
    }

    /**
     * The speed is chosen from the state before the toggle: an ad that is already a favorite plays
     * in reverse at double rate (-2), and any other ad plays forward (1).
     */
    private void onFavoriteClick(Ad ad, String category, View v) {
        favoriteAnimation.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2.0f : 1.0f);
        favoriteAnimation.setProgress(0.0f);
        favoriteAnimation.playAnimation();
        // The toggle is stored after the animation starts, and the end listener then reads the new
        // state back.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, ad.getBiurl(), category);
    }
}
