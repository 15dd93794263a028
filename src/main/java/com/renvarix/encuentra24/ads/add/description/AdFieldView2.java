/*
 * Builds the Android input widget for one AdField, adds it to a form section, and keeps the
 * field's value in step with what the user enters or picks. The constructor picks a builder from
 * the field's type, units and name. Each builder stores the widgets it creates in shared fields
 * such as editText, selectedValueView, restoreButton and checkboxContainer, and later calls rely
 * on them. applyFieldSelection takes results from the option and checkbox screens opened through
 * LaunchUtils. updateQuery fetches fresh choices in the background, and onCallObtained then
 * applies them on the UI thread through refreshSelection. getField and validateField call
 * updateFieldValue first, so text typed since the last sync is copied into the field before it is
 * read.
 */
package com.renvarix.encuentra24.ads.add.description;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.fieldoption.FieldOptionParser;
import com.renvarix.encuentra24.fieldoption.FieldOptionRequest;
import com.renvarix.encuentra24.fieldoption.FieldOptionResponse;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.AdFieldUnit;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renvarix.encuentra24.utils.GenericUtils.fromHtml;

/**
 * Implements CallListener so that updateQuery can pass this object as the callback of the
 * background choice request.
 */
public class AdFieldView2 implements CallListener {
    private ImageButton restoreButton;
    /**
     * True while the card-style dropdown shows a chosen value. It decides whether the restore
     * button clears the choice or opens the options screen.
     */
    private boolean hasSelection;
    private final LayoutInflater inflater;
    private final Context context;
    private final AdField field;
    private final ViewGroup parentView;
    /**
     * Set by whichever text builder ran last. For type 8 fields this is the custom-value input
     * built by createHybridView.
     */
    private EditText editText;
    private LinearLayout checkboxContainer;
    private TextView selectedValueView;
    private AppCompatSpinner unitSpinner;
    private OnValueChangedListener valueListener;
    private OnValidityChangedListener validityListener;
    /**
     * Currency chips built by setupCloudChoices. Each chip carries its choice value as its tag.
     */
    private List<TextView> cloudViews;
    /**
     * Last query sent by updateQuery, used to skip repeated identical requests.
     */
    private String lastQuery;
    /**
     * Custom-value input of a type 8 field. Only createHybridView assigns it, and updateQuery and
     * refreshSelection read it.
     */
    private View customValueGroup;
    private TextView sectionTitle;
    /**
     * Dropdown part of a type 8 field. It is kept so that refreshSelection can show it once
     * choices arrive.
     */
    private ViewGroup choiceGroup;


    /**
     * Inflates the view for the field and appends it to the group. For any type not listed in the
     * switch, v stays null and nothing is added.
     */
    public AdFieldView2(ViewGroup group, AdField field) {
        this.parentView = group;
        this.field = field;
        this.inflater = LayoutInflater.from(group.getContext());
        this.context = group.getContext();
        View v = null;
        // Field types: 0 number, 1 text, 2 multi-line text, 6 URI, 3 single choice, 4 checkboxes, 8 single choice with a custom value
        switch (field.getType()) {
            case 0:
            case 1:
            case 2:
            case 6:
                // Units take priority over the name check, so a unit-bearing f_price still gets
                // the units layout.
                if (field.hasUnits()) {
                    v = createUnitsView(inflater);
                    break;
                }
                // These four names get the bare EditText layout. Every other text-like field gets
                // the card layout with a separate label.
                if ("f_title".equals(field.getName()) || "f_price".equals(field.getName()) || "f_descr".equals(field.getName()) || "f_rent".equals(field.getName())) {
                    v = createEditText(inflater);
                    break;
                }
                v = createOtherEditText(inflater);
                break;
            case 3:
                v = createDropdownView(inflater);
                break;
            case 4:
                v = createSectionView(inflater);
                break;
            case 8:
                v = createHybridView(inflater);
                break;
        }
        if (v != null) {
            // f_price and f_rent are inserted at index 0 of the price section so they appear above
            // its other fields. In any other group they are appended like all other fields.
            if ((("f_price".equals(field.getName())) || ("f_rent".equals(field.getName()))) && group.getId() == R.id.ad_add_description_section_price) {
                group.addView(v, 0);
            } else {
                group.addView(v);
            }
        }
    }

