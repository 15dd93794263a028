/*
 * Binds one Ad into a recycled list card and wires the card's controls. The constructor looks up
 * every child view once, and then bind is called each time the holder is reused. bind fills in the
 * round photo, texts, sold badge, distance and contact buttons. It also replaces every click and
 * animator listener so that none of them keeps the previous ad. Favorite state lives in the
 * AppPreferences singleton: toggleFavorite flips it there and plays the Lottie overlay. The
 * animator listener added in bind then swaps the overlay and the static button and re-reads the
 * stored state.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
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

/**
 * Package-private holder created by the list adapter. Row actions other than favorites go to the
 * AdActionListener passed to bind.
 */
class AdCardViewHolder extends RecyclerView.ViewHolder {
    /**
     * Context of the inflated card, used for resources, the WhatsApp check, fades and the favorite
     * toggle.
     */
    private final Context context;
    /**
     * Lottie overlay shown only while the favorite animation runs; the static favoritesButton is
     * faded back in when it ends.
     */
    private final LottieAnimationView favoriteControlsBar;
    private final ImageButton favoritesButton;
    private final TextView titleText;
    private final TextView locationText;
    private final TextView soldText;
    private final FrameLayout soldLayout;
    private final LinearLayout chatLayout;
    private final LinearLayout callLayout;
    private final LinearLayout whatsappLayout;
    private final LinearLayout safeShoppingLayout;
    private final ImageView locationIcon;
    private final TextView locationTextz;

    private final CircleImageView adPhoto;
    private final TextView jobCategoryText;
    private final TextView companyText;
    private final TextView positionText;
    private final TextView featureCategoryText;
    private final ImageView featureCategoryIcon;

    /**
     * Resolves the child views once per holder; bind only updates them and never searches the
     * layout again.
     */
    public AdCardViewHolder(View adCardLayout) {
        super(adCardLayout);
        context = adCardLayout.getContext();

        favoritesButton =        adCardLayout.findViewById(R.id.ibtn_add_favorites);
        favoriteControlsBar = (LottieAnimationView) adCardLayout.findViewById(R.id.ibtn_add_favorites_lottie );
        titleText =              adCardLayout.findViewById(R.id.tv_title);
        locationText =           adCardLayout.findViewById(R.id.tv_location);
        soldText =               adCardLayout.findViewById(R.id.tv_sold);
        soldLayout =             adCardLayout.findViewById(R.id.fl_sold);
        chatLayout =             adCardLayout.findViewById(R.id.layout_chat_email);
        callLayout =             adCardLayout.findViewById(R.id.layout_call);
        whatsappLayout =         adCardLayout.findViewById(R.id.layout_whatsapp);
        safeShoppingLayout =     adCardLayout.findViewById(R.id.layout_safe_shopping);
        locationIcon =           itemView.findViewById(R.id.iv_distance);
        locationTextz =          itemView.findViewById(R.id.tv_distance);

        adPhoto =               itemView.findViewById(R.id.iv_ad_photo);
        jobCategoryText =         itemView.findViewById(R.id.tv_ad_job_category);
        companyText =            itemView.findViewById(R.id.tv_company);
        positionText =            itemView.findViewById(R.id.tv_feature_position);
        featureCategoryText =   itemView.findViewById(R.id.tv_feature_category);
        featureCategoryIcon =   itemView.findViewById(R.id.iv_feature_category);

    }

