/*
 * Drives one section of the ad-creation screen: its icon, title, prompt text and a container of
 * summary lines. The type picks the prompt that resetSection restores: 0 category, 1 description,
 * 2 contact, 3 highlight, 4 plan. Only type 3 looks up the highlight button and option list that
 * bindOptions fills. Summaries are built from field values, either straight as lines or through
 * per-category templates with price formatting. The results go through showOverviewLines, which
 * rebuilds the content views. Choosing an option shows its selection mark and enables the
 * highlight button. The button then reports the current option to the context, which bindOptions
 * casts to OnOptionSelectedListener.
 */
package com.renvarix.encuentra24.ads.add.description;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdOption;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Currency;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.HashMap;

public class AdSectionView {

  private final ImageView icon;
  private final TextView title;
  private final String defaultTitle;
  /**
   * Section kind, 0 to 4; it selects the reset prompt and whether the highlight views exist.
   */
  private final int type;
  private final TextView text;
  private final LinearLayout content;
  private final ViewGroup selectedContainer;
  /**
   * Set only for type 3; stays null otherwise.
   */
  private LinearLayout optionContainer;
  /**
   * Set by bindOptions; enableHighlightButton needs it.
   */
  private Context context;
  private Button highlightButton;
  private AdOptionItem selectedOption;
  private OnOptionSelectedListener listener;
  /**
   * The selection mark currently visible in the option list, so the previous one can be hidden on
   * a new choice.
   */
  private View selectedView;

  public AdSectionView(ViewGroup view, String title, int type) {
    icon = (ImageView) view.findViewById(R.id.ad_add_main_section_icon);
    this.title = (TextView) view.findViewById(R.id.ad_add_main_section_title);
    this.title.setText(title);
    this.defaultTitle = title;
    this.type = type;
    text = (TextView) view.findViewById(R.id.ad_add_main_section_text);
    content = (LinearLayout) view.findViewById(R.id.ad_add_main_section_content);
    selectedContainer = view.findViewById(R.id.ad_add_main_section_txtselected_container);

    // Only the highlight section has the highlight button and the option list
    if (type == 3) {
      highlightButton = (Button) view.findViewById(R.id.btn_resaltar);
      highlightButton.setText(ResourceUtils.getString(R.string.TR_RESALTAR));
      highlightButton.setOnClickListener(v -> onHighlightClick(v));
      optionContainer = view.findViewById(R.id.ll_ad_option_container);
    }
  }

  private void onHighlightClick(View v) {
    if (listener != null) {
      // Reports the current option, which may still be null if none was tapped or set.
      listener.onOptionSelected(selectedOption);
    }
  }

  public AdOptionItem getSelectedOption() {
    return selectedOption;
  }

  public void setSelectedOption(AdOptionItem selectedOption) {
    this.selectedOption = selectedOption;
  }

  public void showWarningIcon() {
    icon.setImageResource(R.drawable.ic_warning_18dp);
  }