    public void setValueListener(OnValueChangedListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setValidityListener(OnValidityChangedListener validityListener) {
        this.validityListener = validityListener;
    }

    /**
     * Chooses between three forms. A null choice list or more than 6 choices gives a card that
     * opens a separate options screen. Otherwise f_currency gives tappable chips, and any other
     * name gives an inline spinner. For example, 7 choices give the card, and 4 choices named
     * f_currency give chips.
     */
    private ViewGroup createDropdownView(LayoutInflater inflater) {
        ViewGroup v;
        int maxChoices = 6;
        if (field.getChoices() == null || field.getChoices().size() > maxChoices) {
            v = (ViewGroup) inflater.inflate(R.layout.layout_item_drop_down, parentView, false);
            CardView opt = v.findViewById(R.id.card_view_layout);
            opt.setOnClickListener(this::openOptionsActivity);
            TextView label = v.findViewById(R.id.tv_label);
            label.setText(field.getLabel());

            selectedValueView = v.findViewById(R.id.tv_value_selected);
            restoreButton = v.findViewById(R.id.btn_retore_go);
            restoreButton.setOnClickListener(this::onRestoreButtonClick);
            // The loop does not break, so if several choices share the value the last match's
            // label is shown. If none matches, the text stays empty but is still made visible and
            // hasSelection becomes true.
            if (field.getValue() != null && field.getChoices() != null) {
                for (AdFieldChoice opc : field.getChoices()) {
                    if (field.getValue().equals(opc.getValue())) {
                        selectedValueView.setText(fromHtml(opc.getLabel()).toString());
                    }
                }
                selectedValueView.setVisibility(View.VISIBLE);
                restoreButton.setImageResource(R.drawable.ic_action_restore);
                hasSelection = true;
            }
        } else if (field.getName().equals("f_currency")) {
            v = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_currency, parentView, false);
            setupCloudChoices(v);

        } else {
            v = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_spinner, parentView, false);
            setupSpinner(v);
        }

