/*
 * Fills one row of an ad list that has no photo, for a RecyclerView. The constructor looks up the
 * shared views once, and bind fills them from the Ad's fieldset strings, choosing per-category
 * feature rows by fieldset type. Because RecyclerView reuses holders, bind resets every
 * visibility, color and listener it touches on each call, so nothing from a previous ad leaks
 * through. Favorite state lives in the AppPreferences singleton. A plain ImageButton and a Lottie
 * overlay both mirror it: a click on either goes to toggleFavorite, and the animator listener
 * swaps which of the two is visible while the animation plays.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Locale;

class AdSmallNoPhotoViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used for colors, dp-to-px conversion and the fade animations, so it must be the context of
     * the inflated row.
     */
    private final Context context;
    private final ImageButton favoriteButton;
    private final LottieAnimationView favoriteAnimation;
    private final ImageView adOptionIcon;
    private final TextView priceView;
    private final TextView titleView;
    private final TextView locationView;
    private final TextView characteristicsView;
    private final TextView soldView;
    private final FrameLayout soldContainer;
    /**
     * Spacer whose height bind sets to 46 dp for ads with an ad option and 42 dp otherwise.
     */
    private final View dummyView;

    /**
     * At most one of these three rows is made visible per bind, chosen by fieldset type.
     */
    private final RelativeLayout carFeaturesLayout;
    private final RelativeLayout realEstateFeaturesLayout;
    private final RelativeLayout jobFeaturesLayout;

    private final ImageView distanceIcon;
    private final TextView distanceView;

    /**
     * Views that only one category uses, such as the gas, rooms or position labels, are not cached
     * here; bind looks them up from itemView when needed.
     */
    AdSmallNoPhotoViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        favoriteButton = itemView.findViewById(R.id.ibtn_add_favorites);
        favoriteAnimation = itemView.findViewById(R.id.ibtn_add_favorites_lottie);
        adOptionIcon = itemView.findViewById(R.id.iv_ad_option);
        priceView = itemView.findViewById(R.id.tv_price);
        titleView = itemView.findViewById(R.id.tv_title);
        locationView = itemView.findViewById(R.id.tv_location);
        characteristicsView = itemView.findViewById(R.id.tv_characteristics);
        soldView = itemView.findViewById(R.id.tv_sold);
        soldContainer = itemView.findViewById(R.id.fl_sold);
        dummyView = itemView.findViewById(R.id.dummy_view);

        carFeaturesLayout = itemView.findViewById(R.id.main_features_car_small);
        realEstateFeaturesLayout = itemView.findViewById(R.id.main_features_real_estate_small);
        jobFeaturesLayout = itemView.findViewById(R.id.main_features_job_small);

        distanceIcon = itemView.findViewById(R.id.iv_distance);
        distanceView = itemView.findViewById(R.id.tv_distance);
    }

    /**
     * source is not used for display; it is only passed through to toggleAdFavorite when the
     * favorite button is tapped.
     */
    void bind(Ad ad, String source) {

        // Both favorite views take the stored state. The Lottie progress is set to its last frame
        // (1.0) for favorites and its first (0.0) otherwise, so a rebound row shows the right icon
        // without playing anything.
        favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
        favoriteAnimation.setProgress(favoriteAnimation.isSelected() ? 1.0f : 0.0f);
        // Taps on the Lottie overlay are forwarded to the button, so both views share the single
        // handler set on the next line.
        favoriteAnimation.setOnClickListener(this::forwardClick);

        favoriteButton.setOnClickListener((View view) -> toggleFavorite(ad, source, view));
        // Old listeners are removed first because a reused holder would otherwise pile up
        // listeners that still capture earlier ads.
        favoriteAnimation.removeAllAnimatorListeners();
        favoriteAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the animation finishes, the button fades back in, and the Lottie view is
                // hidden only after that fade ends, so the icon never blinks out.
                AnimationUtilsE24.fadeIn(context, favoriteButton,
                        new Animation.AnimationListener() {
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

                // State is read again here because toggleFavorite has already flipped it by the
                // time the animation ends.
                favoriteAnimation.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
                favoriteButton.setSelected(AppPreferences.getInstance().isAdFavorite(ad.getId()));
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // While the animation plays, the static button fades out and the Lottie overlay
                // takes its place.
                AnimationUtilsE24.fadeOut(context, favoriteButton, null, R.anim.fade_out_ultra);
                favoriteAnimation.setVisibility(View.VISIBLE);
            }
        });

        // getSoldTag must not return null, since isEmpty is called on it directly; an empty tag
        // hides the sold banner.
        if (!ad.getSoldTag().isEmpty()) {
            soldView.setText(ad.getSoldTag());
            soldContainer.setVisibility(View.VISIBLE);
        } else {
            soldContainer.setVisibility(View.GONE);
        }

        String location = ad.getRegionName();
        // Distance is shown only when "dist" is present, non-empty and not the literal text
        // "null". Locale.ROOT keeps a dot as the decimal separator, so "3.456" becomes "a 3.46
        // km".
        if (ad.getFieldsetString("dist") != null && !ad.getFieldsetString("dist").equals("null") && !ad.getFieldsetString("dist").isEmpty()) {
            distanceIcon.setVisibility(View.VISIBLE);
            distanceView.setText(String.format(Locale.ROOT, "a %.2f km", Double.valueOf(ad.getFieldsetString("dist"))));
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceIcon.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        }
        locationView.setText(location);

        // The currency is resolved before the switch because the rent branch below reuses it.
        String currency = AppPreferences.getInstance().getCurrencyName(ad.getFieldsetString("f_currency"));
        if (!StringUtils.isEmpty(ad.getFieldsetString("f_price"))) {
            String price;
            try {
                // If the price is not numeric, the NumberFormatException falls back to the raw
                // string. Note that currency and price are joined here with no space between them.
                price = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_price")));
            } catch (NumberFormatException e) {
                price = ad.getFieldsetString("f_price");
            }
            priceView.setText(GenericUtils.fromHtml(currency + price));
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setVisibility(View.GONE);
        }

        // These casts assume both views sit directly inside a RelativeLayout; any other parent
        // would throw a ClassCastException.
        RelativeLayout.LayoutParams favParams = (RelativeLayout.LayoutParams) favoriteAnimation.getLayoutParams();
        RelativeLayout.LayoutParams dummyParams = (RelativeLayout.LayoutParams) dummyView.getLayoutParams();
        // getAdOption returns a drawable resource id, and 0 means no option. Both branches set
        // color, typeface and sizes explicitly so a reused row does not keep the styling of the
        // previous ad.
        if (ad.getAdOption(false) != 0) {
            adOptionIcon.setImageResource(ad.getAdOption(false));
            priceView.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
            priceView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            adOptionIcon.setVisibility(View.VISIBLE);
            favParams.rightMargin = DimenUtils.dpToPx(context, -20);
            favoriteAnimation.requestLayout();
            dummyParams.height = DimenUtils.dpToPx(context, 46);
            dummyView.requestLayout();
        } else {
            priceView.setTextColor(ContextCompat.getColor(context, R.color.text_base));
            priceView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            adOptionIcon.setVisibility(View.GONE);
            favParams.rightMargin = DimenUtils.dpToPx(context, -20);
            favoriteAnimation.requestLayout();
            dummyParams.height = DimenUtils.dpToPx(context, 42);
            dummyView.requestLayout();
        }

        // Characteristics text and feature rows are hidden by default; some categories show them below
        characteristicsView.setVisibility(View.GONE);

        // All feature rows are reset here; the matching case turns one back on.
        carFeaturesLayout.setVisibility(View.GONE);
        realEstateFeaturesLayout.setVisibility(View.GONE);
        jobFeaturesLayout.setVisibility(View.GONE);

        // Assume most of categories will have a f_title field
        titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));

        // The match is on exact, case-sensitive type strings. A type not listed keeps the default
        // title, no feature rows and no characteristics.
        switch (ad.getFieldsetType()) {
            case "auto":
            case "Truck1":
            case "Moto":
                // Cars
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_make") + " " + ad.getFieldsetString("f_model")));
                carFeaturesLayout.setVisibility(View.VISIBLE);

                // These are found through itemView at bind time rather than cached in the
                // constructor.
                TextView featureGas = itemView.findViewById(R.id.tv_feature_gas);
                TextView featureKilometers = itemView.findViewById(R.id.tv_feature_kilometers);
                TextView featureDate = itemView.findViewById(R.id.tv_feature_date);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_fuel"))) {
                    featureGas.setText(ad.getFieldsetString("f_fuel"));
                    featureGas.setVisibility(View.VISIBLE);
                } else {
                    featureGas.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_mileage"))) {
                    // Mileage is shown as given, with no number formatting: "45000" becomes "45000
                    // km".
                    featureKilometers.setText(String.format("%s km", ad.getFieldsetString("f_mileage")));
                    featureKilometers.setVisibility(View.VISIBLE);
                } else {
                    featureKilometers.setVisibility(View.GONE);
                }
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_year"))) {
                    featureDate.setText(ad.getFieldsetString("f_year"));
                    featureDate.setVisibility(View.VISIBLE);
                } else {
                    featureDate.setVisibility(View.GONE);
                }
                // If none of fuel, mileage or year is present, the whole car row is hidden instead
                // of showing an empty strip.
                if (featureGas.getVisibility() == View.GONE && featureKilometers.getVisibility() == View.GONE && featureDate.getVisibility() == View.GONE) {
                    carFeaturesLayout.setVisibility(View.GONE);
                }
                break;
            case "property":
            case "vacationes":
            case "rent":
            case "comercial":
            case "comercial_sale":
            case "projects":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                TextView featureRooms = itemView.findViewById(R.id.tv_feature_rooms);
                TextView featureArea = itemView.findViewById(R.id.tv_feature_area);
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    featureRooms.setText(String.format("%s %s",
                            ad.getFieldsetString("f_rooms"), ResourceUtils.getString(R.string.TR_HABITACIONES_SHORT)));
                    featureRooms.setVisibility(View.VISIBLE);
                } else {
                    featureRooms.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_square"))) {
                    // Only the last character is raised and shrunk to 75% size. For "120", the
                    // text "120 m2" has length 6, so the span covers index 5, the "2".
                    SpannableStringBuilder str = new SpannableStringBuilder(ad.getFieldsetString("f_square") + " m2");
                    str.setSpan(new SuperscriptSpan(), str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new RelativeSizeSpan(0.75f), str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    featureArea.setText(str);
                    featureArea.setVisibility(View.VISIBLE);
                } else {
                    featureArea.setVisibility(View.GONE);
                }

                if (featureRooms.getVisibility() == View.GONE && featureArea.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }

                // A non-empty f_rent replaces the sale price set earlier, this time with a space
                // after the currency. With no rent, the earlier price stays.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rent"))) {
                    String rent;
                    try {
                        rent = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(ad.getFieldsetString("f_rent")));
                    } catch (NumberFormatException e) {
                        rent = ad.getFieldsetString("f_rent");
                    }

                    rent = currency + " " + rent;
                    priceView.setText(GenericUtils.fromHtml(rent));
                    priceView.setVisibility(View.VISIBLE);
                }
                break;
            // Lots use the same row as property ads, but the area comes from f_lotsize and there
            // is no rent override.
            case "lot":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                realEstateFeaturesLayout.setVisibility(View.VISIBLE);
                TextView featureRoomsLot = itemView.findViewById(R.id.tv_feature_rooms);
                TextView featureAreaLot = itemView.findViewById(R.id.tv_feature_area);

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_rooms"))) {
                    featureRoomsLot.setText(String.format("%s %s",
                            ad.getFieldsetString("f_rooms"), ResourceUtils.getString(R.string.TR_HABITACIONES_SHORT)));
                    featureRoomsLot.setVisibility(View.VISIBLE);
                } else {
                    featureRoomsLot.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(ad.getFieldsetString("f_lotsize"))) {
                    SpannableStringBuilder str = new SpannableStringBuilder(ad.getFieldsetString("f_lotsize") + " m2");
                    str.setSpan(new SuperscriptSpan(), str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new RelativeSizeSpan(0.75f), str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    featureAreaLot.setText(str);
                    featureAreaLot.setVisibility(View.VISIBLE);
                } else {
                    featureAreaLot.setVisibility(View.GONE);
                }

                if (featureAreaLot.getVisibility() == View.GONE && featureRoomsLot.getVisibility() == View.GONE) {
                    realEstateFeaturesLayout.setVisibility(View.GONE);
                }
                break;
            case "job":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // Unlike the other categories, the job row stays visible even when position and
                // company are empty.
                jobFeaturesLayout.setVisibility(View.VISIBLE);

                TextView featurePosition = itemView.findViewById(R.id.tv_feature_position);
                TextView featureCompany = itemView.findViewById(R.id.tv_feature_category);

                featurePosition.setText(StringUtils.capitalize(ad.getFieldsetString("f_position")));
                // A company value of "undefined" is treated as absent and shows as blank.
                featureCompany.setText(!StringUtils.isEmpty(ad.getFieldsetString("f_company")) &&
                        !ad.getFieldsetString("f_company").equals("undefined") ? ad.getFieldsetString("f_company") : "");
                locationView.setText(StringUtils.capitalize(ad.getFieldsetString("f_location")));// Job ads show f_location instead of the region name
                break;
            // Resumes show the position as given and capitalize the category. The location keeps
            // the region name set earlier.
            case "curriculum":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                jobFeaturesLayout.setVisibility(View.VISIBLE);

                TextView featurePositionResume = itemView.findViewById(R.id.tv_feature_position);
                TextView featureCompanyResume = itemView.findViewById(R.id.tv_feature_category);

                featurePositionResume.setText(ad.getFieldsetString("f_position"));
                featureCompanyResume.setText(StringUtils.capitalize(ad.getFieldsetString("f_category")));
                break;
            case "general":
            case "autoaccessories":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // "#used#" is treated as no value. The first letter is upper-cased, so "used"
                // becomes "Used"; substring(0, 1) cannot fail because the empty case is excluded
                // first.
                if (!StringUtils.isEmpty(ad.getUsed()) && !ad.getUsed().equals("#used#")) {
                    String text = ad.getUsed().substring(0, 1).toUpperCase() + ad.getUsed().substring(1);
                    characteristicsView.setText(text);
                    characteristicsView.setVisibility(View.VISIBLE);
                }
                break;
            case "Wholesale":
            case "Boat":
                titleView.setText(GenericUtils.fromHtml(ad.getFieldsetString("f_title")));
                // The description is shortened, so a long HTML description becomes at most 79
                // characters of plain text.
                if (!StringUtils.isEmpty(ad.getFieldsetString("f_descr"))) {
                    characteristicsView.setText(shortenDescription(ad.getFieldsetString("f_descr")));
                    characteristicsView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets taps on the Lottie overlay run the same click listener as the button.
     */
    private void forwardClick(View v) {
        favoriteButton.callOnClick();
    }

    /**
     * The speed depends on the state before the toggle. An ad that is already a favorite plays at
     * -2.0, reversed at double speed, while adding one plays forward at 1.0.
     */
    private void toggleFavorite(Ad ad, String source, View v) {
        // Play forward when adding, backwards (faster) when removing
        favoriteAnimation.setSpeed(AppPreferences.getInstance().isAdFavorite(ad.getId()) ? -2.0f : 1.0f);
        favoriteAnimation.setProgress(0.0f);
        favoriteAnimation.playAnimation();

        // The stored state is toggled right after playback starts, so by onAnimationEnd the
        // preferences already hold the new value that the listener copies into both views.
        AppPreferences.getInstance().toggleAdFavorite(ad.getId(), context,
                ad.getBiurl(), source);
    }

    // Strips HTML tags and cuts the text at the last word within 75 characters
    private String shortenDescription(String str) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // Tags are removed before measuring, so markup does not count toward the limit.
        str = str.replaceAll("<[^>]*>", "");
        // For example, an 80-character text is cut to 75 characters, trimmed back to its last
        // space, and then " ..." is added. If the first 75 characters contain no space, the cut
        // stays at exactly 75.
        if (str.length() > 75) {
            str = str.substring(0, 75);
            int lastSpace = str.lastIndexOf(" ");
            if (lastSpace != -1) {
                str = str.substring(0, lastSpace);
            }
            str += " ...";
        }
        return str;
    }
}
