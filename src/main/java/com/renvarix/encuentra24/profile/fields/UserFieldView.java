/*
 * Builds one profile row for a UserField, picked by its numeric type: a text box, a spinner, a
 * two-part phone input, or a titled list of checkboxes for multiple choices. The row is added to
 * the given parent. Text and phone input is copied into the field by saveValue, which getField and
 * validate run first; a required phone field also saves on every keystroke. Spinner picks write
 * the chosen value directly, and each checkbox tap calls the field's manageChoice. validate shows
 * the field's error message as a toast.
 */
package com.renvarix.encuentra24.profile.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;

/**
 * One instance serves one field; only the inputs for its type are created, so the others stay
 * null.
 */
public class UserFieldView {

    private final UserField field;
    private final Context context;
    private EditText textInput;
    private EditText countryCodeInput;
    private EditText phoneInput;
    /**
     * sectionTitle and choicesContainer are set only for type 4.
     */
    private TextView sectionTitle;
    private LinearLayout choicesContainer;
    /**
     * Counts onItemSelected callbacks so that the first, which is not a user pick, can be skipped.
     */
    private int selectionCount = 0;

    /**
     * The view is built and attached at once; the parent's context is kept for the adapter and for
     * toasts.
     */
    public UserFieldView(ViewGroup parent, UserField field) {
        this.field = field;
        final ViewGroup container;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();
        // Types 7, 4, 0/1/2/5/6 and 3 each get their own view. Any other type adds nothing to the
        // parent.
        switch (field.getType()) {
            case 7: // phone
                container = createPhoneView(inflater);
                break;
            case 4: // multiple choices
                container = createChoicesView(inflater, parent);
                break;
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                container = createTextView(inflater);
                break;
            case 3: // single choice
                container = createSpinnerView(inflater);
                break;
            default:
                container = null;
                break;
        }
        if (container != null)
            parent.addView(container);
    }

    /**
     * Inflating with the parent and false gives the row layout params from the parent without
     * attaching it; the constructor attaches it. One checkbox row is added per choice, and when
     * there are no choices only the title shows.
     */
    private ViewGroup createChoicesView(LayoutInflater inflater, ViewGroup parent) {
        final ViewGroup container;
        // title
        container = (ViewGroup) inflater.inflate(R.layout.layout_company_profile, parent, false);
        container.setFocusable(true);
        sectionTitle = container.findViewById(R.id.ad_add_description_section_title);
        sectionTitle.setText(field.getLabel());
        // checkbox options
        choicesContainer = container.findViewById(R.id.ad_add_description_section_container);
        if (field.getChoices() != null) {

            ArrayList<AdFieldChoice> choices = field.getChoices();
            ArrayList<String> selectedChoices = field.getSelectedChoices();
            for (AdFieldChoice choice : choices) {
                View choiceView = inflater.inflate(R.layout.layout_add_description_field_checkbox_item, null);
                RelativeLayout cbContainer = choiceView.findViewById(R.id.checkbox_layout);
                AppCompatCheckBox checkBox = choiceView.findViewById(R.id.cb_checkbox_item);
                TextView label = choiceView.findViewById(R.id.tv_checkbox_item);
                // The click is taken on the row container, not on the checkbox itself. The lambda
                // captures this row's checkbox and choice.
                cbContainer.setOnClickListener(v -> {
                    toggleChoice(checkBox, choice, v);
                });
                label.setText(choice.getLabel());
                // A choice starts checked only if its value is among the field's selected choices,
                // and a null list leaves every box unchecked.
                if(selectedChoices != null && selectedChoices.contains(choice.getValue())){
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }
                choicesContainer.addView(choiceView);
            }
        }

        return container;
    }

    /**
     * The box is flipped here and not read back from the field, so box and field agree only while
     * every change goes through this method.
     */
    private void toggleChoice(AppCompatCheckBox checkBox, AdFieldChoice choice, View v) {
        checkBox.setChecked(!checkBox.isChecked());
        field.manageChoice(choice.getValue());
    }

