/*
 * Fills one compact list row from an Ad: it loads the main image with Glide and shows favourite
 * state, sold tag, region, distance, price, an option icon and extra details that depend on the
 * ad's fieldset type. RecyclerView reuses holders, so bind shows or hides every optional view on
 * each call, and it replaces the click and animator listeners it captured for the previous ad. The
 * favourite star uses two views, a static ImageButton and a Lottie animation. Taps on the Lottie
 * are forwarded to the button, whose handler plays the animation and toggles the stored favourite
 * in AppPreferences. The animator listener swaps the two views during playback and re-reads the
 * stored state when it ends.
 */
package com.renvarix.encuentra24.ads.list.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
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
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Locale;

/**
 * View references are looked up once in the constructor, so bind only changes their content and
 * visibility; the vehicle, property and job detail children are still found on each bind.
 */
class AdSmallViewHolder extends RecyclerView.ViewHolder
{
    private final ImageView adImage;
    private final ImageButton favoritesButton;
    private final LottieAnimationView favoritesLottie;
    private final ImageView optionIcon;
    private final TextView priceView;
    private final TextView titleView;
    private final TextView locationView;
    private final TextView characteristicsView;
    private final TextView soldView;
    private final PercentFrameLayout soldLayout;
    private final RelativeLayout realEstateFeaturesLayout;
    private final RelativeLayout carFeaturesLayout;
    private final RelativeLayout jobFeaturesLayout;
    private final ImageView distanceIcon;
    private final TextView distanceView;
    /**
     * Item view's context, used for Glide, colours and the favourite fade animations.
     */
    private final Context context;

    /**
     * Constructor.
     *
     * @param itemView Vista del "node" del listado.
     */
    AdSmallViewHolder(View itemView)
    {
        super(itemView);
        context = itemView. getContext();
        adImage = itemView. findViewById(R.id.iv_ad_photo);
        favoritesButton = itemView. findViewById(R.id.ibtn_add_favorites);
        favoritesLottie = itemView. findViewById(R.id.ibtn_add_favorites_lottie);
        optionIcon = itemView. findViewById(R.id.iv_ad_option);
        priceView = itemView. findViewById(R.id.tv_price);
        titleView = itemView. findViewById(R.id.tv_title);
        locationView = itemView. findViewById(R.id.tv_location);
        characteristicsView = itemView. findViewById(R.id.tv_characteristics);
        soldView = itemView. findViewById(R.id.tv_sold);
        soldLayout = itemView. findViewById(R.id.fl_sold);
        carFeaturesLayout = itemView. findViewById(R.id.main_features_car_small);
        realEstateFeaturesLayout = itemView. findViewById(R. id.main_features_real_estate_small);
        jobFeaturesLayout = itemView. findViewById(R.id.main_features_job_small);
        distanceIcon = itemView. findViewById(R.id.iv_distance);
        distanceView = itemView. findViewById(R.id.tv_distance);
    }

    /**
     * Rellena la vista con los datos del anuncio.
     *
     * @param ad Objeto con los datos del anuncio.
     */
    void bind(Ad ad, String Tab)
    {
        // The ad id becomes the image's transition name, so each row's image carries a distinct
        // name for shared-element transitions.
        ViewCompat.setTransitionName(adImage, String.valueOf(ad.getId()));
        // Requests the "normal" size of the ad's default image and sends a fixed User-Agent header
        // with the request.
        final GlideUrl glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder().addHeader("User-Agent",("Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")).build());

        // Carga la imagen principal de anuncio.
        ChatGlide.getForContext(context).load(glideUrl).centerCrop() .placeholder(R.drawable.encuentra_placeholder).error(R. drawable.encuentra_placeholder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).transition(DrawableTransitionOptions.withCrossFade()) .into(adImage);