    /**
     * isSearch and requestCode are not used for display; they are only forwarded to the listener
     * callbacks and to the favorite toggle.
     */
    void bind(Ad ad, AdActionListener adViewBinder, boolean isSearch, final String requestCode) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adPhoto.getLayoutParams();
        // The photo slot is shown only if the ad has a userimage or companyphoto fieldset or has
        // images. Even then, the branches below may still collapse the slot when no usable URL is
        // found.
        if ( ad.hasFieldset("userimage")
             || ad.hasFieldset("companyphoto")
                || ad.hasImages()){


            params.width = (int) context.getResources().getDimension(R.dimen.ad_job_card_photo);
            adPhoto.setVisibility(View.VISIBLE);
            GlideUrl glideUrl;
            // Prefer the company logo, then the contact photo, then the ad's default image
            if (!ad.getCompanyLogo().isEmpty() && !"//static.listings.example/desktop/images/user-avatar.jpg".equals(ad.getCompanyLogo())) {

                // Each branch builds the same GlideUrl with a fixed User-Agent header, so the
                // image request carries that header instead of the client default.
                glideUrl = new GlideUrl(ad.getCompanyLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());


                ChatGlide.getForContext(Encuentra24Application.getAppContext()).load(glideUrl)
                        .transform(new CircleCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);
            }else if (!ad.getContactPhoto().isEmpty() && !"//static.listings.example/desktop/images/user-avatar.jpg".equals(ad.getContactPhoto())) {

                glideUrl = new GlideUrl(ad.getContactPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());


                ChatGlide.getForContext(Encuentra24Application.getAppContext()).load(glideUrl)
                        .transform(new CircleCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);
            }
            else if(ad.hasImages()){
                // Last choice is the ad's own default image at the "normal" size, cropped to a
                // circle like the other branches.
                glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

                ChatGlide.getForContext(Encuentra24Application.getAppContext()).load(glideUrl)
                        .transform(new CircleCrop())
                        .placeholder(R.drawable.encuentra_placeholder)
                        .error(R.drawable.encuentra_placeholder)
                        .into(adPhoto);
            }
            else {
               // Reached when fieldsets exist but both URLs are empty or the avatar path and the
               // ad has no images.
               resetPhotoLayout(params);
            }
        } else {
            resetPhotoLayout(params);
        }
        // resetPhotoLayout and the load branches only change params, so the new width takes effect
        // only here.
        adPhoto.setLayoutParams(params);
        adPhoto.requestLayout();

        // nullToEmpty also clears text left on a recycled card when the field is absent.
        jobCategoryText.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_category1")));

        // Both views start from the stored state. Progress is set to the last frame (1.0) for
        // favorites and the first (0.0) otherwise, so the overlay matches without playing.
        favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteControlsBar.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteControlsBar.setProgress(favoriteControlsBar.isSelected() ? 1.0f : 0.0f);

        // Tapping the overlay forwards to favoritesButton, so both views share the single
        // toggleFavorite path.
        favoriteControlsBar.setOnClickListener((v) -> clickFavorites(v));

        favoritesButton.setOnClickListener((v) -> toggleFavorite(ad, requestCode, v));