    /**
     * The country code starts from the stored country's prefix, and a saved value of the form
     * "code number" overrides both parts.
     */
    private ViewGroup createPhoneView(LayoutInflater inflater) {
        ViewGroup container;
        container = (ViewGroup) inflater.inflate(R.layout.layout_user_phone, null);
        countryCodeInput = container.findViewById(R.id.ad_add_description_item_phone_country_code);
        countryCodeInput.setHint("00xxx");
        Country country = AppPreferences.getInstance().getCountry();
        if (country != null)
            countryCodeInput.setText(StringUtils.nullToEmpty(country.getPrefix()));

        countryCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        countryCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No listener is needed here, so a required field also saves while the setText
                // calls below run. For "00507 61234567", setting the code first saves null because
                // the phone is still empty; setting the phone then saves "00507 61234567" again.
                if (field.isRequired()) {
                    saveValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput = container.findViewById(R.id.ad_add_description_item_phone);
        phoneInput.setHint(field.getLabel());
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired()) {
                    saveValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String value = (field.getType() == 7 && field.getValue() != null) ? field.getValue() : null;

        if (value != null) {
            // A value with no space, or with more than one, does not split into two parts, so the
            // inputs keep their defaults.
            String[] vals = value.split(" ");
            if (vals.length == 2) {
                countryCodeInput.setText(vals[0]);
                phoneInput.setText(vals[1]);
            }
        }
        return container;
    }

    /**
     * Only fields named "email" or "phonelogin" get an icon; any other name hides it and keeps its
     * space.
     */
    private ViewGroup createSpinnerView(LayoutInflater inflater) {
        ViewGroup container;
        container = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_contact_spinner, null);
        ImageView icon = container.findViewById(R.id.iv_label_icon);
        if ("email".equals(field.getName()) || "phonelogin".equals(field.getName())) {
            if ("email".equals(field.getName())) {
                icon.setImageResource(R.drawable.ic_contact_email);
            } else if ("phonelogin".equals(field.getName())) {
                icon.setImageResource(R.drawable.ic_contact_phone);
            }
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        final ArrayList<AdFieldChoice> choices = field.getChoices();
        ArrayList<String> labels = new ArrayList<>();
        for (AdFieldChoice item : choices) {
            labels.add(GenericUtils.fromHtml(item.getLabel()).toString());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_contact,
                labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner spinner = container.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);
        // The spinner's position is found by the matching choice's label, so with duplicate labels
        // the first one is selected; with no match the first item stays selected.
        if (field.getValue() != null) {
            for (AdFieldChoice item : choices) {
                if (field.getValue().equals(item.getValue()))
                    spinner.setSelection(adapter.getPosition((GenericUtils.fromHtml(item.getLabel()).toString())));
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first callback comes from the initial selection, not from the user
                if (selectionCount++ > 0) {
                    // The picked label is mapped back to a choice by comparing rendered labels,
                    // and the value is written directly. No listener is told, and the last
                    // matching choice wins.
                    String selectedItem = (String) adapter.getItem(position);
                    for (AdFieldChoice item : choices) {
                        if ((GenericUtils.fromHtml(item.getLabel()).toString()).equals(selectedItem))
                            field.setValue(item.getValue());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return container;
    }

    /**
     * No icon here. Type 2 is top-aligned multi-line text that grows to at most five lines.
     */
    private ViewGroup createTextView(LayoutInflater inflater) {
        final ViewGroup container;
        container = (ViewGroup) inflater.inflate(R.layout.layout_edit_text, null);
        textInput = container.findViewById(R.id.ad_add_contact_item_text);
        textInput.setHint(field.getLabel());
        textInput.setText(field.getValue());
        switch (field.getType()) {
            case 0:
                textInput.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 1:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                textInput.setGravity(Gravity.TOP);
                textInput.setMaxLines(5);
                break;
            case 5:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                textInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }
        return container;
    }

    /**
     * Copies what is on screen into the field first, so the caller gets the current input.
     */
    public UserField getField() {
        saveValue();
        return field;
    }

    /**
     * Text types store the raw text. Phone stores null unless both parts are filled, and otherwise
     * "code" plus a space plus "number". Type 3 and unknown types are left unchanged, because
     * spinner picks are written on selection.
     */
    private void saveValue() {
        switch (field.getType()) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                field.setValue(textInput.getText().toString());
                break;
            case 4:
                // The value is written back as it is; checkbox picks are recorded through
                // manageChoice, not here.
                field.setValue(field.getValue());
                break;
            case 7:
                if (StringUtils.isEmpty(countryCodeInput.getText().toString()) || StringUtils.isEmpty(phoneInput.getText().toString())) {
                    field.setValue(null);
                } else {
                    String numberValue = countryCodeInput.getText().toString() + " " + phoneInput.getText().toString();
                    field.setValue(numberValue.trim());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the input, then asks the field for an error message. A non-empty message is shown as a
     * toast and makes the method return false.
     */
    public boolean validate() {
        saveValue();

        String error = field.checkItem();
        if (!StringUtils.isEmpty(error)) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
