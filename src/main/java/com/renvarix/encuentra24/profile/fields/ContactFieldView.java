/*
 * Builds one editable row for a UserField, picked by its numeric type (a text box, a spinner of
 * choices or a two-part phone input), and adds it to the given parent. Text and phone input is
 * copied into the same UserField by saveValue, which getField and validate run first. Spinner
 * picks write the chosen value straight into the field and tell the ChoiceListener. Phone edits
 * also save on each keystroke, but only once a listener is set and the field is required. validate
 * shows the field's own error message as a toast.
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
import android.widget.Toast;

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
 * One instance serves one field and keeps only the inputs its type created, so the other input
 * fields stay null.
 */
public class ContactFieldView {

    private final UserField field;
    private final Context context;
    /**
     * Set only for types 0, 1, 2, 5 and 6; saveValue reads it only for those types.
     */
    private EditText textInput;
    /**
     * Set only for type 7, together with phoneInput.
     */
    private EditText countryCodeInput;
    private EditText phoneInput;
    /**
     * May stay null; it is read when an event fires, so it can be set any time after construction.
     */
    private ChoiceListener listener;
    /**
     * Counts onItemSelected callbacks so that the first, which is not a user pick, can be skipped.
     */
    private int selectionCount = 0;

    public interface ChoiceListener {
        void onValueChanged(String item, String name);
    }

    /**
     * The view is built and attached at once; the parent's context is kept for the adapter and for
     * toasts.
     */
    public ContactFieldView(ViewGroup parent, UserField field) {
        this.field = field;

        final ViewGroup container;

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();

        // Types 0/1/2/5/6, 3 and 7 get a view. Any other type adds nothing to the parent.
        switch (field.getType()) {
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
            case 7: // phone
                container = createPhoneView(inflater);
                break;
            default:
                container = null;
                break;
        }
        if (container != null)
            parent.addView(container);
    }

    /**
     * Setting a listener also turns on keystroke saving for a required phone field.
     */
    public void setListener(ChoiceListener listener) {
        this.listener = listener;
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
                // The listener is still null while the constructor runs, so the setText calls
                // below do not save; without a listener the field is updated only by getField or
                // validate.
                if (field.isRequired() && listener != null) {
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
                if (field.isRequired() && listener != null) {
                    saveValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String value = (field.getType() == 7 && field.getValue() != null) ? field.getValue() : null;

        if (value != null) {
            // For "00507 61234567" the split gives "00507" and "61234567". A value with no space,
            // or with more than one, splits into some other count, so the inputs keep their
            // defaults.
            String[] vals = value.split(" ");
            if (vals.length == 2) {
                countryCodeInput.setText(vals[0]);
                phoneInput.setText(vals[1]);
            }
        }
        return container;
    }

    /**
     * Only fields named "email" or "phonelogin" get an icon; any other name hides it with
     * INVISIBLE, so the space it takes stays in the layout.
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
        // Labels are built in the same order as the choices, rendered from HTML to plain text,
        // because the spinner shows and matches plain strings.
        ArrayList<String> labels = new ArrayList<>();
        for (AdFieldChoice item : choices) {
            labels.add(GenericUtils.fromHtml(item.getLabel()).toString());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_contact,
                labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner spinner = container.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);
        // The stored value is matched to a choice, then the spinner's position is found by that
        // choice's label. If two choices share a label, the first position is selected; if nothing
        // matches, the spinner keeps its default first item.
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
                    // The picked label is mapped back to a choice by comparing rendered labels.
                    // Every match writes its value and notifies the listener, so with duplicate
                    // labels the last match's value stays in the field.
                    String selectedItem = (String) adapter.getItem(position);
                    for (AdFieldChoice item : choices) {
                        if ((GenericUtils.fromHtml(item.getLabel()).toString()).equals(selectedItem)) {
                            field.setValue(item.getValue());
                            if (listener != null)
                                listener.onValueChanged(item.getValue(), field.getName());
                        }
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
     * Only a field named "uf_fname" gets the person icon. The type picks the keyboard, and type 2
     * is made five lines tall with its text aligned to the top.
     */
    private ViewGroup createTextView(LayoutInflater inflater) {
        final ViewGroup container;
        container = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_contact_edit_text, null);
        ImageView icon = container.findViewById(R.id.iv_label_icon);
        if ("uf_fname".equals(field.getName())) {
            icon.setImageResource(R.drawable.ic_contact_person);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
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
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                textInput.setGravity(Gravity.TOP);
                textInput.setLines(5);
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
     * Text types store the raw text, which may be empty. Phone stores null when either part is
     * empty, and otherwise "code number", for example "00507 61234567". Type 3 and unknown types
     * are left as they are, because spinner picks are already written when the user selects.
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
