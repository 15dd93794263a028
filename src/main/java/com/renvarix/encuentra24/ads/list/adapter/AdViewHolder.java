/*
 * Fills one recycled list card for a job-style ad: a photo picked from company logo, contact photo
 * or ad image, a name, category, title, position, requirement, region, an optional sold tag and
 * distance, plus favorite, chat, call, WhatsApp and safe-shopping controls. The constructor looks
 * up every view once. bind then runs each time the holder shows an ad, so it resets every view it
 * touches, including widths, visibilities and listeners, instead of keeping state from the
 * previous ad. Contact actions go to the AdActionListener given to bind, while favorites are
 * toggled in AppPreferences and animated by a Lottie view paired with the favorites button.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.PhoneUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

class AdViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final ImageButton favoritesButton;
    private final LottieAnimationView favoritesLottie;
    private final TextView titleView;
    private final TextView locationView;
    private final TextView soldView;
    private final FrameLayout soldLayout;
    private final LinearLayout chatLayout, callLayout, whatsappLayout, safeShoppingLayout;
    private final ImageView distanceIcon;
    private final TextView distanceView;

    private final CircleImageView photoView;
    private final TextView cvView;
    private final TextView jobCategoryView;
    private final TextView descriptionView;
    private final TextView positionView;
    private final TextView categoryView;
    private final ImageView featureCategoryIcon;


    /**
     * Every id looked up here must exist in the inflated layout, since bind dereferences each
     * field without null checks.
     */
    public AdViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        favoritesButton =  itemView.findViewById(R.id.ibtn_add_favorites);
        favoritesLottie = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        titleView = itemView.findViewById(R.id.tv_title);
        locationView = itemView.findViewById(R.id.tv_location);
        soldView = itemView.findViewById(R.id.tv_sold);
        soldLayout = itemView.findViewById(R.id.fl_sold);
        chatLayout = itemView.findViewById(R.id.layout_chat_email);
        callLayout = itemView.findViewById(R.id.layout_call);
        whatsappLayout = itemView.findViewById(R.id.layout_whatsapp);
        safeShoppingLayout = itemView.findViewById(R.id.layout_safe_shopping);
        distanceIcon = itemView.findViewById(R.id.iv_distance);
        distanceView = itemView.findViewById(R.id.tv_distance);

        photoView = itemView.findViewById(R.id.iv_ad_photo);
        cvView = itemView.findViewById(R.id.tv_cv);
        jobCategoryView = itemView.findViewById(R.id.tv_ad_job_category);
        descriptionView = itemView.findViewById(R.id.tv_descrip);
        positionView = itemView.findViewById(R.id.tv_feature_position);
        categoryView = itemView.findViewById(R.id.tv_feature_category);
        featureCategoryIcon = itemView.findViewById(R.id.iv_feature_category);
    }


    /**
     * topFeature and listName are not displayed; they are only passed through to the chat, call
     * and WhatsApp callbacks, and listName also to the favorite toggle.
     */
    void bind(Ad ad, AdActionListener listener, boolean topFeature, String listName) {
        RelativeLayout.LayoutParams photoViewParams = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
        // The slot is opened when the ad has a user image or company photo fieldset or any images,
        // but the actual source is chosen below; if none of the three sources qualifies, the slot
        // is still collapsed.
        if (ad.hasFieldset("userimage") || ad.hasFieldset("companyphoto") || ad.hasImages()) {
            // Width and right margin are set on every bind because an earlier ad may have left
            // them at zero through hidePhoto on this recycled holder.
            photoViewParams.width = (int) context.getResources().getDimension(R.dimen.ad_job_card_photo);
            photoViewParams.rightMargin = DimenUtils.dpToPx(24);
            photoView.setVisibility(View.VISIBLE);

            // Prefer the company logo, then the contact photo, then the ad's default image
            if (!ad.getCompanyLogo().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getCompanyLogo())) {
                // The logo is skipped when empty or equal to the fixed default avatar URL, so a
                // generic avatar falls through to the contact photo, which gets the same check.
                // Each load sends a fixed User-Agent header through GlideUrl and shows the
                // placeholder both while loading and on error.
                GlideUrl glideUrl = new GlideUrl(ad.getCompanyLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photoView);
            } else if (!ad.getContactPhoto().isEmpty() && !"//static.classifieds.example/desktop/images/user-avatar.jpg".equals(ad.getContactPhoto())) {
                GlideUrl glideUrl = new GlideUrl(ad.getContactPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photoView);
            } else if (ad.hasImages()) {
                // Reached only when logo and contact photo are both unusable; the "normal" size of
                // the default image is requested.
                GlideUrl glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                ChatGlide.getForContext(Encuentra24Application.getAppContext())
                        .load(glideUrl)
                        .transform(new CenterCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(photoView);
            } else {
                hidePhoto(photoViewParams);
            }
        } else {
            hidePhoto(photoViewParams);
        }

        // The parameters were changed in place in whichever branch ran above, so they are applied
        // again here and a layout pass is requested for the new width to take effect.
        photoView.setLayoutParams(photoViewParams);
        photoView.requestLayout();

        cvView.setText(ResourceUtils.getString(R.string.TR_HOJA_DE_VIDA));
        jobCategoryView.setText(StringUtils.capitalize(ad.getFieldsetString("f_category")));
        descriptionView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
        // Button and Lottie view both take their selected state from the stored favorites, and the
        // Lottie progress jumps to its last frame for a favorite or its first otherwise, so a
        // recycled card shows the right state without animating.
        favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoritesLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoritesLottie.setProgress(favoritesLottie.isSelected() ? 1f : 0.0f);
        favoritesLottie.setOnClickListener(this::triggerFavoriteClick);
        favoritesButton.setOnClickListener(v -> toggleFavorite(ad, listName, v));
        // Listeners are cleared first because bind runs again on the same Lottie view for each new
        // ad; otherwise older listeners would pile up and re-read favorites for ads no longer
        // shown.
        favoritesLottie.removeAllAnimatorListeners();
        favoritesLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // When the animation ends the button fades back in, and the Lottie view is hidden
                // only after that fade finishes. Selected states are then re-read from
                // AppPreferences, which toggleFavorite updates right after starting the animation.
                AnimationUtilsE24.fadeIn(context, favoritesButton, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoritesLottie.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }, R.anim.fade_in_ultra);
                favoritesLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                // At start the static button fades out while the Lottie view becomes visible, so
                // the two views swap for the length of the animation.
                AnimationUtilsE24.fadeOut(context, favoritesButton, null, R.anim.fade_out_ultra);
                favoritesLottie.setVisibility(View.VISIBLE);
            }
        });

        // An empty sold tag hides the whole overlay; a non-empty one is shown as given.
        if (!ad.getSoldTag().isEmpty()) {
            soldView.setText(ad.getSoldTag());
            soldLayout.setVisibility(View.VISIBLE);
        } else {
            soldLayout.setVisibility(View.GONE);
        }
        // First and last names are trimmed separately before joining, so an empty first name with
        // last name "Perez" gives " Perez" before changeStringCase adjusts the casing.
        titleView.setText(GenericUtils.changeStringCase(
                ad.getFieldsetString("FirstName").trim()
                        + " "
                        + ad.getFieldsetString("LastName").trim()));
        String distance = ad.getFieldsetString("dist");
        // Shown only when the value is non-null, non-empty and not the literal text "null"; for
        // example "3.456" renders as "a 3.46 km", and Locale.ROOT keeps a dot as the decimal
        // separator on any device locale.
        if (distance != null && !distance.equals("null") && !distance.isEmpty()) {
            distanceIcon.setVisibility(View.VISIBLE);
            distanceView.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceIcon.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        }
        // Both phones are decoded once per bind and captured by the click lambdas below, so a
        // click uses the numbers of the ad bound when the lambdas were set.
        String mainPhone = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone"));
        String secondaryPhone = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone2"));
        // WhatsApp is offered only when at least one phone is flagged mobile and
        // getWhatsAppInstalled returns non-null.
        boolean whatsappEnabled = (ad.isMobile() || ad.isMobile2())
                && (GenericUtils.getWhatsAppInstalled(context) != null);
        callLayout.setVisibility(mainPhone.isEmpty() ? View.GONE : View.VISIBLE);
        safeShoppingLayout.setOnClickListener(v -> openSafeShopping(listener, ad, v));
        chatLayout.setOnClickListener(v -> openChat(listener, mainPhone, ad, topFeature, listName, v));
        callLayout.setOnClickListener(v -> callPhone(mainPhone, listener, ad, topFeature, listName, v));
        whatsappLayout.setOnClickListener(v -> openWhatsapp(listener, ad, mainPhone, secondaryPhone, topFeature, listName, v));
        // Chat is hidden only when WhatsApp and safe shopping are both available; an ad with safe
        // shopping but no installed WhatsApp shows chat and safe shopping, and no WhatsApp row.
        chatLayout.setVisibility(!whatsappEnabled || !ad.hasSafeShopping() ? View.VISIBLE : View.GONE);
        whatsappLayout.setVisibility(whatsappEnabled ? View.VISIBLE : View.GONE);
        safeShoppingLayout.setVisibility(ad.hasSafeShopping() ? View.VISIBLE : View.GONE);

        positionView.setText(StringUtils.capitalize(ad.getFieldsetString("f_position")));
        categoryView.setText(StringUtils.capitalize(ad.getFieldsetString("f_req")));
        // The icon follows the same capitalized value as the category text, so it is hidden
        // whenever that value is empty.
        featureCategoryIcon.setVisibility(StringUtils.capitalize(ad.getFieldsetString("f_req")).isEmpty() ? View.GONE : View.VISIBLE);

        String alternativeAttr = ad.getRegionName();
        locationView.setText(alternativeAttr);
    }

    /**
     * Set as the Lottie view's click handler; callOnClick runs the button's listener directly, so
     * taps on either view reach toggleFavorite with the ad and listName of the current bind.
     */
    private void triggerFavoriteClick(View view) {
        favoritesButton.callOnClick();
    }

    /**
     * The direction is chosen from the stored state before toggleAdFavorite flips it, so this
     * order must be kept; the ad's biurl and the list name travel with the id.
     */
    private void toggleFavorite(Ad ad, String listName, View v) {
        // Play forwards when adding, backwards (faster) when removing
        favoritesLottie.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2.0f : 1.0f);
        favoritesLottie.setProgress(0);
        favoritesLottie.playAnimation();
        AppPreferences.getInstance().toggleAdFavorite(
                ad.getId(), context, ad.getBiurl(), listName);
    }

    /**
     * Only the ad's safe-shopping URL is passed on; the clicked view is not used.
     */
    private static void openSafeShopping(AdActionListener listener, Ad ad, View v) {
        listener.onSafeShoppingClicked(ad.getSafeShoppingURL());
    }

    /**
     * Forwards the main phone, ad, topFeature and listName unchanged; the chat callback gets the
     * main phone even when only the secondary number exists.
     */
    private static void openChat(AdActionListener listener, String mainPhone, Ad ad, boolean topFeature, String listName, View v) {
        listener.onChatClicked(mainPhone, ad, topFeature, listName);
    }

    /**
     * An empty main phone produces a short invalid-number toast instead of calling the listener.
     */
    private static void callPhone(String mainPhone, AdActionListener listener, Ad ad, boolean topFeature, String listName, View v) {
        if (!StringUtils.isEmpty(mainPhone)) {
            listener.onCallClicked(mainPhone, ad, topFeature, listName);
        } else {
            Toast.makeText(v.getContext(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The main phone is sent when the first phone is flagged mobile, otherwise the secondary one;
     * for example, isMobile false and isMobile2 true sends the secondary phone.
     */
    private static void openWhatsapp(AdActionListener listener, Ad ad, String mainPhone, String secondaryPhone, boolean topFeature, String listName, View v) {
        listener.onWhatsappClicked(ad.isMobile() ? mainPhone : secondaryPhone, ad, topFeature, listName);
    }

    /**
     * The view stays INVISIBLE rather than GONE, so it still takes part in layout, while zero
     * width and margin make it take no horizontal space; bind applies these params after this
     * call.
     */
    private void hidePhoto(RelativeLayout.LayoutParams photoViewParams) {
        photoView.setVisibility(View.INVISIBLE);
        photoViewParams.width = 0;
        photoViewParams.rightMargin = 0;
    }

}