        return v;
    }

    /**
     * Opens the options screen for this field. It is used when the card is tapped.
     */
    private void openOptionsActivity(View view) {
        LaunchUtils.launchDropdownOptionsActivity((Activity) context, false, null, field, null, false);
    }

    /**
     * The restore button serves two roles. With a selection it clears the shown label, tells the
     * value listener "" and nulls the field value. Without a selection it opens the options
     * screen, the same as tapping the card.
     */
    private void onRestoreButtonClick(View view) {
        if (hasSelection) {
            selectedValueView.setText("");
            selectedValueView.setVisibility(View.GONE);
            restoreButton.setImageResource(R.drawable.chevron_right);
            hasSelection = false;
            if (valueListener != null) {
                valueListener.onValueChanged("");
            }
            field.setValue(null);
        } else {
            LaunchUtils.launchDropdownOptionsActivity((Activity) context, false, null, field, null, false);
        }
    }


    /**
     * Parses the stored value as a comma-separated list. Each chip whose value is in that list is
     * clicked in code, which runs onCloudSelected and writes the field value. Because selection is
     * single, a stored "a,b" ends with only the chip listed last among the choices selected, and
     * the value becomes that one value. With no stored value the last chip is clicked, so a chip
     * is selected whenever any chip exists.
     */
    private void setupCloudChoices(ViewGroup v) {
        FlexboxLayout container = v.findViewById(R.id.filter_category_flexbox_layout);
        List<String> selectedValues = null;
        if (field.getValue() != null) {
            selectedValues = new ArrayList<>(Arrays.asList(field.getValue().split(",")));
        }
        cloudViews = new ArrayList<>();
        for (AdFieldChoice choice : field.getChoices()) {
            // A choice with an empty value gets no chip.
            if (choice.getValue().isEmpty()) {
                continue;
            }
            CardView wrapper = (CardView) inflater.inflate(R.layout.item_currency_cloud, container, false);
            TextView view = wrapper.findViewById(R.id.tv_cloud);
            view.setText(fromHtml(choice.getLabel()).toString().trim());
            view.setTag(choice.getValue());
            view.setOnClickListener(b -> onCloudSelected(choice, b));
            container.addView(wrapper);
            cloudViews.add(view);
            if (field.getValue() != null && selectedValues != null && selectedValues.contains(choice.getValue())) {
                // The chip is clicked while the loop is still adding chips. onCloudSelected
                // therefore only restyles the chips added so far, and later chips keep their
                // layout's default look until the next tap.
                view.callOnClick();
            }
        }
        if (field.getValue() == null && !cloudViews.isEmpty()) {
            cloudViews.get(cloudViews.size() - 1).callOnClick();
        }
    }

    /**
     * Single-select: the chip whose tag equals the choice value is highlighted and written to the
     * field, and every other chip is reset to the muted colour.
     */
    private void onCloudSelected(AdFieldChoice choice, View v) {
        for (TextView tv : cloudViews) {
            if (((String) tv.getTag()).equals(choice.getValue())) {
                tv.setSelected(true); 
                tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary));
                field.setValue(choice.getValue());
            } else {
                tv.setSelected(false);
                tv.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_base_54));
            }
        }
    }

    /**
     * Shows the choices in a spinner with "-" inserted at position 0. Selections are matched back
     * to choices by their decoded label text. Picking "-" matches no choice, so the field value is
     * left as it was. If two choices share a label, the later one's value is stored.
     */
    private void setupSpinner(ViewGroup v) {
        final ArrayList<AdFieldChoice> choices = field.getChoices();
        TextView label = v.findViewById(R.id.tv_label);
        label.setText(field.getLabel());

        ArrayList<String> options = new ArrayList<>();
        for (AdFieldChoice choice : choices) {
            options.add(fromHtml(choice.getLabel()).toString());
        }
        options.add(0, "-");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner = v.findViewById(R.id.sp_units);
        unitSpinner.setAdapter(adapter);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String label = adapter.getItem(position);
                // Clears any error that showError placed on the spinner's selected view.
                TextView selectedView = (TextView) unitSpinner.getSelectedView();
                selectedView.setError(null);
                for (AdFieldChoice choice : choices) {
                    if (fromHtml(choice.getLabel()).toString().equals(label)) {
                        field.setValue(choice.getValue());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores a stored value by finding its label's position in the adapter.
        if (field.getValue() != null) {
            for (AdFieldChoice choice : choices) {
                if (field.getValue().equals(choice.getValue())) {
                    unitSpinner.setSelection(adapter.getPosition(fromHtml(choice.getLabel()).toString()));
                }
            }
        }

    }

    /**
     * Stacks the dropdown and a custom-value text input in a vertical LinearLayout. The dropdown
     * form still follows createDropdownView's rules, so a field without choices gets the card
     * form, hidden until refreshSelection shows it.
     */
    private ViewGroup createHybridView(LayoutInflater inflater) {
        final ViewGroup boton = new LinearLayout(context);
        ((LinearLayout) boton).setOrientation(LinearLayout.VERTICAL);
        choiceGroup = createDropdownView(inflater);

        if (!field.hasChoices()) {
            choiceGroup.setVisibility(View.GONE);
        }

        // The switch has only a default branch, so every name gets the card-style text input.
        switch (field.getName()) {
            default:
                customValueGroup = createOtherEditText(inflater);
                // The custom input is shown when a custom value already exists or the current
                // value is "other".
                boolean hideCustomVal = StringUtils.isEmpty(field.getCustomValue()) && (!"other".equals(field.getValue()));
                customValueGroup.setVisibility(hideCustomVal ? View.GONE : View.VISIBLE);
                break;

        }

        boton.addView(choiceGroup);
        boton.addView(customValueGroup);
        return boton;
    }

    /**
     * Requests new choices for the query and lets onCallObtained apply them. A null or unchanged
     * query returns at once. When isAnotherChoice is false, the current choices and selection are
     * also cleared. This relies on selectedValueView, restoreButton, customValueGroup and
     * editText, which exist together only for a type 8 field built with the card dropdown.
     */
    public void updateQuery(boolean isAnotherChoice, String newQuery) {
        if (newQuery == null || newQuery.equals(lastQuery)) {
            return;
        }
        // Recorded before the request is sent, so a repeat of the same query returns early even
        // when the request failed, because onError does nothing.
        lastQuery = newQuery;

        if (!isAnotherChoice) {
            field.resetChoices();
            selectedValueView.setText("");
            selectedValueView.setVisibility(View.GONE);
            field.setValue(null);
            restoreButton.setImageResource(R.drawable.chevron_right);
            hasSelection = false;
        }
        customValueGroup.setVisibility(View.GONE);
        // Emptying the text fires its watcher. For a required field with a validity listener, the
        // watcher stores "" as the value and reports validity.
        editText.setText("");

        final CachedCallService<FieldOptionResponse> dcs = new CachedCallService<>(new FieldOptionParser());
        final FieldOptionRequest request = new FieldOptionRequest(field.getName(), newQuery);
        dcs.executeAsync(request, this);
    }

    /**
     * Builds the bare EditText used for title, price, description and rent. Its first text is the
     * HTML-decoded custom value for hierarchy dropdowns, and the decoded value otherwise.
     */
    private View createEditText(LayoutInflater inflater) {
        editText = (EditText) inflater.inflate(R.layout.layout_ad_add_description_edit_text, parentView, false);
        editText.setHint(field.getLabel());
        if (field.isDropdownHierarchyType()) {
            editText.setText(fromHtml(StringUtils.nullToEmpty(field.getCustomValue())));
        } else {
            editText.setText(fromHtml(StringUtils.nullToEmpty(field.getValue())));
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is only written here for required fields that have a validity
                // listener. Other fields get their value when updateFieldValue runs. Validity
                // means checkItem returned an empty error.
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For numeric fields the text is reformatted with the shared price format. The
                // watcher removes itself first so its own setText does not call it again. Commas
                // are stripped before parsing, so a formatted "1,234" followed by a typed "5"
                // parses as 12345 and is redisplayed in that format with the cursor at the end.
                if (s.length() > 0 && field.getType() == 0) {
                    editText.removeTextChangedListener(this);
                    String cleanString = s.toString().replaceAll(",", "");
                    String formatted = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(cleanString));
                    editText.setText(formatted);
                    editText.setSelection(editText.getText().length());
                    editText.addTextChangedListener(this);
                }
            }
        });

        // Sets the keyboard and line behaviour from the field type. Types not listed keep the
        // layout's default input type.
        switch (field.getType()) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setGravity(Gravity.TOP);
                editText.setSingleLine(false);
                break;
            case 5:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
        }

        return editText;
    }

    /**
     * Same watchers and input types as createEditText, but inside a card with a separate label,
     * and tapping the card or the label focuses the input. Unlike createEditText, a plain value is
     * set as raw text without HTML decoding.
     */
    private ViewGroup createOtherEditText(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_edit_text_other, parentView, false);

        CardView cardView = v.findViewById(R.id.card_view_layout);
        cardView.setOnClickListener(this::focusInputFromCard);

        TextView label = v.findViewById(R.id.tv_label);
        label.setText(field.getLabel());
        label.setOnClickListener(this::focusInputFromLabel);
        editText = v.findViewById(R.id.tv_value_selected);

        // f_mileage gets a hint of "0".
        if (field.getName().equals("f_mileage")) {
            editText.setHint("0");
        }

        if (field.isDropdownHierarchyType()) {
            editText.setText(StringUtils.nullToEmpty(field.getCustomValue()));
        } else {
            editText.setText(field.getValue());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && field.getType() == 0) {
                    editText.removeTextChangedListener(this);
                    String cleanString = s.toString().replaceAll(",", "");
                    String formatted = StaticResources.getInstance().getPriceFormat().format(Double.valueOf(cleanString));
                    editText.setText(formatted);
                    editText.setSelection(editText.getText().length());
                    editText.addTextChangedListener(this);
                }
            }
        });

        switch (field.getType()) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setGravity(Gravity.TOP);
                editText.setSingleLine(false);
                break;
            case 5:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
        }

        return v;
    }

    private void focusInputFromCard(View view) {
        editText.requestFocus();
    }

    private void focusInputFromLabel(View view) {
        editText.requestFocus();
    }

    /**
     * Builds a text input paired with a unit spinner. The spinner records the chosen unit name on
     * the field, and updateFieldValue later uses it to scale numbers. There is no reformatting
     * after typing, so dots typed here survive, and updateFieldValue also keeps them for unit
     * fields.
     */
    private ViewGroup createUnitsView(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_edit_text_units, parentView, false);
        TextView label = v.findViewById(R.id.tv_label);
        // A label of "M²" is shown as "Superficie". Any other label is shown unchanged.
        String labelStr = field.getLabel().equals("M\u00B2") ? "Superficie" : field.getLabel();
        label.setText(labelStr);
        editText = v.findViewById(R.id.tv_value_selected);

        label.setOnClickListener(this::focusUnitInput);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        switch (field.getType()) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint("0");
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setGravity(Gravity.TOP);
                editText.setSingleLine(false);
                break;
            case 5:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
        }

        final ArrayList<AdFieldUnit> units = field.getUnits();
        ArrayList<String> options = new ArrayList<>();
        // Spinner entries are the unit names in the field's order. Matching elsewhere is done by
        // name.
        for (AdFieldUnit unit : units) {
            options.add(unit.getUnitName());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_edit_text, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner sp = v.findViewById(R.id.sp_units);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String label = adapter.getItem(position);
                field.setSelectedUnit(label);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (field.getValue() != null) {
            // Numeric values with a stored unit are scaled back for display. For example, a stored
            // "500.0" with a unit factor of 10 shows "50.0". Other types, or a missing unit name,
            // show the raw value.
            if (field.getSelectedUnitName() != null && field.getType() == 0) {
                for (AdFieldUnit unit : units) {
                    if (field.getSelectedUnitName().equals(unit.getUnitName())) {
                        sp.setSelection(adapter.getPosition(field.getSelectedUnitName()));
                        // This reverses the conversion in updateFieldValue by dividing the stored
                        // value by the unit factor for display. A stored value that does not parse
                        // as a number is shown as is.
                        try {
                            Double auxMeters = Double.parseDouble(field.getValue());
                            editText.setText(String.valueOf(auxMeters / unit.getFactor()));
                        } catch (NumberFormatException nfe) {
                            editText.setText(field.getValue());
                        }
                    }
                }
            } else {
                editText.setText(field.getValue());
            }
        }

        return v;
    }

    private void focusUnitInput(View view) {
        editText.requestFocus();
    }

    /**
     * Builds a checkbox section. A required field's title gets " *" with only the star coloured
     * primary. More than 8 choices show a "see more" button that opens the checkbox screen with
     * the current selection.
     */
    private ViewGroup createSectionView(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_extras, parentView, false);
        v.setFocusable(true);
        sectionTitle = v.findViewById(R.id.ad_add_description_section_title);
        if (field.isRequired()) {
            Spannable wordToSpan = new SpannableString(field.getLabel() + " *");
            wordToSpan.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context, R.color.primary)), wordToSpan.length() - 1, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sectionTitle.setText(wordToSpan, TextView.BufferType.SPANNABLE);
        } else {
            sectionTitle.setText(field.getLabel());
        }
        sectionTitle.setOnClickListener(this::clearSectionError);
        Button seeMore = v.findViewById(R.id.ad_add_description_see_more_btn);
        // The "see more" button is only set up when there are more than 8 choices. Otherwise it
        // keeps its layout visibility.
        if (field.getChoices() != null && field.getChoices().size() > 8) {
            seeMore.setVisibility(View.VISIBLE);
            seeMore.setText(ResourceUtils.getString(R.string.TR_VER_MAS));
            seeMore.setOnClickListener(this::openCheckboxDialog);
        }
        checkboxContainer = v.findViewById(R.id.ad_add_description_section_container);

        if (field.getChoices() != null) {
            final ArrayList<AdFieldChoice> choices = field.getChoices();
            ArrayList<String> preselectedChoices = field.getSelectedChoices();

            // With a selection list: if there are 8 or fewer choices every row is shown, checked
            // when selected. If there are more, only the selected rows are shown. For example, 12
            // choices with only "b" selected show just "b", checked.
            if (preselectedChoices != null) {
                for (final AdFieldChoice choice : choices) {
                    if (preselectedChoices.contains(choice.getValue()) || choices.size() <= 8) {
                        View choiceView = inflater.inflate(R.layout.layout_add_description_field_checkbox_item, null);
                        RelativeLayout checkboxLayout = choiceView.findViewById(R.id.checkbox_layout);
                        AppCompatCheckBox cb = choiceView.findViewById(R.id.cb_checkbox_item);
                        TextView label = choiceView.findViewById(R.id.tv_checkbox_item);
                        checkboxLayout.setOnClickListener(b -> toggleCheckboxChoice(cb, choice, b));
                        label.setText(choice.getLabel());
                        if (preselectedChoices.contains(choice.getValue())) {
                            cb.setChecked(true);
                        } else if (choices.size() <= 8) {
                            cb.setChecked(false);
                        }
                        checkboxContainer.addView(choiceView);
                    }
                }
            } else {

                // Without a selection list, at most the first 8 choices are shown, all unchecked.
                // For example, 12 choices show the first 8.
                int size = choices.size() > 8 ? 8 : choices.size();
                for (int i = 0; i < size; i++) {
                    final AdFieldChoice choice = choices.get(i);
                    View choiceView = inflater.inflate(R.layout.layout_add_description_field_checkbox_item, null);
                    RelativeLayout checkboxLayout = choiceView.findViewById(R.id.checkbox_layout);
                    AppCompatCheckBox cb = choiceView.findViewById(R.id.cb_checkbox_item);
                    TextView label = choiceView.findViewById(R.id.tv_checkbox_item);
                    checkboxLayout.setOnClickListener(b -> toggleSectionCheckbox(cb, choice, b));
                    label.setText(choice.getLabel());
                    checkboxContainer.addView(choiceView);
                }
            }

        }

        return v;
    }

    /**
     * Tapping the title clears an error that showError placed there.
     */
    private void clearSectionError(View view) {
        sectionTitle.setError(null);
    }

    /**
     * Opens the checkbox screen, passing the current selection so it can preset its boxes.
     */
    private void openCheckboxDialog(View view) {
        LaunchUtils.launchDropdownCheckboxActivity((Activity) context, field, field.getSelectedChoices());
    }

    /**
     * Flips the box first, then lets the field toggle the value in its selection. For required
     * fields, validity is recomputed from checkItem.
     */
    private void toggleCheckboxChoice(AppCompatCheckBox cb, AdFieldChoice choice, View view) {
        cb.setChecked(!cb.isChecked());
        field.manageChoice(choice.getValue());
        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }

    /**
     * Same steps as toggleCheckboxChoice. It is used for rows built when the field had no
     * selection list.
     */
    private void toggleSectionCheckbox(AppCompatCheckBox cb, AdFieldChoice choice, View view) {
        cb.setChecked(!cb.isChecked());
        field.manageChoice(choice.getValue());
        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }

    }


    /**
     * Syncs typed text into the field before returning it, so callers see the latest input.
     */
    public AdField getField() {
        updateFieldValue();
        return field;
    }

    /**
     * Copies the edit text into the field for types 0, 1, 2, 5, 6 and 8. Types 3 and 4 are kept
     * current by the selection handlers instead.
     */
    private void updateFieldValue() {
        AdFieldUnit auxUnit = null;
        switch (field.getType()) {
            case 0:
                // Commas are always dropped, and dots too for fields without units, so "1,234"
                // becomes "1234".
                String value = field.hasUnits() ? editText.getText().toString().replaceAll(",", "") : editText.getText().toString().replaceAll("[.,]", "");
                // The typed number is multiplied by the selected unit's factor. For example, "1.5"
                // with a factor of 1000 is stored as "1500.0". When no unit name matches, the text
                // is stored unscaled.
                if (field.hasUnits() && field.getSelectedUnitName() != null) {
                    for (AdFieldUnit unit : field.getUnits()) {
                        if (field.getSelectedUnitName().equals(unit.getUnitName())) {
                            auxUnit = unit;
                            break;
                        }
                    }
                    if (auxUnit != null) {
                        try {
                            Double auxVal = Double.parseDouble(value);
                            field.setValue(String.valueOf(auxVal * auxUnit.getFactor()));
                        } catch (NumberFormatException nfe) {
                            AppLogger.error("Error converting to double value of field " + field.getName() + " Value:" + value);
                            field.setValue(value);
                        }
                    } else {
                        field.setValue(value);
                    }
                } else {
                    field.setValue(value);
                }
                break;

            case 1:
            case 2:
            case 5:
            case 6:
                field.setValue(editText.getText().toString());
                break;

            // For type 8 only the custom text is synced here, and only while its input is visible.
            // Otherwise the custom value is cleared. The choice itself is set by
            // applyFieldSelection.
            case 8:
                if (customValueGroup.getVisibility() == View.VISIBLE) {
                    if (editText != null) {
                        field.setCustomValue(editText.getText().toString());
                    }
                } else {
                    field.setCustomValue(null);
                }
                break;


        }
    }


    /**
     * Applies a result from the option or checkbox screens. The parameter field is a separate
     * object from this.field, and only its selected choices are read in the type 4 branch. For
     * types 3 and 8 the label is shown as given, without the HTML decoding used when the view was
     * built.
     */
    public void applyFieldSelection(AdFieldChoice choice, AdField field) {

        int size;
        switch (this.field.getType()) {

            case 3:
            case 8:
                this.field.setValue(choice.getValue());
                selectedValueView.setText(choice.getLabel());
                selectedValueView.setVisibility(View.VISIBLE);
                selectedValueView.setError(null);
                restoreButton.setImageResource(R.drawable.ic_action_restore);
                hasSelection = true;

                // A picked choice always counts as valid, so no checkItem call is needed here.
                if (this.field.isRequired() && validityListener != null) {
                    validityListener.onValidityChanged(true);
                }
                if (valueListener != null) {
                    valueListener.onValueChanged(choice.getValue());
                }
                if (this.field.getType() == 8) {
                    // Choosing "other" shows the custom input and syncs its current text, via
                    // updateFieldValue, as the custom value. Visibility is set first because
                    // updateFieldValue only copies the text while the input is visible.
                    if ("other".equals(choice.getValue())) {
                        customValueGroup.setVisibility(View.VISIBLE);
                        updateFieldValue();
                        if (validityListener != null) {
                            validityListener.onValidityChanged(true);
                        }
                    } else {
                        customValueGroup.setVisibility(View.GONE);
                    }
                }
                break;

            case 4:
                // The checkbox rows are rebuilt from scratch using the passed field's selection.
                checkboxContainer.removeAllViews();
                // Copies the returned selection into this field so later toggles and checks start
                // from it.
                this.field.setSelectedChoicesValues(field.getSelectedChoices());
                ArrayList<AdFieldChoice> choices = this.field.getChoices();
                // An empty or null selection shows the first 8 choices at most, unchecked.
                // Otherwise only the selected rows appear, checked, using the search-style row
                // layout.
                if (field.getSelectedChoices() == null || field.getSelectedChoices().isEmpty()) {
                    size = choices.size() > 8 ? 8 : choices.size();
                    for (int i = 0; i < size; i++) {
                        final AdFieldChoice fieldChoice = choices.get(i);
                        View choiceView = inflater.inflate(R.layout.layout_add_description_field_checkbox_item, null);
                        RelativeLayout checkboxLayout = choiceView.findViewById(R.id.checkbox_layout);
                        AppCompatCheckBox cb = choiceView.findViewById(R.id.cb_checkbox_item);
                        TextView label = choiceView.findViewById(R.id.tv_checkbox_item);
                        checkboxLayout.setOnClickListener(b -> toggleSearchChoice(cb, fieldChoice, b));
                        label.setText(fieldChoice.getLabel());
                        checkboxContainer.addView(choiceView);
                    }
                } else {
                    for (final AdFieldChoice fieldChoice : choices) {
                        if (field.getSelectedChoices().contains(fieldChoice.getValue())) {
                            View choiceView = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                            RelativeLayout checkboxLayout = choiceView.findViewById(R.id.checkbox_layout);
                            AppCompatCheckBox cb = choiceView.findViewById(R.id.cb_checkbox_item);
                            TextView label = choiceView.findViewById(R.id.tv_checkbox_item);
                            checkboxLayout.setOnClickListener(b -> toggleSearchCheckbox(cb, fieldChoice, b));
                            label.setText(fieldChoice.getLabel());
                            cb.setChecked(true);
                            checkboxContainer.addView(choiceView);
                        }
                    }

                }
                break;

        }
    }

    /**
     * Toggle handler for the checked rows rebuilt by applyFieldSelection. It follows the same
     * steps as toggleCheckboxChoice.
     */
    private void toggleSearchCheckbox(AppCompatCheckBox cb, AdFieldChoice fieldChoice, View view) {
        cb.setChecked(!cb.isChecked());
        field.manageChoice(fieldChoice.getValue());
        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }


    /**
     * Toggle handler for the unchecked rows rebuilt by applyFieldSelection when nothing was
     * selected.
     */
    private void toggleSearchChoice(AppCompatCheckBox cb, AdFieldChoice choice, View view) {
        cb.setChecked(!cb.isChecked());
        field.manageChoice(choice.getValue());
        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }

    }

    /**
     * Returns "" rather than null when there is no field.
     */
    public String getFieldName() {
        if (field != null) {
            return field.getName();
        } else {
            return "";
        }
    }

    /**
     * Syncs input, then returns the field's error text, or null when checkItem gives an empty or
     * null error.
     */
    public String validateField() {
        updateFieldValue();
        String error = field.checkItem();
        return !StringUtils.isEmpty(error) ? error : null;
    }


    /**
     * Puts the error on the first widget that exists, in this order: text input, dropdown label,
     * section title, spinner. A type 8 field has an editText, so its errors land on the
     * custom-value input rather than the dropdown label.
     */
    public void showError(String error) {
        if (editText != null) {
            editText.setError(error);
            editText.requestFocus();
        } else if (selectedValueView != null) {
            // The label is made visible so the error shows even when nothing is selected.
            selectedValueView.setVisibility(View.VISIBLE);
            selectedValueView.setError(error);
            selectedValueView.requestFocus();
        } else if (sectionTitle != null) {
            sectionTitle.setError(error);
            sectionTitle.requestFocus();
        } else if (unitSpinner != null) {
            // Relies on the spinner's item layout being a TextView.
            TextView selectedView = (TextView) unitSpinner.getSelectedView();
            selectedView.setError(error);
            selectedView.requestFocus();
        }
    }

    /**
     * Handles only a successful response to the field-option call. The new choices are applied
     * through choiceGroup.post, so the view updates run on the UI thread.
     */
    @Override
    public void onCallObtained(String callName, ServiceResponse serviceResponse) {
        if ("SERVICE_GET_AD_FIELDOPTION".equals(callName) && field != null && serviceResponse.isSuccess()) {
            if (serviceResponse instanceof FieldOptionResponse) {
                field.setChoices(((FieldOptionResponse) serviceResponse).getChoices());
                choiceGroup.post(this::refreshSelection);
            }
        }
    }

    /**
     * A stored value that matches a choice shows that choice's label and hides the custom input. A
     * value that matches nothing, while an "other" choice exists, is treated as custom text. For
     * example, "abc" becomes the custom value and the value becomes "other". The choice group is
     * shown in every case.
     */
    private void refreshSelection() {
        if (field.hasValue()) {
            AdFieldChoice choose =
                    field.findChoiceByVal(field.getValue());

            if (choose != null) {
                selectedValueView.setText(fromHtml(choose.getLabel()).toString());
                selectedValueView.setVisibility(View.VISIBLE);

                customValueGroup.setVisibility(View.GONE);
            } else {
                AdFieldChoice opcionOtro = field.findChoiceByVal("other");
                if (opcionOtro != null) {
                    String customValue = field.getValue();
                    field.setCustomValue(customValue);

                    // setText runs before setValue("other"), because the text watcher may
                    // overwrite the value for required fields. Setting the value afterwards keeps
                    // "other" as the final value.
                    editText.setText(customValue);
                    customValueGroup.setVisibility(View.VISIBLE);


                    field.setValue(opcionOtro.getValue());
                    selectedValueView.setText(fromHtml(opcionOtro.getLabel()).toString());
                }
            }
        }
        choiceGroup.setVisibility(View.VISIBLE);
    }


    @Override
    public void onError(ServiceError error) {
    }

    /**
     * Receives "" when the restore button clears a choice, and the choice value when
     * applyFieldSelection applies a type 3 or 8 pick.
     */
    public interface OnValueChangedListener {
        void onValueChanged(String newValue);
    }

    /**
     * Receives true when the field passes checkItem, meaning an empty error, and false otherwise.
     */
    public interface OnValidityChangedListener {
        void onValidityChanged(boolean validity);
    }
}