        // Actualiza el estado de la imagen: favorito o no.
        favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        // Both star views take the same stored state, and the Lottie jumps to its last frame (1)
        // when the ad is a favourite or its first (0) otherwise, so nothing animates on bind.
        favoritesLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoritesLottie.setProgress(favoritesLottie.isSelected() ? 1 : 0);
        // Lottie taps are forwarded to the button, so both views run the same toggle handler.
        favoritesLottie. setOnClickListener(this:: onFavoritesClicked);
        // The lambda captures this bind's ad and tab, so it must be set again on every bind of a
        // reused holder.
        favoritesButton.setOnClickListener((view) -> toggleFavorite(ad, Tab, view));

        // Alterna el lottie y el botón mientras dura la animación de la estrella.
        favoritesLottie.removeAllAnimatorListeners();
        // Listeners are cleared just above; without that, each rebind would stack another listener
        // that reads an older ad's id.
        favoritesLottie.addAnimatorListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // When playback ends, the static button fades back in and the Lottie is hidden
                // only after that fade finishes, so the star never vanishes between the two views.
                AnimationUtilsE24. fadeIn(context, favoritesButton, new Animation. AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation){}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        favoritesLottie.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation){}
                }, R.anim.fade_in_ultra);
                // Selection is re-read from AppPreferences rather than flipped locally, so both
                // views match the state written by toggleAdFavorite.
                favoritesLottie.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoritesButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // At start the static button fades out while the Lottie becomes visible to carry
                // the animation.
                AnimationUtilsE24. fadeOut(context, favoritesButton, null, R.anim.fade_out_ultra);
                favoritesLottie. setVisibility(View.VISIBLE);
            }
        });

        // Muestra el "SOLD" del anuncio, si lo tiene.
        if(!ad.getSoldTag(). isEmpty()) {
            // A non-empty sold tag fills the banner; an empty one hides the whole banner layout in
            // the else branch.
            soldView. setText(ad. getSoldTag());
            soldLayout. setVisibility(View.VISIBLE);
        }
        else soldLayout. setVisibility(View.GONE);

        // Muestra el nombre de la ubicación.
        final String location = ad.getRegionName();
        // Job ads overwrite this region name with their own f_location further down.
        locationView.setText(location);

        // Rellena el valor de la distancia.
        if(ad. getFieldsetString("dist") != null && !ad. getFieldsetString("dist"). equals("null") && !ad. getFieldsetString("dist").isEmpty()){
            // Distance shows only when "dist" is present and not the literal text "null"; it is
            // parsed as a double and printed with two decimals in Locale.ROOT, so "3.456" becomes
            // "a 3.46 km" with a dot separator whatever the device locale.
            distanceIcon. setVisibility(View.VISIBLE);
            distanceView.setText(String.format(Locale.ROOT,"a %.2f km",Double.valueOf(ad. getFieldsetString("dist"))));
            distanceView .setVisibility(View.VISIBLE);
        }else{
            distanceIcon. setVisibility(View.GONE);
            distanceView. setVisibility(View.GONE);
        }

        // Muestra el precio del anuncio.
        final String currency = AppPreferences.getInstance(). getCurrencyName(ad. getFieldsetString("f_currency"));
        // Kept outside the branch because the real-estate case below reuses this variable for the
        // rent.
        String price = null;
        if(!StringUtils. isEmpty(ad. getFieldsetString("f_price"))) {
            try{
                // A numeric f_price goes through the shared price format; text that does not parse
                // as a double is shown as it is.
                price = StaticResources. getInstance(). getPriceFormat(). format(Double.valueOf (ad. getFieldsetString("f_price")));
            }catch(NumberFormatException e){
                price = ad. getFieldsetString("f_price");
            }
            // Currency and price are joined without a space and rendered as HTML.
            priceView.setText(GenericUtils. fromHtml(currency + price));
            priceView. setVisibility(View.VISIBLE);
        }else{
            // Without a price, an ad with an option icon keeps the price slot INVISIBLE so it
            // still takes its space; other ads collapse it with GONE.
            if (ad.getAdOption(false) != 0) priceView.setVisibility(View.INVISIBLE);
            else priceView. setVisibility(View.GONE);
        }

        // Muestra el icono de la opción del anuncio, si la tiene.
        if(ad. getAdOption(false) != 0) {
            // getAdOption(false) gives a drawable resource id, 0 meaning none; ads with an option
            // also get a darker, medium-weight price.
            optionIcon.setImageResource(ad. getAdOption(false));
            priceView. setTextColor(ContextCompat.getColor(context, R. color.primary_dark));
            priceView. setTypeface(Typeface. create("sans-serif-medium", Typeface. NORMAL));
            optionIcon.setVisibility(View.VISIBLE);
        }
        else {
            priceView. setTextColor(ContextCompat.getColor(context, R. color.text_base));
            priceView. setTypeface(Typeface. create("sans-serif", Typeface. NORMAL));
            optionIcon.setVisibility(View.GONE);
        }

        // Limpia el campo de características.
        characteristicsView.setVisibility(View.GONE);
        // Every type-specific view is hidden first because the holder may come from a row of
        // another type; each case below turns on only its own layout.
        carFeaturesLayout. setVisibility(View.GONE);
        realEstateFeaturesLayout. setVisibility(View.GONE);
        jobFeaturesLayout. setVisibility(View.GONE);

        // Rellena el título del anuncio.
        titleView.setText(GenericUtils. fromHtml(ad. getFieldsetString("f_title")));

        // The fieldset type picks the extra details; an unlisted type keeps the f_title set above
        // and shows no details.
        switch(ad. getFieldsetType()) {
            // Anuncio de coche, moto o camión.
            case "auto":
            case "Moto":
            case "Truck1":
                // Vehicle titles are built from make and model instead of f_title, e.g. "Toyota"
                // and "Corolla" give "Toyota Corolla".
                titleView.setText(GenericUtils. fromHtml(ad. getFieldsetString("f_make") + " " + ad. getFieldsetString("f_model")));
                carFeaturesLayout.setVisibility(View.VISIBLE);
                final TextView gasTextView = itemView.findViewById(R.id.tv_feature_gas);
                final TextView kilometersTextView = itemView.findViewById(R.id.tv_feature_kilometers);
                final TextView dateTextView = itemView.findViewById(R.id.tv_feature_date);

                // Fuel, mileage and year each show only when non-empty; a mileage of "45000"
                // displays as "45000 km".
                if(!StringUtils. isEmpty(ad. getFieldsetString("f_fuel"))) {
                    gasTextView.setText(ad. getFieldsetString("f_fuel"));
                    gasTextView. setVisibility(View.VISIBLE);
                }
                else gasTextView. setVisibility(View.GONE);

                if(!StringUtils. isEmpty(ad. getFieldsetString("f_mileage"))) {
                    kilometersTextView.setText(String.format("%s km", ad.getFieldsetString("f_mileage")));
                    kilometersTextView.setVisibility(View.VISIBLE);
                }
                else kilometersTextView.setVisibility(View.GONE);

                if(!StringUtils. isEmpty(ad. getFieldsetString("f_year"))) {
                    dateTextView.setText(ad.getFieldsetString("f_year"));
                    dateTextView.setVisibility(View.VISIBLE);
                }
                else dateTextView.setVisibility(View.GONE);

                // When all three are hidden, the vehicle layout is hidden too, so no empty detail
                // row remains.
                if (gasTextView.getVisibility() == View.GONE && kilometersTextView.getVisibility() == View.GONE && dateTextView.getVisibility() == View.GONE)
                    carFeaturesLayout.setVisibility(View.GONE);
                break;
            // Anuncio de embarcación o de mayoreo.
            case "Boat":
            case "Wholesale":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // Only boat and wholesale ads show a description, shortened by summarizeText, as
                // the characteristics line.
                if(!StringUtils. isEmpty(ad. getFieldsetString("f_descr"))) {
                    String description = ad. getFieldsetString("f_descr");
                    characteristicsView.setText(summarizeText(description));
                    characteristicsView.setVisibility(View.VISIBLE);
                }
                break;
            // Anuncio de lote.
            case "lot":
                titleView.setText(GenericUtils. fromHtml(ad. getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                // Lots share the rooms and area views with properties but read the area from
                // f_lotsize instead of f_square.
                final TextView roomsTextViewBig =itemView.findViewById(R.id.tv_feature_rooms);
                final TextView areaTextViewBig = itemView.findViewById(R.id.tv_feature_area);

                if(!StringUtils. isEmpty(ad. getFieldsetString("f_rooms"))) {
                    roomsTextViewBig.setText(String.format("%s %s", ad.getFieldsetString("f_rooms"), ResourceUtils.getString(R.string.TR_HABITACIONES_SHORT)));
                    roomsTextViewBig.setVisibility(View.VISIBLE);
                }
                else roomsTextViewBig.setVisibility(View.GONE);

                if(!StringUtils. isEmpty(ad. getFieldsetString("f_lotsize"))) {
                    // Only the final character, the "2" of " m2", is spanned as a smaller
                    // superscript, so "500" displays as 500 m².
                    SpannableStringBuilder areaTextBig = new SpannableStringBuilder(ad. getFieldsetString("f_lotsize") + " m2");
                    areaTextBig. setSpan(new SuperscriptSpan(), areaTextBig. length() - 1, areaTextBig. length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaTextBig. setSpan(new RelativeSizeSpan(0.75f), areaTextBig. length() - 1, areaTextBig. length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaTextViewBig . setText(areaTextBig);
                    areaTextViewBig .setVisibility(View.VISIBLE);
                }
                else areaTextViewBig .setVisibility(View.GONE);

                if(areaTextViewBig .getVisibility() == View.GONE && roomsTextViewBig.getVisibility() == View.GONE)
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                break;
            // Anuncio general o de accesorios para auto.
            case "general":
            case "autoaccessories":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // The used state shows unless it is empty or the literal "#used#"; its first
                // letter is uppercased, so "used" becomes "Used".
                if(!StringUtils. isEmpty(ad. getUsed()) && !ad. getUsed(). equals("#used#")) {
                    final String usedText = (ad. getUsed(). substring(0, 1). toUpperCase() + ad. getUsed(). substring(1));
                    characteristicsView.setText(usedText);
                    characteristicsView.setVisibility(View.VISIBLE);
                }
                break;
            // Anuncio de bienes raíces.
            case "property":
            case "comercial":
            case "comercial_sale":
            case "rent":
            case "vacationes":
            case "projects":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                final TextView roomsTextView = itemView.findViewById(R.id.tv_feature_rooms);
                final TextView areaTextView = itemView.findViewById(R.id.tv_feature_area);

                if(!StringUtils. isEmpty(ad. getFieldsetString("f_rooms"))) {
                    roomsTextView. setText(String.format("%s %s", ad. getFieldsetString("f_rooms"), ResourceUtils.getString(R. string. TR_HABITACIONES_SHORT)));
                    roomsTextView. setVisibility(View.VISIBLE);
                }
                else roomsTextView. setVisibility(View.GONE);

                // Property area comes from f_square and is styled the same way as the lot area.
                if(!StringUtils. isEmpty(ad. getFieldsetString("f_square"))) {
                    SpannableStringBuilder areaText = new SpannableStringBuilder(ad. getFieldsetString("f_square") + " m2");
                    areaText. setSpan(new SuperscriptSpan(), areaText. length() - 1, areaText. length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaText. setSpan(new RelativeSizeSpan(0.75f), areaText. length() - 1, areaText. length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    areaTextView.setText(areaText);
                    areaTextView .setVisibility(View.VISIBLE);
                }
                else areaTextView. setVisibility(View.GONE);

                if(areaTextView .getVisibility() == View.GONE && roomsTextView. getVisibility() == View.GONE)
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                // A non-empty f_rent replaces the price shown above, formatted the same way but
                // with a space after the currency.
                if(!StringUtils. isEmpty(ad. getFieldsetString("f_rent"))){
                    try{
                        price = StaticResources. getInstance(). getPriceFormat(). format(Double.valueOf (ad. getFieldsetString("f_rent")));
                    }catch(NumberFormatException e){
                        price = ad. getFieldsetString("f_rent");
                    }
                    price = currency+" "+ price;
                    priceView.setText(GenericUtils. fromHtml(price));
                    priceView . setVisibility(View.VISIBLE);
                }
                break;
            /**
             * Anuncios de Empleos.
             */
            case "job":
                titleView.setText(GenericUtils. fromHtml(ad. getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                final TextView positionTextView =itemView.findViewById(R.id.tv_feature_position);
                final TextView jobCategoryTextView =itemView.findViewById(R.id.tv_feature_category);

                // Position is capitalized, and the location line switches from the region name to
                // the ad's own f_location.
                positionTextView.setText(StringUtils. capitalize(ad. getFieldsetString("f_position")));

                String companyJob = "";
                // Company stays blank when it is empty or the literal "undefined".
                if(!StringUtils. isEmpty(ad. getFieldsetString("f_company")) && !ad. getFieldsetString("f_company").equals("undefined"))
                    companyJob = ad. getFieldsetString("f_company");
                jobCategoryTextView.setText(companyJob);

                locationView.setText(StringUtils. capitalize(ad.getFieldsetString("f_location")));
                break;
            case "curriculum":
                titleView.setText(GenericUtils. fromHtml(ad. getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);
                final TextView positionTextView1 =itemView.findViewById(R.id.tv_feature_position);
                final TextView jobCategoryTextView1 =itemView.findViewById(R.id.tv_feature_category);

                // Curriculum rows reuse the job layout, with the position unchanged and the
                // capitalized f_category in the category view.
                positionTextView1.setText(ad. getFieldsetString("f_position"));
                jobCategoryTextView1.setText(StringUtils. capitalize(ad. getFieldsetString("f_category")));

                break;

        }
    }

    /**
     * Routes Lottie taps through the button's click listener so the favourite toggle has a single
     * handler.
     */
    private void onFavoritesClicked(View view) {
        favoritesButton.callOnClick();
    }

    /**
     * Maneja cuando se toca sobre la estrella.
     */
    private void toggleFavorite(Ad ad, String Tab, View view) {
        // State is read before toggling: a current favourite plays the star in reverse at double
        // speed (-2), otherwise it plays forward at normal speed, starting from progress 0.
        favoritesLottie.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2 : 1);
        favoritesLottie.setProgress(0);
        favoritesLottie.playAnimation();
        // The stored favourite flips after playback starts, so the animator's end callback reads
        // the new state.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context, ad.getBiurl(), Tab);
    }

    /**
     * Quita las etiquetas HTML y resume el texto de la descripción a 75 caracteres.
     * @param text texto a resumir.
     */
    private String summarizeText(String text){
        // Strips anything between "<" and ">", then cuts longer text to 75 characters and back to
        // the last space so no word is split, appending " ..."; e.g. a 100-character text whose
        // last space within the cut is at index 70 returns its first 70 characters plus " ...".
        // Text of 75 characters or fewer, and empty text, come back without truncation.
        String prevContent = text;
        if (!StringUtils.isEmpty(prevContent)) {
            prevContent = prevContent. replaceAll("<[^>]*>", "");
            if (prevContent. length() > 75) {
                prevContent = prevContent. substring(0, 75);
                int lastIndex = prevContent. lastIndexOf(" ");
                // If the first 75 characters contain no space, the cut stays at 75.
                if (lastIndex != -1) prevContent = prevContent. substring(0, lastIndex);
                prevContent = prevContent + " " + "...";
            }
        }
        return prevContent;
    }
}
