/*
 * Fills one recycled list card with an Ad: a media pager sized from the screen width, a favorite
 * toggle backed by a Lottie animation, a sold tag, a seller photo, location and distance, price,
 * contact buttons and category-specific feature rows. The RecyclerView adapter calls bind each
 * time the holder is reused. bind resets per-binding state such as scrolledToEnd and
 * imagesSeenCount, and it replaces listeners rather than adding to them, so a recycled card
 * carries nothing over from its previous ad. Contact clicks are forwarded to the AdActionListener
 * given to bind. Page swipes in the media pager can fire a tracking request, which Glide loads as
 * an image.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.detail.media.AdMediaAdapter;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PhoneUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class AdPlatinumPlusViewHolder extends RecyclerView.ViewHolder implements AdMediaAdapter.Callback {
    /**
     * Taken from itemView in the constructor; used for resources, Glide loads, launching
     * activities and building the media adapter.
     */
    private final Context context;
    private final ImageView adOptionIcon;
    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteAnimation;
    private final ViewPager imagePager;
    private final ImageView distanceIcon;
    /**
     * Public, unlike the other views; bind shows it only when the ad has VR images.
     */
    public final ImageButton cardboardButton;
    private final TextView photoCountText;
    private final TextView distanceText;
    private final TextView priceText;
    private final TextView locationText;
    private final TextView titleText;
    private final TextView characteristicsText;
    private final TextView soldText;
    private final PercentFrameLayout soldFrame;
    private final LinearLayout chatEmailLayout;
    private final LinearLayout callLayout;
    private final LinearLayout whatsappLayout;
    private final LinearLayout safeShoppingLayout;
    private final LinearLayout shoperiaLayout;
    private final TextView shoperiaText;
    private final CircleImageView companyLogo;

    /**
     * Player handed to bind; when present, bind passes it to AdMediaAdapter so the pager can play
     * video.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Set by the page-change listener once a drag turns into settling, and cleared only by bind;
     * trackImageView sends nothing until it is true.
     */
    private boolean scrolledToEnd;
    /**
     * Last state reported to onPageScrollStateChanged, kept so the next call can spot a
     * dragging-to-settling transition.
     */
    private int scrollState;
    /**
     * Rebuilt by every bind; trackImageView reads media URLs from it by page position.
     */
    private AdMediaAdapter imagePagerAdapter;
    /**
     * Package-private so the owning adapter can read which page was last shown; updated by
     * setCurrentImage and by onPageSelected.
     */
    int currentImagePosition=0;
    /**
     * Number of tracking requests sent since the last bind; it goes out as the images parameter,
     * so the first tracked swipe sends 1, the next 2.
     */
    private int imagesSeenCount=0;

    // Specific
    private final RelativeLayout carFeaturesLayout;
    private final RelativeLayout realEstateFeaturesLayout;
    private final RelativeLayout jobFeaturesLayout;

    /**
     * Looks up every child view once, so bind only sets content and visibility; the feature rows
     * inside each category block are looked up in bind instead.
     */
    public AdPlatinumPlusViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        adOptionIcon = itemView.findViewById(R.id.iv_ad_option);
        favoriteButton = itemView.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        photoCountText = itemView.findViewById(R.id.tv_ad_num_photos);
        priceText = itemView.findViewById(R.id.tv_price);
        titleText = itemView.findViewById(R.id.tv_title);
        locationText = itemView.findViewById(R.id.tv_location);
        characteristicsText = itemView.findViewById(R.id.tv_characteristics);
        soldText = itemView.findViewById(R.id.tv_sold);
        soldFrame = itemView.findViewById(R.id.fl_sold);
        LinearLayout chatCallLayout = itemView.findViewById(R.id.layout_chat_call);
        chatEmailLayout = itemView.findViewById(R.id.layout_chat_email);
        callLayout = itemView.findViewById(R.id.layout_call);
        whatsappLayout = itemView.findViewById(R.id.layout_whatsapp);
        safeShoppingLayout = itemView.findViewById(R.id.layout_safe_shopping);
        shoperiaLayout = itemView.findViewById(R.id.ll_shoperia);
        shoperiaText = itemView.findViewById(R.id.tv_shoperia);
        //Specific
        carFeaturesLayout = itemView.findViewById(R.id.main_features_car);
        realEstateFeaturesLayout = itemView.findViewById(R.id.main_features_real_estate);
        jobFeaturesLayout = itemView.findViewById(R.id.main_features_job);
        imagePager = itemView.findViewById(R.id.viewpager_ad_detail_images);
        distanceIcon = itemView.findViewById(R.id.iv_distance);
        distanceText = itemView.findViewById(R.id.tv_distance);
        cardboardButton = itemView.findViewById(R.id.ibtn_cardboard);
        companyLogo = itemView.findViewById(R.id.iv_company_logo);
    }

    /**
     * Records the position before moving the pager, so currentImagePosition is correct even when
     * setCurrentItem selects the page it is already on and no onPageSelected callback fires.
     */
    public void setCurrentImage(int pos){
        currentImagePosition = pos;
        imagePager.setCurrentItem(pos);
    }

    /**
     * Required by AdMediaAdapter.Callback; this holder takes no action on it.
     */
    @Override
    public void setOrientation() {

    }

    /**
     * Binds without a player, so the pager gets the AdMediaAdapter constructor that takes no
     * SimpleExoPlayer.
     */
    void bind(Ad ad, AdActionListener adViewBinder, boolean showDividerLine, String source) {
        this.bind(ad, adViewBinder, showDividerLine, source, null);
    }

    /**
     * Rebuilds the whole card for a new ad: the pager adapter, listeners, visibility of every
     * optional section and the texts. Each optional view is explicitly shown or hidden so nothing
     * carries over from the ad previously bound to this holder.
     */
    void bind(Ad ad, AdActionListener adViewBinder, boolean showDividerLine, String source, SimpleExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
        // Per-binding tracking state is reset here so swipes made on a previous ad neither unlock
        // nor number this ad's tracking requests.
        scrolledToEnd = false;
        imagesSeenCount = 0;

        // Image pager setup
        WindowManager wm = (WindowManager) Encuentra24Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams layoutParamsVP = (FrameLayout.LayoutParams) imagePager.getLayoutParams();

        // Keeps a 4:3 landscape ratio from the screen width; multiplying before dividing avoids
        // integer truncation, so a 1080 px wide screen gives 1080 * 360 / 480 = 810 px.
        layoutParamsVP.height = metrics.widthPixels * 360/480;

        imagePager.setLayoutParams(layoutParamsVP);
        imagePager.requestLayout();
        // Only one page on each side of the current page stays alive off screen.
        imagePager.setOffscreenPageLimit(1);

        imagePagerAdapter = (AdMediaAdapter) imagePager.getAdapter();

        // A new adapter is created on every bind because AdMediaAdapter takes the ad in its
        // constructor.
        if (exoPlayer != null) {
            imagePagerAdapter = new AdMediaAdapter(context, this, ad, false, false, exoPlayer);
            imagePager.setAdapter(imagePagerAdapter);
        } else {
            imagePagerAdapter = new AdMediaAdapter(context, this, ad, false, false);
            imagePager.setAdapter(imagePagerAdapter);
        }

        // VR setup
        cardboardButton.setVisibility(View.GONE);
        // The VR button is hidden above this check and shown only when the ad has VR images and
        // the device runs KitKat or later.
        if (!ad.getVrImages().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cardboardButton.setVisibility(View.VISIBLE);
            cardboardButton.setOnClickListener(v -> openImageViewer(ad, v));
        }

        // The image list is set after the adapter is built, and notifyDataSetChanged makes the
        // pager pick it up.
        imagePagerAdapter.setImageUrls(ad.getImages());
        imagePagerAdapter.notifyDataSetChanged();

        // Clears listeners from earlier binds; without this, a recycled holder would update its
        // counter and track swipes for old ads as well.
        imagePager.clearOnPageChangeListeners();
        // The counter and swipe tracking are wired only when there is more than one image; with
        // one image or none, the counter is hidden.
        if (ad.getImages().size() > 1) {
            photoCountText.setVisibility(View.VISIBLE);
            // Starts the counter at page 1 of the adapter's count, since a newly set adapter shows
            // its first page.
            photoCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), 1, imagePagerAdapter.getCount()));
            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Positions are zero-based, so the counter shows position + 1, for example "3
                    // of 5" on position 2.
                    currentImagePosition = position;
                    photoCountText.setText(String.format(ResourceUtils.getString(R.string.TR_NUMERO_FOTOS_PLACEHOLDER), position+1, imagePagerAdapter.getCount()));
                    // Runs on every selection; trackImageView itself decides whether the swipe
                    // counts.
                    trackImageView(ad, position, source);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // A drag that turns into settling means the user swiped to another page. Only
                    // that transition sets scrolledToEnd, and only the next bind clears it.
                    if (scrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                        scrolledToEnd = true;
                    }

                    scrollState = state;
                }
            });
        } else {
            photoCountText.setVisibility(View.GONE);
        }

        // favorites stuff
        adOptionIcon.setImageResource(ad.getAdOption(true));
        // Both favorite views start from the stored favorite state, and the animation is set to
        // its end frame when the ad is already a favorite.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1 : 0);
        // A tap on the animation view is forwarded to favoriteButton, so both taps go through
        // toggleFavorite.
        favoriteAnimation.setOnClickListener(this::onFavoriteClick);
        favoriteButton.setOnClickListener(v -> toggleFavorite(ad, source, v));

        // Listeners are replaced, not added, because the holder is reused; old listeners would
        // still refer to the previous ad.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // While the animation plays, the static button fades out and the animation view
                // takes its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the animation ends, the button fades back in, and the animation view is
                // hidden only after that fade finishes.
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
                // Both views re-read the stored state after the toggle, so their selected state
                // matches what toggleAdFavorite saved.
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }
        });

        // Sold tag
        if (!ad.getSoldTag().isEmpty()) {
            soldText.setText(ad.getSoldTag());
            soldFrame.setVisibility(View.VISIBLE);
        } else {
            soldFrame.setVisibility(View.GONE);
        }

        // Company profile photo
        companyLogo.setVisibility(View.GONE);
        // The logo or contact photo is considered only when the ad has one of these two fieldsets.
        // Real estate and car ads get a category border color; other ads keep the border set by
        // the layout.
        if (ad.hasFieldset("userimage") || ad.hasFieldset("companyphoto")) {
            if (ad.isRealEstate()) {
                // REAL ESTATE profile photo color bound.
                companyLogo.setBorderColor(ContextCompat.getColor(context, R.color.real_estate_new));
            } else if (ad.isCars()) {
                // CAR profile photo color bound.
                companyLogo.setBorderColor(ContextCompat.getColor(context, R.color.autos_new));
            }

            // The company logo takes precedence over the contact photo. Each URL is used only when
            // it is non-empty and differs from one fixed path literal, and each is loaded with a
            // fixed User-Agent header, center-cropped, with the same placeholder and error
            // drawable.
            if (!ad.getCompanyLogo().isEmpty() && !"//static.marketplace.example/desktop/images/user-avatar.jpg".equals(ad.getCompanyLogo())) {
                GlideUrl glideUrl = new GlideUrl(ad.getCompanyLogo(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());
                // company logo active
                ChatGlide.getForContext(Encuentra24Application.getInstance()).load(glideUrl).transform(new CenterCrop()).placeholder(R.drawable.ic_user_photo_placeholder).error(R.drawable.ic_user_photo_placeholder).into(companyLogo);
                companyLogo.setVisibility(View.VISIBLE);
            } else if (!ad.getContactPhoto().isEmpty() && !"//static.marketplace.example/desktop/images/user-avatar.jpg".equals(ad.getContactPhoto())) {
                //contact photo active
                GlideUrl glideUrl = new GlideUrl(ad.getContactPhoto(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                        .build());

                ChatGlide.getForContext(Encuentra24Application.getInstance()).load(glideUrl).transform(new CenterCrop()).placeholder(R.drawable.ic_user_photo_placeholder).error(R.drawable.ic_user_photo_placeholder).into(companyLogo);
                companyLogo.setVisibility(View.VISIBLE);

            }

        }


        // Location and distance
        String regionName = ad.getRegionName();

        locationText.setText(regionName);
        // The distance is hidden when "dist" is missing, empty or the literal text "null".
        if (ad.getFieldsetString("dist") == null || ad.getFieldsetString("dist").equals("null") || ad.getFieldsetString("dist").isEmpty()) {
            distanceIcon.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        } else {
            distanceIcon.setVisibility(View.VISIBLE);
            // Formatted with Locale.ROOT so the decimal separator is always a dot, for example
            // "3.456" becomes "a 3.46 km".
            distanceText.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            distanceText.setVisibility(View.VISIBLE);
        }

        // general features
        String currentPrice = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));

        String price = "";

        // A parseable price goes through the shared price format; text that fails Double parsing
        // is shown as given. The currency is prefixed with no space, so "USD" and "1,500" give
        // "USD1,500". Without a price, the "to be agreed" string is shown.
        if (!StringUtils.isEmpty(ad.getFieldsetString("f_price"))) {
            String currentPriceNum;
            try {
                currentPriceNum = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
            } catch (NumberFormatException nfe) {
                currentPriceNum = ad.getFieldsetString("f_price");
            }

            // price stays empty when there is no sale price, and the rent branch below relies on
            // that to decide how to combine the two values.
            price = currentPrice + currentPriceNum;
            priceText.setText(GenericUtils.fromHtml(price));

            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setText(ResourceUtils.getString(R.string.TR_A_CONVENIR));
            priceText.setVisibility(View.VISIBLE);
        }

        // Buttons
        String adphone = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone"));
        String adphone2 = PhoneUtils.decodePhone(ad.getFieldsetString("f_phone2"));
        // WhatsApp is offered only when at least one phone is mobile and GenericUtils finds
        // WhatsApp installed, which it signals with a non-null result.
        boolean showWhatsapp = (ad.isMobile() || ad.isMobile2()) && GenericUtils.getWhatsAppInstalled(context) != null;

        // Hidden when the first phone decodes to empty; onCallClick still checks the number again
        // before forwarding it.
        callLayout.setVisibility(adphone.isEmpty() ? View.GONE : View.VISIBLE);

        safeShoppingLayout.setOnClickListener(v -> onSafeShoppingClick(adViewBinder, ad, v));
        chatEmailLayout.setOnClickListener(v -> onChatClick(adViewBinder, adphone, ad, showDividerLine, source, v));
        callLayout.setOnClickListener(v -> onCallClick(adphone, adViewBinder, ad, showDividerLine, source, v));
        whatsappLayout.setOnClickListener(v -> onWhatsappClick(adViewBinder, ad, adphone, adphone2, showDividerLine, source, v));

        shoperiaText.setText(ResourceUtils.getString(R.string.TR_COMPRAR_SHOPERIA));
        shoperiaLayout.setOnClickListener(v1 -> onShoperiaClick(ad, v1));

        // A shoperia ad shows only the purchase button and hides every contact option, which
        // overrides the call visibility set above.
        if (ad.getFieldsetType().equals("shoperia")) {
            shoperiaLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.GONE);
            whatsappLayout.setVisibility(View.GONE);
            chatEmailLayout.setVisibility(View.GONE);
            safeShoppingLayout.setVisibility(View.GONE);
        } else {
            shoperiaLayout.setVisibility(View.GONE);
            // Chat is hidden only when both WhatsApp and the safe-shopping button are shown;
            // otherwise it stays visible.
            chatEmailLayout.setVisibility(showWhatsapp && ad.hasSafeShopping() ? View.GONE : View.VISIBLE);
            whatsappLayout.setVisibility(showWhatsapp ? View.VISIBLE : View.GONE);
            safeShoppingLayout.setVisibility(ad.hasSafeShopping() ? View.VISIBLE : View.GONE);
        }

        // specific features
        characteristicsText.setVisibility(View.GONE);
        carFeaturesLayout.setVisibility(View.GONE);
        realEstateFeaturesLayout.setVisibility(View.GONE);
        jobFeaturesLayout.setVisibility(View.GONE);
        titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));

        switch (ad.getFieldsetType()) {
            case "Moto":
            case "auto":
            case "Truck1":
                // Vehicle ads use make and model as the title instead of f_title.
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_make") + " " + ad.getFieldsetString("f_model")));
                carFeaturesLayout.setVisibility(View.VISIBLE);
                // Each feature row shows its icon and text only when the field is non-empty.
                ImageView gasIcon = itemView.findViewById(R.id.iv_feature_gas);
                TextView gasText = itemView.findViewById(R.id.tv_feature_gas);
                ImageView kmIcon = itemView.findViewById(R.id.iv_feature_kilometers);
                TextView kmText = itemView.findViewById(R.id.tv_feature_kilometers);
                ImageView dateIcon = itemView.findViewById(R.id.iv_feature_date);
                TextView dateText = itemView.findViewById(R.id.tv_feature_date);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_fuel"))) {
                    gasText.setText(ad.getFieldsetString("f_fuel"));
                    gasIcon.setVisibility(View.VISIBLE);
                    gasText.setVisibility(View.VISIBLE);
                } else {
                    gasIcon.setVisibility(View.GONE);
                    gasText.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_mileage"))) {
                    kmText.setText(String.format("%s km", ad.getFieldsetString("f_mileage")));
                    kmIcon.setVisibility(View.VISIBLE);
                    kmText.setVisibility(View.VISIBLE);
                } else {
                    kmIcon.setVisibility(View.GONE);
                    kmText.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_year"))) {
                    dateText.setText(ad.getFieldsetString("f_year"));
                    dateText.setVisibility(View.VISIBLE);
                    dateIcon.setVisibility(View.VISIBLE);
                } else {
                    dateText.setVisibility(View.GONE);
                    dateIcon.setVisibility(View.GONE);
                }

                // If fuel, mileage and year are all empty, the car block set visible above is
                // hidden again.
                if (gasText.getVisibility() == View.GONE && kmText.getVisibility() == View.GONE && dateText.getVisibility() == View.GONE) {
                    carFeaturesLayout.setVisibility(View.GONE);
                }

                break;
            case "property":
            case "rent":
            case "comercial":
            case "projects":
            case "vacationes":
            case "comercial_sale":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                ImageView roomsIcon = itemView.findViewById(R.id.iv_feature_rooms);
                TextView roomsText = itemView.findViewById(R.id.tv_feature_rooms);
                ImageView bathsIcon = itemView.findViewById(R.id.iv_feature_baths);
                TextView bathsText = itemView.findViewById(R.id.tv_feature_baths);
                ImageView areaIcon = itemView.findViewById(R.id.iv_feature_area);
                TextView areaText = itemView.findViewById(R.id.tv_feature_area);

                // Commercial types use alternative icons for the rooms and baths rows.
                if (ad.getFieldsetType().equals("comercial") || ad.getFieldsetType().equals("comercial_sale")) {
                    roomsIcon.setImageResource(R.drawable.ic_rooms_alt);
                    bathsIcon.setImageResource(R.drawable.ic_baths_alt);
                } else {
                    roomsIcon.setImageResource(R.drawable.ic_list_rooms);
                    bathsIcon.setImageResource(R.drawable.ic_list_baths);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    roomsText.setText(ad.getFieldsetString("f_rooms"));
                    roomsText.setVisibility(View.VISIBLE);
                    roomsIcon.setVisibility(View.VISIBLE);
                } else {
                    roomsText.setVisibility(View.GONE);
                    roomsIcon.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_bath"))) {
                    bathsText.setText(ad.getFieldsetString("f_bath"));
                    bathsText.setVisibility(View.VISIBLE);
                    bathsIcon.setVisibility(View.VISIBLE);
                } else {
                    bathsText.setVisibility(View.GONE);
                    bathsIcon.setVisibility(View.GONE);
                }

                // The area uses f_square; the last character of the text, the "2" of "m2", is both
                // superscripted and scaled to 75%.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_square"))) {
                    // "2" of "m2" is shown as a smaller superscript
                    SpannableStringBuilder areaStr = new SpannableStringBuilder(ad.getFieldsetString("f_square") + " m2");
                    areaStr.setSpan(new SuperscriptSpan(), areaStr.length() - 1, areaStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaStr.setSpan(new RelativeSizeSpan(0.75f), areaStr.length() - 1, areaStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaText.setText(areaStr);
                    areaText.setVisibility(View.VISIBLE);
                    areaIcon.setVisibility(View.VISIBLE);
                } else {
                    areaText.setVisibility(View.GONE);
                    areaIcon.setVisibility(View.GONE);
                }

                // If rooms, baths and area are all empty, the real-estate block is hidden.
                if (areaText.getVisibility() == View.GONE && bathsText.getVisibility() == View.GONE && roomsText.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }

                // A rent value overrides the price text set earlier. It is formatted like the sale
                // price but joined to the currency with a space; with both present the text
                // becomes "price - rent", for example "USD1,500 - USD 800". With neither present,
                // the "to be agreed" string is shown.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rent"))) {
                    String priceRent;
                    try {
                        priceRent = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
                    } catch (NumberFormatException nfe) {
                        priceRent = ad.getFieldsetString("f_rent");
                    }

                    priceRent = currentPrice + " " + priceRent;
                    if (price.isEmpty()) {
                        priceText.setText(GenericUtils.fromHtml(priceRent));
                        priceText.setVisibility(View.VISIBLE);
                    } else {
                        priceText.setText(GenericUtils.fromHtml(price + " - " + priceRent));
                    }
                } else {
                    if (price.isEmpty()) {
                        priceText.setText(ResourceUtils.getString(R.string.TR_A_CONVENIR));
                        priceText.setVisibility(View.VISIBLE);
                    }
                }

                break;
            case "curriculum":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                TextView positionText = itemView.findViewById(R.id.tv_feature_position);
                TextView categoryText = itemView.findViewById(R.id.tv_feature_category);

                // Curriculum ads put the position as given and the capitalized category into the
                // job rows.
                positionText.setText(ad.getFieldsetString("f_position"));
                categoryText.setText(StringUtils.capitalize(ad.getFieldsetString("f_category")));

                break;
            case "job":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                TextView jobText = itemView.findViewById(R.id.tv_feature_position);
                TextView jobCompanyText = itemView.findViewById(R.id.tv_feature_category);

                jobText.setText(StringUtils.capitalize(ad.getFieldsetString("f_position")));
                // Job ads show the company only when it is non-empty and not the literal
                // "undefined"; they also replace the region name with the capitalized f_location.
                jobCompanyText.setText(!StringUtils.isEmpty(ad.getFieldsetString("f_company")) && !ad.getFieldsetString("f_company").equals("undefined") ? ad.getFieldsetString("f_company") : "");
                locationText.setText(StringUtils.capitalize(ad.getFieldsetString("f_location")));

                break;
            case "general":
            case "autoaccessories":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // The used state is shown with its first letter upper-cased, for example "new"
                // becomes "New"; the literal "#used#" is treated as having no value.
                if (!StringUtils.isEmpty(ad.getUsed()) && !ad.getUsed().equals("#used#")) {
                    String usedVal = ad.getUsed().substring(0, 1).toUpperCase() + ad.getUsed().substring(1);
                    characteristicsText.setText(usedVal);
                    characteristicsText.setVisibility(View.VISIBLE);
                }


                break;
            case "Boat":
            case "Wholesale":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // Boat and wholesale ads show a shortened, tag-stripped description in the
                // characteristics line.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_descr"))) {
                    characteristicsText.setText(getShortDescription(ad.getFieldsetString("f_descr")));
                    characteristicsText.setVisibility(View.VISIBLE);
                }


                break;

            // Lot ads reuse the real-estate views but never show baths. The area comes from
            // f_lotsize, and the block is hidden when both rooms and area are empty.
            case "lot":
                titleText.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                roomsIcon = itemView.findViewById(R.id.iv_feature_rooms);
                roomsText = itemView.findViewById(R.id.tv_feature_rooms);
                bathsIcon = itemView.findViewById(R.id.iv_feature_baths);
                bathsText = itemView.findViewById(R.id.tv_feature_baths);
                areaIcon = itemView.findViewById(R.id.iv_feature_area);
                areaText = itemView.findViewById(R.id.tv_feature_area);

                bathsText.setVisibility(View.GONE);
                bathsIcon.setVisibility(View.GONE);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    roomsText.setText(ad.getFieldsetString("f_rooms"));
                    roomsText.setVisibility(View.VISIBLE);
                    roomsIcon.setVisibility(View.VISIBLE);
                } else {
                    roomsText.setVisibility(View.GONE);
                    roomsIcon.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_lotsize"))) {
                    SpannableStringBuilder areaStr = new SpannableStringBuilder(ad.getFieldsetString("f_lotsize") + " m2");
                    areaStr.setSpan(new SuperscriptSpan(), areaStr.length() - 1, areaStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaStr.setSpan(new RelativeSizeSpan(0.75f), areaStr.length() - 1, areaStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaText.setText(areaStr);
                    areaText.setVisibility(View.VISIBLE);
                    areaIcon.setVisibility(View.VISIBLE);
                } else {
                    areaText.setVisibility(View.GONE);
                    areaIcon.setVisibility(View.GONE);
                }

                if (areaText.getVisibility() == View.GONE && roomsText.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }

                break;
        }


        // Adjust title bottom margin
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        // The title's bottom margin is 5 dp when the characteristics line sits below it and 9 dp
        // otherwise, converted to pixels for the current density.
        if (characteristicsText.getVisibility() == View.VISIBLE) {
            params.bottomMargin = DimenUtils.dpToPx(context, 5);
            titleText.requestLayout();
        } else {
            params.bottomMargin = DimenUtils.dpToPx(context, 9);
            titleText.requestLayout();
        }
    }

    /**
     * Required by AdMediaAdapter.Callback; no action is taken when a video ends.
     */
    @Override
    public void onVideoEnded() {

    }

    private void openImageViewer(Ad ad, View view) {
        // Opens the image viewer with the large versions of the ad's images and the image count.
        LaunchUtils.launchImageViewerActivity((Activity) context, GenericUtils.getLargeImages(ad.getImages()), ad.getImages().size(), ad, false);
    }

    private void onFavoriteClick(View view) {
        favoriteButton.callOnClick();
    }

    private void toggleFavorite(Ad ad, String source, View view) {
        // The speed is chosen before toggleAdFavorite changes the stored state: an ad that is
        // already a favorite gets speed -2, any other gets 1. Reversing these two calls would pick
        // the wrong direction.
        favoriteAnimation.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2 : 1);
        favoriteAnimation.setProgress(0f);
        favoriteAnimation.playAnimation();

        // Stores the new favorite state. The animator listener set in bind then re-reads it when
        // the animation ends.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, ad.getBiurl(), source);
    }

    private static void onSafeShoppingClick(AdActionListener adViewBinder, Ad ad, View view) {
        // Forwards only the ad's safe-shopping URL; the listener decides what to open.
        adViewBinder.onSafeShoppingClicked(ad.getSafeShoppingURL());
    }

    /**
     * Package-private and static; the captured values go to the listener unchanged.
     */
    static void onChatClick(AdActionListener adViewBinder, String adphone, Ad ad, boolean showDividerLine, String source, View view) {
        adViewBinder.onChatClicked(adphone, ad, showDividerLine, source);
    }

    private static void onCallClick(String adphone, AdActionListener adViewBinder, Ad ad, boolean showDividerLine, String source, View view) {
        // An empty decoded number shows a short "invalid phone number" toast instead of calling
        // the listener.
        if (!StringUtils.isEmpty(adphone)) {
            adViewBinder.onCallClicked(adphone, ad, showDividerLine, source);
        } else {
            Toast.makeText(view.getContext(), ResourceUtils.getString(R.string.TR_NUMERO_DE_TELEFONO_NO_VALIDO), Toast.LENGTH_SHORT).show();
        }
    }

    private static void onWhatsappClick(AdActionListener adViewBinder, Ad ad, String adPhone, String adPhone2, boolean showDividerLine, String source, View view) {
        // The first phone is used when it is mobile; otherwise the second is assumed to be the
        // mobile one, as the showWhatsapp check in bind allows.
        String whatsapp = ad.isMobile() ? adPhone : adPhone2;
        adViewBinder.onWhatsappClicked(whatsapp, ad, showDividerLine, source);
    }

    private void onShoperiaClick(Ad ad, View view1) {
        // Opens the ad's shoperia URL through LaunchUtils.
        LaunchUtils.launchURL(context, ad.getShoperiaUlr());
    }

    private void trackImageView(Ad ad, int currentPosition, String biSource) {
        // Nothing is tracked before the user has swiped in this binding; a missing source is
        // logged, and a missing BI URL is silently skipped.
        if (scrolledToEnd) {
            if (ad.getBiurl() == null || ad.getBiurl().isEmpty() || biSource == null || biSource.isEmpty()) {
                if (biSource == null || biSource.isEmpty()) {
                    Log.e("AdPlatinumViewHolder", "biSourceType null or empty!");
                }

            } else {
                // The count is raised before the URL is built, so the first tracked swipe reports
                // images=1.
                imagesSeenCount++;
                // Derives the tracking URL from the BI URL: the first "/lists" becomes
                // "/images_seen", everything after "&source_type=" (13 characters) is dropped, and
                // the source, the current media URL and the count are appended. For example
                // "…/lists?a=1&source_type=x&b=2" with source "feed" becomes
                // "…/images_seen?a=1&source_type=feed&image_url=…&images=1".
                String url = ad.getBiurl().replaceFirst("/lists", "/images_seen");
                int sourcePos = url.indexOf("&source_type=") + 13;
                String newUrl = url.substring(0, sourcePos);
                newUrl += biSource;

                newUrl += "&image_url=" + imagePagerAdapter.getMediaUrl(currentPosition);
                newUrl += "&images=" + imagesSeenCount;

                // The tracking URL is requested as a 1x1 image
                RequestOptions requestOptions = new RequestOptions()
                        .override(1, 1)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .priority(Priority.LOW);

                // The 1x1 load goes into a throwaway ImageView. With memory and disk caching off,
                // the URL is fetched on each request instead of being served from cache.
                Glide.with(context).asDrawable().load(newUrl).apply(requestOptions).into(new ImageView(context));
            }
        }
    }

    /**
     * Returns empty input unchanged. Otherwise strips anything between angle brackets; text over
     * 75 characters is cut to 75, trimmed back to its last space when there is one, and ended with
     * " ...". A 100-character plain text therefore keeps the words that fit in its first 75
     * characters.
     */
    private String getShortDescription(String htmlDescription) {
        if (StringUtils.isEmpty(htmlDescription))
            return htmlDescription;

        String str = htmlDescription.replaceAll("<[^>]*>", "");
        if (str.length() > 75) {
            str = str.substring(0, 75);
            int index = str.lastIndexOf(" ");
            if (index != -1)
                str = str.substring(0, index);
            str += " ...";
        }
        return str;
    }

}
