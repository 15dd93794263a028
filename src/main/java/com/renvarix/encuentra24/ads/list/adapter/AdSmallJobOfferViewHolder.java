/*
 * Binds one ad to a small job-offer card in a RecyclerView. The constructor looks up every child
 * view once. bind then fills them for each ad: it picks a photo layout or a compact layout, loads
 * the image through Glide, and sets the text and visibility of the title, company, position,
 * location, distance, sold tag and option icons. Holders are recycled, so every branch in bind
 * sets the state of each view it touches. The favorite control is two stacked views, an
 * ImageButton and a Lottie animation. A click on either one reaches toggleFavorite, and an
 * animator listener cross-fades the two views and resyncs their selected state from AppPreferences
 * when the animation ends.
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
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

class AdSmallJobOfferViewHolder extends RecyclerView.ViewHolder {

    /**
     * Taken from the item view and used for resource lookups, the fade animations and the favorite
     * toggle call.
     */
    private final Context context;
    private final CircleImageView photo;
    private final ImageButton favoriteButton;
    /**
     * Overlays favoriteButton and is only made visible while the favorite animation runs.
     */
    private final LottieAnimationView favoriteAnimation;
    private final ImageView optionIcon;
    private final TextView title;
    private final TextView location;
    private final TextView soldText;
    private final FrameLayout soldLayout;
    private final ImageView distanceIcon;
    private final TextView distanceText;
    private final TextView companyText;
    private final TextView featurePositionText;
    private final ImageView featurePositionIcon;
    private final ImageView companyIcon;
    private final ImageView locationIcon;

    AdSmallJobOfferViewHolder(View v) {
        super(v);
        context = v.getContext();
        photo = v.findViewById(R.id.iv_ad_photo);
        favoriteButton = v.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = v.findViewById(R.id.ibtn_add_favorites_lottie);
        optionIcon = v.findViewById(R.id.iv_ad_option);
        title = v.findViewById(R.id.tv_title);
        location = v.findViewById(R.id.tv_location);
        soldText = v.findViewById(R.id.tv_sold);
        soldLayout = v.findViewById(R.id.fl_sold);

        // JOB SPECIFIC
        distanceIcon = itemView.findViewById(R.id.iv_distance);
        // super(v) sets itemView to v, so these lookups search the same root as those above.
        distanceText = itemView.findViewById(R.id.tv_distance);
        companyText = itemView.findViewById(R.id.tv_company);
        featurePositionText = itemView.findViewById(R.id.tv_feature_position);
        featurePositionIcon = itemView.findViewById(R.id.iv_feature_position);
        companyIcon = itemView.findViewById(R.id.iv_company);
        locationIcon = itemView.findViewById(R.id.iv_location);
    }

    /**
     * source is not used for display; it is passed unchanged to toggleAdFavorite when the favorite
     * button is clicked.
     */
    void bind(final Ad ad, String source) {

        // 1. LAYOUTS
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photo.getLayoutParams();
        RelativeLayout.LayoutParams favBtnParams = (RelativeLayout.LayoutParams) favoriteButton.getLayoutParams();
        RelativeLayout.LayoutParams favAnim = (RelativeLayout.LayoutParams) favoriteAnimation.getLayoutParams();

        // Any of these three fields selects the photo layout, but the branch can still fall back
        // to the compact layout when none of the image URLs is usable.
        if (ad.hasFieldset("userimage") ||
                ad.hasFieldset("companyphoto") ||
                ad.hasImages()) {
            favoriteButton.setPadding(DimenUtils.dpToPx(14), DimenUtils.dpToPx(12), DimenUtils.dpToPx(16),
                    DimenUtils.dpToPx(16));
            // A subject of 0 removes the CENTER_HORIZONTAL rule that applyCompactLayout may have
            // added when this holder was bound before.
            favBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0); // delete center
            favAnim.addRule(RelativeLayout.CENTER_HORIZONTAL, 0); // delete center
            params.height = (int) context.getResources().getDimension(R.dimen.ad_job_card_photo);
            // Image source priority is company logo, then contact photo, then the ad's "normal"
            // default image. A logo or contact photo that is empty or equals the avatar path
            // string is skipped.
            photo.setVisibility(View.VISIBLE);

            // USER IMAGE
            if (!ad.getCompanyLogo().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getCompanyLogo())) {
                // The URL is wrapped with a fixed User-Agent header. The placeholder drawable
                // shows while loading and on error, and CenterCrop fills the circular view.
                GlideUrl glideUrl = new GlideUrl(ad.getCompanyLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                // The request is built from the application context, not from the holder's
                // context.
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photo);
            } else if (!ad.getContactPhoto().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getContactPhoto())) {
                GlideUrl glideUrl = new GlideUrl(ad.getContactPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photo);
            } else if (ad.hasImages()) {
                GlideUrl glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photo);
            } else {
                // The ad has one of the fieldsets, but none of the three image sources passed its
                // check.
                applyCompactLayout(params, favBtnParams, favAnim);
            }
        } else {
            applyCompactLayout(params, favBtnParams, favAnim);
        }
        // The three LayoutParams objects were changed in place above; setting them back and
        // requesting layout makes the new height and rules take effect.
        photo.setLayoutParams(params);
        photo.requestLayout();
        favoriteButton.setLayoutParams(favBtnParams);
        favoriteButton.requestLayout();
        favoriteAnimation.setLayoutParams(favAnim);
        favoriteAnimation.requestLayout();

        // Favorite state is looked up by the ad id parsed to a Long, the same key toggleFavorite
        // uses.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(Long.valueOf(ad.getId())));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(Long.valueOf(ad.getId())));
        // Shows the last frame for a favorite and the first frame otherwise, so the still image
        // matches the state without playing.
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1.0f : 0.0f);
        // Both views send clicks through favoriteButton, so there is one toggle path.
        favoriteAnimation.setOnClickListener(view -> triggerFavoriteClick(view));
        favoriteButton.setOnClickListener(view -> toggleFavorite(ad, source, view));
        // Clears listeners from an earlier bind of this recycled holder, so only the current ad's
        // listener resyncs state when the animation ends.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // When the animation starts, the static button fades out and the animation view
                // appears in its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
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
                };

                // Fades the button back in and hides the animation view once the fade ends.
                // Reading the preference again picks up the state that toggleAdFavorite stored.
                AnimationUtilsE24.fadeIn(context, favoriteButton, animationListener, R.anim.fade_in_ultra);
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(Long.valueOf(ad.getId())));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(Long.valueOf(ad.getId())));
            }
        });

        // A non-empty sold tag shows the overlay with that text; otherwise the overlay is hidden.
        if (!ad.getSoldTag().isEmpty()) {
            soldText.setText(ad.getSoldTag());
            soldLayout.setVisibility(View.VISIBLE);
        } else {
            soldLayout.setVisibility(View.GONE);
        }

        // The title may contain HTML markup, so it is converted before display.
        this.title.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
        this.featurePositionText.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_position")));
        // A blank company or the literal string "undefined" is shown as empty text.
        this.companyText.setText(StringUtils.isBlank(ad.getFieldsetString("f_company")) || ad.getFieldsetString("f_company").equals("undefined") ? "" : ad.getFieldsetString("f_company"));
        this.location.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_location")));

        // The distance is shown only when the field is non-null, not the literal "null", and not
        // empty.
        if (ad.getFieldsetString("dist") != null && !ad.getFieldsetString("dist").equals("null") && !ad.getFieldsetString("dist").isEmpty()) {
            distanceIcon.setVisibility(View.VISIBLE);
            // Locale.ROOT keeps a dot as the decimal separator. For example, "3.456" is displayed
            // as "a 3.46 km".
            this.distanceText.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            this.distanceText.setVisibility(View.VISIBLE);
        } else {
            distanceIcon.setVisibility(View.GONE);
            this.distanceText.setVisibility(View.GONE);
        }

        // getAdOption returns a drawable resource id, and 0 means the ad has no option. The option
        // icon and the three small job icons are shown or hidden together.
        if (ad.getAdOption(false) != 0) {
            this.optionIcon.setImageResource(ad.getAdOption(false));
            this.optionIcon.setVisibility(View.VISIBLE);
            this.featurePositionIcon.setVisibility(View.VISIBLE);
            companyIcon.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            this.optionIcon.setVisibility(View.GONE);
            this.featurePositionIcon.setVisibility(View.GONE);
            companyIcon.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the button's click listener so the animation view and the button toggle the
     * same way.
     */
    private void triggerFavoriteClick(View view) {
        favoriteButton.callOnClick();
    }

    private void toggleFavorite(Ad ad, String source, View view) {
        // Speed is chosen from the state before the toggle below. A current favorite plays the
        // animation backwards at twice the speed; otherwise it plays forward at normal speed.
        favoriteAnimation.setSpeed(AppPreferences.getInstance().isAdFavorite(Long.valueOf(ad.getId())) ? -2f : 1f);
        favoriteAnimation.setProgress(0);
        favoriteAnimation.playAnimation();
        // The stored state is flipped only after playback starts; the animator listener later
        // reads it back into both views.
        AppPreferences.getInstance().toggleAdFavorite(Long.valueOf(ad.getId()), context, ad.getBiurl(), source);
    }

    /**
     * Mirrors the photo-layout setup: left padding 16dp instead of 14dp, and both favorite views
     * centered horizontally.
     */
    private void applyCompactLayout(RelativeLayout.LayoutParams params, RelativeLayout.LayoutParams favBtnParams, RelativeLayout.LayoutParams favAnim) {
        favoriteButton.setPadding(DimenUtils.dpToPx(16), DimenUtils.dpToPx(12), DimenUtils.dpToPx(16),
                DimenUtils.dpToPx(16));
        favBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        favAnim.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // INVISIBLE rather than GONE keeps the photo's 40dp slot in the layout for views
        // positioned relative to it.
        photo.setVisibility(View.INVISIBLE);
        params.height = DimenUtils.dpToPx(40);
    }
}