        // Swap the static favorite button for the Lottie animation while it plays
        favoriteControlsBar.removeAllAnimatorListeners();
        // removeAllAnimatorListeners above keeps exactly one listener per bind. Without it,
        // listeners from earlier binds of this holder would pile up and act on old ads.
        favoriteControlsBar.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // When the animation ends, the static button fades back in. The overlay is hidden
                // only after that fade completes, so the card never shows neither view.
                AnimationUtilsE24.fadeIn(AdCardViewHolder.this.context, favoritesButton, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoriteControlsBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                }, R.anim.fade_in_ultra);

                // Re-read after the toggle, so both views show the new stored state.
                favoriteControlsBar.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));

            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // At animation start the static button fades out while the overlay becomes visible
                // on top of it.
                AnimationUtilsE24.fadeOut(AdCardViewHolder.this.context, favoritesButton, null, R.anim.fade_out_ultra);

                favoriteControlsBar.setVisibility(View.VISIBLE);

            }
        });


        // An empty sold tag hides the whole sold frame, not just its text.
        if (!ad.getSoldTag().isEmpty()) {
            soldText.setText(ad.getSoldTag());
            soldLayout.setVisibility(View.VISIBLE);
        } else {
            soldLayout.setVisibility(View.GONE);
        }
        titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
        // A missing company or the literal "undefined" both show as blank text.
        companyText.setText(StringUtils.isEmpty(ad.getFieldsetString("f_company")) || ad.getFieldsetString("f_company").equals("undefined") ? "" : ad.getFieldsetString("f_company"));


        // The distance row appears only for a non-null, non-empty value that is not the string
        // "null"; otherwise icon and text are both hidden.
        if(ad.getFieldsetString("dist")!= null
                && !ad.getFieldsetString("dist").equals("null") && !ad.getFieldsetString("dist").isEmpty()){
            locationIcon.setVisibility(View.VISIBLE);
            // Locale.ROOT keeps a dot as the decimal mark. For example, "3.14159" becomes "a 3.14
            // km".
            String dist = String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist")));
            locationTextz.setText(dist);
            locationTextz.setVisibility(View.VISIBLE);
        }
        else {
            locationIcon.setVisibility(View.GONE);
            locationTextz.setVisibility(View.GONE);
        }


        String phone = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone"));
        String phone2 = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone2"));
        // WhatsApp counts as usable only if one of the two numbers is flagged mobile and
        // GenericUtils.getWhatsAppInstalled returns non-null.
        boolean isWhatsappInstalled = (ad.isMobile() || ad.isMobile2()) && GenericUtils.getWhatsAppInstalled(context) != null;

        // Hidden when the decoded primary phone is empty.
        callLayout.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);
        // The lambdas capture this bind's ad and phones, so a reused holder always acts on its
        // current ad.
        safeShoppingLayout.setOnClickListener((v) -> onSafeShoppingClick(adViewBinder, ad, v));
        chatLayout.setOnClickListener((v) -> onChatClick(adViewBinder, phone, ad, isSearch, requestCode, v));
        callLayout.setOnClickListener((v) -> onCallClick(phone, adViewBinder, ad, isSearch, requestCode, v));
        whatsappLayout.setOnClickListener((v) -> onWhatsappClick(adViewBinder, ad, phone, phone2, isSearch, requestCode, v));

        // Chat is dropped only when both WhatsApp and the safe-shopping action can be shown. For
        // example, with WhatsApp usable and no safe shopping, the card shows chat, call (if a
        // phone exists) and WhatsApp.
        chatLayout.setVisibility( isWhatsappInstalled && ad.hasSafeShopping() ? View.GONE : View.VISIBLE);
        whatsappLayout.setVisibility( isWhatsappInstalled ? View.VISIBLE : View.GONE);
        safeShoppingLayout.setVisibility( ad.hasSafeShopping() ? View.VISIBLE : View.GONE);

        positionText.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_position")));
        featureCategoryText.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_req")));
        // The feature icon follows f_req: it is hidden whenever that text is empty.
        featureCategoryIcon.setVisibility(StringUtils.nullToEmpty(ad.getFieldsetString("f_req")).isEmpty() ? View.GONE : View.VISIBLE);
        locationText.setText(StringUtils.nullToEmpty(ad.getFieldsetString("f_location")));


    }

    /**
     * Delegates to favoritesButton so the overlay and the button run the same toggle.
     */
    private void clickFavorites(View v) {

        favoritesButton.callOnClick();

    }

    /**
     * The speed must be chosen before the toggle, from the old state. An ad already in favorites
     * plays backward at double speed (-2.0), and a new favorite plays forward (1.0).
     */
    private void toggleFavorite(Ad ad, String requestCode, View v) {

        // Play the animation backwards when removing from favorites
        favoriteControlsBar.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2.0f : 1.0f);
        favoriteControlsBar.setProgress(0.0f);
        favoriteControlsBar.playAnimation();

        // The preference is flipped after the animation starts; the animator's end callback later
        // reads this new value.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, ad.getBiurl(), requestCode);
    }

    /**
     * Opens the ad's safe-shopping URL through the listener.
     */
    private static void onSafeShoppingClick(AdActionListener adViewBinder, Ad ad, View v) {

        adViewBinder.onSafeShoppingClicked(ad.getSafeShoppingURL());

    }

    /**
     * Package-visible, unlike the other handlers; it passes the decoded primary phone along with
     * the ad.
     */
    static void onChatClick(AdActionListener adViewBinder, String phone, Ad ad, boolean isSearch, String requestCode, View v) {
        adViewBinder.onChatClicked(phone, ad, isSearch, requestCode);
    }

    /**
     * With an empty number no call is placed; a short toast with the invalid-number message is
     * shown instead.
     */
    private static void onCallClick(String phone, AdActionListener adViewBinder, Ad ad, boolean isSearch, String requestCode, View v) {
        String callString = phone;
        if (!StringUtils.isEmpty(callString)) {
            adViewBinder.onCallClicked(callString, ad, isSearch, requestCode);
        } else {
            Toast.makeText(v.getContext(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    private static void onWhatsappClick(AdActionListener adViewBinder, Ad ad, String phone,String phone2, boolean isSearch, String requestCode, View v) {
        // The primary phone is used when it is flagged mobile, otherwise phone2. The WhatsApp
        // button is only visible when one of the two is mobile.
        String callString = ad.isMobile()? phone : phone2;
        adViewBinder.onWhatsappClicked(callString, ad, isSearch, requestCode);
    }


    /**
     * Keeps the slot in the layout but invisible and 8 dp wide, so neighboring views keep a small
     * fixed gap; the caller applies params.
     */
    private void resetPhotoLayout(RelativeLayout.LayoutParams params) {
        adPhoto.setVisibility(View.INVISIBLE);
        params.width = DimenUtils.dpToPx(8);
    }


}