  // Enables the highlight button and tints it orange
  private void enableHighlightButton() {
    highlightButton.setEnabled(true);
    highlightButton.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.orange));
  }

  public void resetSection() {
    title.setText(this.defaultTitle);

    if (type == 0) {
      text.setText(ResourceUtils.getString(R.string.TR_SELECCIONE_CATEGORIA));
    } else if (type == 1) {
      text.setText(ResourceUtils.getString(R.string.TR_INTRODUZCA_DESCRIPCION));
    } else if (type == 2) {
      text.setText(ResourceUtils.getString(R.string.TR_INTRODUZCA_CONTACTO));
    } else if (type == 3) {
      text.setText(ResourceUtils.getString(R.string.TR_RESALTAR_ANUNCIO_DESCR));
    } else if (type == 4) {
      text.setText(ResourceUtils.getString(R.string.TR_SELECCIONE_PLAN));
    }

    // Restores the prompt-only state: the text is shown, the summary lines are hidden and the icon
    // is unselected.
    text.setVisibility(View.VISIBLE);
    content.setVisibility(View.GONE);
    icon.setSelected(false);
  }

  /**
   * Null title or text becomes empty before HTML rendering; the content lines are hidden and the
   * icon switches to the check mark.
   */
  public void setSummary(String title, String text) {
    selectedContainer.setVisibility(View.VISIBLE);
    content.setVisibility(View.GONE);
    this.title.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(title)));
    this.text.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(text)));
    icon.setImageResource(R.drawable.ic_ad_add_main_check);
    icon.setSelected(true);
  }

  /**
   * Only required fields with a display value count; the f_contact value becomes the title and the
   * rest become lines.
   */
  public void setContactSummary(ArrayList<AdField> fields) {
    ArrayList<String> datas = new ArrayList<>();
    for (AdField field : fields) {
      if (field.isRequired() && field.getValueToShow() != null) {
        if ("f_contact".equals(field.getName())) {
          title.setText(field.getValueToShow());
          continue;
        }

        datas.add(field.getValueToShow());
      }
    }

    // The text is cleared so that showOverviewLines hides it.
    text.setText(null);
    showOverviewLines(datas);
  }

  /**
   * Formats a stored amount for display. For example, ("USD", "1500") becomes "USD " plus 1500 in
   * the shared price format.
   */
  private String formatPrice(String currencyName, String amount) {
    if (StringUtils.isEmpty(amount)) return "";
    // If the amount does not parse as a number, the raw string is kept.
    try {
      amount = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(amount));
    } catch (Exception e) {
      // do nothing
    }

    // With no currency, the first currency of the saved country is used; if none is found, the
    // result starts with a single space.
    if (StringUtils.isEmpty(currencyName)) {
      Country country = AppPreferences.getInstance().getCountry();
      if (country != null
          && country.getCurrencies() != null
          && !country.getCurrencies().isEmpty()) {
        currencyName = ((Currency) country.getCurrencies().get(0)).getName();
      }
    }

    return StringUtils.nullToEmpty(currencyName) + " " + amount;
  }

  public void setDescriptionSummary(String categorySlug, ArrayList<AdField> fields) {
    HashMap<String, Object> map = new HashMap<>();
    for (AdField field : fields) {
      // Fields are keyed by name, so a repeated name keeps the last value.
      map.put(field.getName(), field.getValueToShow());
    }
    showOverview(categorySlug, map);
  }

  /**
   * Builds summary lines from a field-name map according to the category slug; slugs not listed
   * add no lines. A present f_title always replaces the title.
   */
  public void showOverview(String categorySlug, HashMap<String, Object> map) {

    if (map.containsKey("f_title")) {
      title.setText(GenericUtils.fromHtml((String) map.get("f_title")));
    }

    ArrayList<String> datas = new ArrayList<>();

    // Switching on a String requires categorySlug to be non-null.
    switch (categorySlug) {
      case "moto":
      case "Moto":
      case "auto":
      case "truck":
      case "Truck1":
        // Vehicles give three lines, for example "Toyota Corolla", "45000 km 2015" and the
        // formatted price.
        datas.add(String.format("%s %s",
            StringUtils.nullToEmpty((String) map.get("f_make")),
            StringUtils.nullToEmpty((String) map.get("f_model"))));
        datas.add(String.format("%s km %s",
            StringUtils.nullToEmpty((String) map.get("f_mileage")),
            StringUtils.nullToEmpty((String) map.get("f_year"))));
        datas.add(formatPrice((String) map.get("f_currency"), (String) map.get("f_price")));

        break;

      case "comercial":
        datas.add(String.format("%s m2 %s",
            StringUtils.nullToEmpty((String) map.get("f_square")),
            formatPrice((String) map.get("f_currency"), (String) map.get("f_price"))));

        break;


      // Rentals show f_rent as given, without price formatting.
      case "rent":
      case "vacationes":
        datas.add(String.format(ResourceUtils.getString(R.string.TR_AD_DESCRIPTION_OVERIEW_PROJECT_PLACEHOLDER),
            StringUtils.nullToEmpty((String) map.get("f_rooms")),
            StringUtils.nullToEmpty((String) map.get("f_bath"))));

        datas.add(String.format("%s m2 %s",
            StringUtils.nullToEmpty((String) map.get("f_square")),
            StringUtils.nullToEmpty((String) map.get("f_rent"))));

        break;

      case "property":
      case "projects":
        datas.add(String.format(ResourceUtils.getString(R.string.TR_AD_DESCRIPTION_OVERIEW_PROJECT_PLACEHOLDER),
            StringUtils.nullToEmpty((String) map.get("f_rooms")),
            StringUtils.nullToEmpty((String) map.get("f_bath"))));

        datas.add(String.format("%s m2 %s",
            StringUtils.nullToEmpty((String) map.get("f_square")),
            formatPrice((String) map.get("f_currency"), (String) map.get("f_price"))));

        break;

      case "job":

        datas.add(StringUtils.nullToEmpty((String) map.get("f_title")));
        datas.add(StringUtils.nullToEmpty((String) map.get("f_position")));
        // Jobs put the salary range in the text line; other slugs except curriculum leave the text
        // as it was.
        text.setText(StringUtils.nullToEmpty((String) map.get("f_salary_range")));

        break;

      case "curriculum":

        datas.add(StringUtils.nullToEmpty((String) map.get("f_title")));
        text.setText(null);
        break;

      case "autoaccessories":
      case "boat":
      case "general":
      case "wholesale":

        datas.add(formatPrice((String) map.get("f_currency"), (String) map.get("f_price")));
        break;
    }

    showOverviewLines(datas);
  }

  private void showOverviewLines(ArrayList<String> datas) {
    selectedContainer.setVisibility(View.VISIBLE);
    icon.setSelected(true);
    content.setVisibility(View.VISIBLE);
    // Text visibility is decided from whatever the text holds at this point, so callers must set
    // or clear it before calling.
    text.setVisibility(StringUtils.isEmpty(text.getText().toString()) ? View.GONE : View.VISIBLE);
    // Old lines are removed first, so repeated calls replace the lines rather than adding to them.
    content.removeAllViews();

    if (!datas.isEmpty()) {
      LayoutInflater inflater = LayoutInflater.from(content.getContext());
      for (String value : datas) {
        TextView textView = (TextView) inflater.inflate(R.layout.item_ad_add_description_overview, null);
        textView.setText(GenericUtils.fromHtml(StringUtils.nullToEmpty(value)));
        content.addView(textView);
      }
    }
  }

  public void bindOptions(ArrayList<AdOption> options, Context context, Ad ad) {
    this.context = context;
    // The context must implement OnOptionSelectedListener, or this cast throws.
    this.listener = (OnOptionSelectedListener) context;

    // Platinum Plus ads hide the option list and button. This path and the other one both need the
    // views that exist only for type 3.
    if (ad.isFeaturedPlatPlus()) {
      highlightButton.setVisibility(View.GONE);
      optionContainer.setVisibility(View.GONE);
      title.setText(ResourceUtils.getString(R.string.TR_RESALTADO) + " Platinum Plus");
      icon.setSelected(true);
    } else {
      // Only the second option group, index 1, is shown; with fewer than two groups nothing is
      // added.
      if (options.size() > 1) {
        optionContainer.removeAllViews();
        for (AdOptionItem item : options.get(1).getItemList()) {
          View v = LayoutInflater.from(context).inflate(R.layout.item_edit_ad_option, optionContainer, false);
          ((ImageView) v.findViewById(R.id.iv_option_item)).setImageResource(item.getOptionImage());
          TextView optionTitle = (TextView) v.findViewById(R.id.ad_add_option_item_title);
          // The shared prefix is dropped, so the title shows only the rest of the description.
          String optionTitleText = item.getDescription().replace("Resaltador Prioridad ", "");
          optionTitle.setText(optionTitleText);
          TextView optionPrice = (TextView) v.findViewById(R.id.ad_add_option_item_price);
          optionPrice.setText(item.getFeeWithCurrencyShort());

          final View selectedView = v.findViewById(R.id.ad_option_selected);

          // Marks and announces the ad's current option, but leaves selectedOption unchanged until
          // a tap or setSelectedOption. If several items match, the last one's mark is the one
          // tracked.
          if (item.isSelected(ad)) {
            this.selectedView = selectedView;
            selectedView.setVisibility(View.VISIBLE);
            enableHighlightButton();
            title.setText(ResourceUtils.getString(R.string.TR_RESALTADO) + " " + optionTitleText);
            icon.setSelected(true);
          }

          v.setOnClickListener(view -> selectOption(item, selectedView, view));
          optionContainer.addView(v);
        }
      }
    }
  }

  /**
   * Hides the previous mark before showing the new one, so only one option is marked at a time.
   */
  private void selectOption(
      AdOptionItem item,
      View v,
      View view) {
    selectedOption = item;
    if (selectedView != null) {
      selectedView.setVisibility(View.GONE);
    }
    selectedView = v;
    selectedView.setVisibility(View.VISIBLE);
    enableHighlightButton();
  }

  public interface OnOptionSelectedListener {
    void onOptionSelected(AdOptionItem item);
  }

}
