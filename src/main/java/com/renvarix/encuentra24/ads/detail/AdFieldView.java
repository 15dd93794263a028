/*
 * Builds one Android input widget for an ad form field and adds it to the given container during
 * construction. The widget is chosen from the field's numeric type code, and for some types from
 * its name or its units. User edits reach the AdField in one of two ways: text watchers, checkbox
 * taps and chip taps write to it directly, or saveValue copies the current view text into it.
 * Validity is reported to a listener, mostly as "field.checkItem() is empty". Choices made in
 * separate activities come back through applyChoice, and service responses update the views
 * through View.post. Which view references are non-null depends on the type that was built, and
 * getField flushes the view state into the field before returning it.
 */
package com.renvarix.encuentra24.ads.detail;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.google.android.flexbox.FlexboxLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.fieldoption.FieldOptionResponse;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckResult;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.AdFieldUnit;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a CallListener. Only the "SERVICE_GET_AD_FIELDOPTION" and "SERVICE_CHECK_REGISTER"
 * tags are handled, and any other tag is ignored.
 */
public class AdFieldView implements CallListener {

    /**
     * Parent that receives the built view and supplies layout params when inflating.
     * createOtherInput and createUnitsInput declare a local of the same name, so they must use
     * this.container to reach it.
     */
    private final ViewGroup container;
    private final AdField field;
    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<ViewGroup> groups = new ArrayList<>();

    // References for views that change dynamically
    private TextView labelView;
    /**
     * In list-mode dropdowns this shows the chosen label. In compact chip mode it holds the
     * section title instead. showError falls back to it when editText is null.
     */
    private TextView selectedValueView;
    private ImageButton clearButton;
    /**
     * True while a dropdown value is shown. onClearClicked uses it to decide whether the button
     * clears the value or opens the options screen.
     */
    private boolean selected;
    /**
     * Assigned by createEditText, createOtherInput and createUnitsInput. It stays null for phone,
     * dropdown, checkbox and password types, and for a contact group built with the phone input.
     * saveValue and showError test it before use.
     */
    private EditText editText;
    private EditText phoneCodeInput;
    private EditText phoneInput;
    private LinearLayout choicesContainer;
    /**
     * Assigned only in createContactGroup, for type 8. The type 8 paths of saveValue, applyChoice
     * and restoreSelection read it.
     */
    private View otherInputGroup;
    /**
     * Assigned only in createContactGroup. It is hidden when the field has no choices and shown
     * again by restoreSelection once options arrive.
     */
    private ViewGroup dropdownGroup;

    // Password field references
    private ViewGroup passwordGroup;
    /**
     * The password input and its status text are shown or changed only by the register-check
     * results.
     */
    private EditText passwordInput;
    private TextView passwordStatusView;
    private ProgressBar progressBar;

    // Result of the last register check
    private boolean registered;
    private String registeredPhone;

    private final Handler handler = new Handler();

    /**
     * Receives the chosen choice value when a dropdown choice is applied, or "" when the selection
     * is cleared.
     */
    public interface ValueListener {
        void onValueChanged(@NonNull final String value);
    }

    /**
     * Receives true when the field is currently acceptable. Most callers compute this as
     * field.checkItem() returning an empty string. The password input instead reports whether any
     * text has been typed.
     */
    public interface ValidityListener {
        void onValidityChanged(final boolean validity);
    }

    private ValueListener valueListener;
    private ValidityListener validityListener;

    /**
     * Type codes map to widgets as follows. 0, 1, 2 and 6 get a units input when the field has
     * units. Without units, the names f_title, f_price and f_descr get a plain edit text, and any
     * other name gets a labelled card input. 3 gets a dropdown, 4 a checkbox section, 5 a text
     * input, 7 a phone input, 8 a contact group and 9 a password input. Any other code builds
     * nothing. For example, type 1 named "f_title" without units gets createEditText.
     */
    public AdFieldView(@NonNull final ViewGroup container, @NonNull final AdField field) {
        this.container = container;
        this.field = field;
        this.inflater = LayoutInflater.from(container.getContext());
        this.context = container.getContext();

        View view = null;

        switch (field.getType()) {
            case 0:
            case 1:
            case 2:
            case 6:
                if(field.hasUnits()){
                    view = createUnitsInput(inflater);
                } else{
                    if("f_title".equals(field.getName()) || "f_price".equals(field.getName())
                        || "f_descr".equals(field.getName())) {
                        view = createEditText(inflater);
                    } else {
                        view = createOtherInput(inflater);
                    }
                }
                break;

            case 3:
                view = createDropdown(inflater);
                break;

            case 4:
                view = createChoicesSection(inflater);
                break;

            case 5:
                view = createTextInput(inflater);
                break;

            case 7:
                view = createPhoneInput(inflater);
                break;

            case 8:
                view = createContactGroup(inflater);
                break;

            case 9:
                view = createPasswordInput(inflater);
                break;

            default:
                break;
        }

        // Nothing is attached for unknown type codes. Listeners are still null at this point, so
        // watchers and simulated clicks that fire during construction update the field but notify
        // no one.
        if (view != null) container.addView(view);
    }

    public void setValueListener(final ValueListener listener) {
        valueListener = listener;
    }

    /**
     * Must be set after construction to receive anything. Text changes and the chip preselection
     * made inside the constructor happen before it exists and report nothing.
     */
    public void setValidityListener(final ValidityListener listener) {
        validityListener = listener;
    }

    // =================================================================
    // DROPDOWN / BUTTON SELECTOR
    // =================================================================
    private ViewGroup createDropdown(@NonNull final LayoutInflater inflater) {
        final ViewGroup result;
        // With six or fewer choices, a compact cloud of tappable chips is built. With more
        // choices, or a null choice list (the && short-circuits), a row is built that opens a
        // separate options activity. For example, 4 choices give chips and 7 give the row.
        if (field.getChoices() != null && field.getChoices().size() <= 6) {
            result = (ViewGroup) inflater.inflate(R.layout.layout_ad_contact_dropdown_compact, container, false);
            buildCloudChoices(result);
        } else {
            result = (ViewGroup) inflater.inflate(R.layout.layout_item_drop_down, container, false);
            // Tapping the row launches the options activity for this field.
            result.findViewById(R.id.card_view_layout).setOnClickListener(v -> openDropdownOptions(v));

            labelView = result.findViewById(R.id.tv_label);
            labelView.setText(field.getLabel());

            selectedValueView = result.findViewById(R.id.tv_value_selected);

            clearButton = result.findViewById(R.id.btn_retore_go);
            clearButton.setOnClickListener(v -> onClearClicked(v));

            // A preset value is shown decoded from HTML, and the button switches to the restore
            // icon. Setting selected makes the next button tap clear the value instead of opening
            // the options screen.
            if (field.getValue() != null) {
                selectedValueView.setText(GenericUtils.fromHtml(field.getValue()));
                selectedValueView.setVisibility(VISIBLE);
                clearButton.setImageResource(R.drawable.ic_action_restore);
                selected = true;
            }
        }
        return result;
    }

    private void openDropdownOptions(@NonNull final View view) {
        // The context is cast to Activity because the launcher needs one, so this view must be
        // created inside an Activity or a ClassCastException is thrown.
        LaunchUtils.launchDropdownOptionsActivity((Activity) context, false, null, field, null, false);
    }

    private void onClearClicked(@NonNull final View view) {
        // The button toggles. When a value is shown, it clears the view and the field value and
        // reports "" to the value listener. Otherwise it opens the options screen.
        if (selected) {
            selectedValueView.setText("");
            selectedValueView.setVisibility(GONE);
            clearButton.setImageResource(R.drawable.chevron_right);
            selected = false;
            field.setValue(null);
            if (valueListener != null) valueListener.onValueChanged("");
            // applyChoice swaps the label for "lastjob" to a different text, so clearing restores
            // the field's own label.
            if (field.getName().equals("lastjob")) {
                labelView.setText(field.getLabel());
            }
        } else {
            LaunchUtils.launchDropdownOptionsActivity((Activity) context, false, null, field, null, false);
        }
    }

    /**
     * Builds one chip per choice, skipping choices whose value is empty. Each chip's tag holds its
     * value, so selectCloudChoice can match chips against the tapped choice.
     */
    private void buildCloudChoices(@NonNull final ViewGroup container) {
        final List<TextView> choicesViews = new ArrayList<>();
        selectedValueView = container.findViewById(R.id.tv_category);
        selectedValueView.setText(field.getLabel());

        final FlexboxLayout flexboxLayout = container.findViewById(R.id.filter_category_flexbox_layout);

        for (final AdFieldChoice choice : field.getChoices()) {
            if (!choice.getValue().isEmpty()) {
                final TextView choiceView = (TextView) inflater.inflate(R.layout.item_ad_contact_cloud_compact, flexboxLayout, false);
                // The label is decoded from HTML, then converted to plain text and trimmed, so
                // markup and outer spaces do not show on the chip.
                choiceView.setText(GenericUtils.fromHtml(choice.getLabel()).toString().trim());
                choiceView.setTag(choice.getValue());
                choiceView.setOnClickListener(v -> selectCloudChoice(choicesViews, choice, v));
                flexboxLayout.addView(choiceView);
                choicesViews.add(choiceView);
                if (field.getValue() != null && choice.getValue().equals(field.getValue())) {
                    // Simulates a tap so the preset value is highlighted through the same path a
                    // user tap takes. This also writes the same value back into the field.
                    choiceView.callOnClick();
                }
            }
        }
    }

    /**
     * Walks every chip and compares its tag with the tapped choice's value. The match is marked
     * selected with white text and the others are deselected. The field value is set, the title
     * error is cleared and validity comes from checkItem. If two choices share a value, both chips
     * are highlighted.
     */
    private void selectCloudChoice(@NonNull final List<TextView> choicesViews, @NonNull final AdFieldChoice choice, @NonNull final View v) {
        for (final TextView tv : choicesViews) {
            final String val = (String) tv.getTag();
            if (val.equals(choice.getValue())) {
                tv.setSelected(true);
                tv.setTextColor(ContextCompat.getColor(context, R.color.white));
                field.setValue(choice.getValue());
                selectedValueView.setError(null);
                if (validityListener != null) {
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            } else {
                tv.setSelected(false);
                tv.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
            }
        }
    }

    // =================================================================
    // CONTACT GROUP (RADIO)
    // * Contains one Dropdown and one input:
    // * Text Input, Phone Input or free input
    // =================================================================
    private ViewGroup createContactGroup(@NonNull final LayoutInflater inflater) {
        // Stacks the dropdown on top and the free input below it in a vertical layout.
        final ViewGroup result = new LinearLayout(context);
        ((LinearLayout) result).setOrientation(LinearLayout.VERTICAL);

        dropdownGroup = createDropdown(inflater);
        // A field without choices hides the dropdown. restoreSelection makes it visible again
        // after the field-option service returns choices.
        if (!field.hasChoices()) dropdownGroup.setVisibility(GONE);

        // Put the correct input based on field's name
        switch (field.getName()) {
            case "f_email":
                otherInputGroup = createTextInput(inflater);
                break;
            case "f_phone":
                otherInputGroup = createPhoneInput(inflater);
                break;
            default:
                otherInputGroup = createOtherInput(inflater);
                break;
        }
        // Only show input if there is a custom value OR the value is "other"
        boolean showOther = !StringUtils.isEmpty(field.getCustomValue()) || "other".equals(field.getValue());
        // For example, a value of "other" with an empty custom value still shows the input. A
        // stored custom value shows it whatever the value is.
        otherInputGroup.setVisibility(showOther ? VISIBLE : GONE);

        result.addView(dropdownGroup);
        result.addView(otherInputGroup);
        return result;
    }

    // =================================================================
    // PHONE
    // =================================================================
    private ViewGroup createPhoneInput(@NonNull final LayoutInflater inflater) {
        // Inflated with a null root, so the layout params of the XML root are not applied and it
        // is not attached here. The caller adds it to a parent.
        final ViewGroup result = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_phone, null);

        phoneCodeInput = result.findViewById(R.id.ad_add_description_item_phone_country_code);
        phoneCodeInput.setHint("00xxx");
        Country country = AppPreferences.getInstance().getCountry();
        if (country != null) {
            // The country prefix is only a starting value. A stored phone that splits into two
            // parts overwrites it below.
            phoneCodeInput.setText(StringUtils.nullToEmpty(country.getPrefix()));
        }
        phoneCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only required fields report validity. saveValue stores the joined number, then
                // currentValue runs saveValue again and returns null when checkItem is empty, so a
                // null result reports true.
                if (field.isRequired() && validityListener != null) {
                    saveValue();
                    validityListener.onValidityChanged(StringUtils.isEmpty(currentValue()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneInput = result.findViewById(R.id.ad_add_description_item_phone);
        phoneInput.setHint(field.getLabelWithMandatory());
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    saveValue();
                    validityListener.onValidityChanged(StringUtils.isEmpty(currentValue()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // If the field has no value, get the phone from the current user
        String phone = null;
        // Type 7 uses the stored value and falls back to the logged-in user's phone. Type 8 uses
        // the custom value, which holds the free phone entry.
        if (field.getType() == 7) {
            if (field.getValue() != null) {
                phone = field.getValue();
            } else if (LoginUtils.getInstance().getCurrentUser() != null) {
                phone = LoginUtils.getInstance().getCurrentUser().getPhone();
            }
        } else if (field.getType() == 8 && !StringUtils.isEmpty(field.getCustomValue())) {
            // Extract and parse phone from field custom value
            phone = field.getCustomValue();
        }

        if (phone != null) {
            // The stored form is "code number" with exactly one space. For example, "00507
            // 61234567" fills the code with "00507" and the number with "61234567". A string with
            // no space or several spaces gives a part count other than 2, so the inputs keep their
            // current text.
            final String[] parts = phone.split(" ");
            if (parts.length == 2) {
                phoneCodeInput.setText(parts[0]);
                phoneInput.setText(parts[1]);
            }
        }
        return result;
    }

    // =================================================================
    // TEXT
    // =================================================================
    private View createTextInput(@NonNull final LayoutInflater inflater) {
        // Reuses createEditText, which already installs a watcher, and adds a second one. Both
        // fire on every change: the first writes the raw text into value, and the second runs
        // saveValue before reporting.
        final View result = createEditText(inflater);
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (field.isRequired() && validityListener != null) {
                        saveValue();
                        validityListener.onValidityChanged(StringUtils.isEmpty(currentValue()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return result;
    }

    // =================================================================
    // PASSWORD
    // =================================================================
    private ViewGroup createPasswordInput(@NonNull final LayoutInflater inflater) {
        // Inflated with a null root and returned hidden. No value is written into the field from
        // this input by the code here.
        passwordGroup = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_password, null);
        passwordStatusView = passwordGroup.findViewById(R.id.ad_add_description_item_password_text);
        passwordInput = passwordGroup.findViewById(R.id.ad_add_description_item_password);
        passwordInput.setHint(ResourceUtils.getString(R.string.TR_PASSWORD));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validity here is simply "text is non-empty". It is reported even for fields that
                // are not required.
                if (validityListener != null)
                    validityListener.onValidityChanged(!StringUtils.isEmpty(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        progressBar = passwordGroup.findViewById(R.id.ad_add_description_item_password_progress);

        passwordGroup.setVisibility((GONE));

        return passwordGroup;
    }

    // =================================================================
    // TEXT INPUT
    // =================================================================
    private View createEditText(@NonNull final LayoutInflater inflater) {
        editText = (EditText) inflater.inflate(R.layout.layout_ad_add_description_edit_text, container, false);
        editText.setHint(field.getLabel());
        // Hierarchy-dropdown fields keep typed text in customValue, so that is what is shown; a
        // null custom value shows as empty. Other fields show their value.
        if(field.isDropdownHierarchyType()) {
            editText.setText(StringUtils.nullToEmpty(field.getCustomValue()));
        } else {
            editText.setText(field.getValue());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only required fields with a listener write the raw text into value on each
                // change. Otherwise the text reaches the field only when saveValue runs.
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Keyboard type by code: 0 numeric, 1 sentence-capitalised text, 2 multi-line text aligned
        // to the top, 5 email, 6 URI. Other codes keep the layout's default.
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
                break;
        }

        field.hasUnits();
        return editText;
    }

    private ViewGroup createOtherInput(@NonNull final LayoutInflater inflater) {
        // The local name shadows the field, so this.container is passed as the layout parent.
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_edit_text_other, this.container, false);
        // Tapping anywhere on the card moves focus to the input, so the whole row acts as the text
        // target.
        container.findViewById(R.id.card_view_layout).setOnClickListener(v -> onClearFocus(v));

        final TextView labelView = container.findViewById(R.id.tv_label);
        labelView.setText(field.getLabel());

        editText = container.findViewById(R.id.tv_value_selected);
        // Mileage shows "0" as a hint while the input is empty.
        if(field.getName().equals("f_mileage")) {
            editText.setHint("0");
        }

        if(field.isDropdownHierarchyType()) {
            editText.setText(StringUtils.nullToEmpty(field.getCustomValue()));
        } else {
            editText.setText(field.getValue());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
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
                break;
        }
        field.hasUnits();

        return container;
    }

    private void onClearFocus(@NonNull final View view) {
        editText.requestFocus();
    }

    private ViewGroup createUnitsInput(@NonNull final LayoutInflater inflater) {
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_edit_text_units, this.container, false);

        final TextView labelView = container.findViewById(R.id.tv_label);
        // A label that is exactly "M²" is replaced with "Superficie". Other labels show as given.
        labelView.setText(field.getLabel().equals("M\u00b2") ? "Superficie" : field.getLabel());

        editText = container.findViewById(R.id.tv_value_selected);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This writes the raw typed number in the chosen unit. saveValue, called from
                // getField, later overwrites it with the value converted to the base unit.
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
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
                break;
        }

        // The spinner lists unit names in the field's order. A selection is stored by name, and
        // saveValue looks that name up again to find the factor.
        final ArrayList<AdFieldUnit> units = field.getUnits();
        final ArrayList<String> unitNames = new ArrayList<>();
        for (AdFieldUnit fieldUnit: units) {
            unitNames.add(fieldUnit.getUnitName());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_edit_text, unitNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final AppCompatSpinner spinner = container.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView < ? > parent, View view,int position, long id){
                field.setSelectedUnit(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected (AdapterView < ? > parent){

            }
        });

        // Conversion for display happens only for type 0 with a stored unit name. The loop both
        // sets the spinner and divides by the factor. If the stored unit name matches none of the
        // units, the input stays empty. Without a unit name, or for other types, the raw value is
        // shown.
        if (field.getValue() != null) {
            if (field.getSelectedUnitName() != null && field.getType() == 0) {
                for (AdFieldUnit fieldUnit: units) {
                    if (field.getSelectedUnitName().equals(fieldUnit.getUnitName())) {
                        spinner.setSelection(adapter.getPosition(field.getSelectedUnitName()));
                        // The stored value is kept in the base unit, so it is divided by the
                        // selected unit's factor for display. With a factor of 10000 and a stored
                        // "20000", the input shows "2.0". A stored value that does not parse as
                        // a number is shown as is.
                        try {
                            final Double d = Double.parseDouble(field.getValue());
                            final Double converted = d / fieldUnit.getFactor();
                            editText.setText(String.valueOf(converted));
                        } catch (NumberFormatException e) {
                            editText.setText(field.getValue());
                        }
                    }
                }

            } else {
                editText.setText(field.getValue());
            }
        }

        return container;
    }

    // =================================================================
    // CHECKBOX SECTION
    // =================================================================
    private ViewGroup createChoicesSection(@NonNull final LayoutInflater inflater) {
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_extras, this.container, false);
        container.setFocusable(true);
        final TextView sectionTitle = container.findViewById(R.id.ad_add_description_section_title);
        sectionTitle.setText(field.getLabel());

        final Button seeMoreBtn = container.findViewById(R.id.ad_add_description_see_more_btn);
        // More than eight choices adds a "see more" button that opens a separate checkbox activity
        // with the current selection.
        final Integer choicesSize = field.getChoices().size();

        if (choicesSize > 8) {
            seeMoreBtn.setVisibility(VISIBLE);
            seeMoreBtn.setText(ResourceUtils.getString(R.string.TR_VER_MAS));

            seeMoreBtn.setOnClickListener((clickedView) -> openCheckboxDialog(clickedView));
        }

        choicesContainer = container.findViewById(R.id.ad_add_description_section_container);
        if (field.getChoices() != null) {
            final ArrayList<AdFieldChoice> choices = field.getChoices();
            final ArrayList<String> selectedChoices = field.getSelectedChoices();

            // With a selection list and at most eight choices, every choice is shown and checked
            // only if selected. With more than eight, only the selected ones appear, all checked.
            // Without a list, the first min(size, 8) choices are shown unchecked. For example, 12
            // choices and no list show the first 8.
            if (selectedChoices != null) {
                for (final AdFieldChoice choice : choices) {
                    // With many choices only the selected ones are shown
                    if (selectedChoices.contains(choice.getValue()) || choices.size() <= 8) {

                        final View checkboxItem = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                        final RelativeLayout rootContainer = checkboxItem.findViewById(R.id.checkbox_layout);
                        final AppCompatCheckBox checkboxView = checkboxItem.findViewById(R.id.cb_checkbox_item);
                        final TextView checkboxTextView = checkboxItem.findViewById(R.id.tv_checkbox_item);

                        rootContainer.setOnClickListener((rootClicked) -> onCheckboxClicked(checkboxView, choice, rootClicked));

                        checkboxTextView.setText(choice.getLabel());

                        if(selectedChoices.contains(choice.getValue())) {
                            checkboxView.setChecked(true);
                        } else {
                            // Only reachable with eight or fewer choices, because with more than
                            // eight only selected choices get a row.
                            if(choices.size() <= 8) checkboxView.setChecked(false);
                        }

                        choicesContainer.addView(checkboxItem);
                    }
                }
            } else {
                final int check = choices.size() <= 8 ? choices.size() : 8;
                for (int i = 0; i < check; i++) {
                    final AdFieldChoice choice = choices.get(i);

                    final View checkboxItem = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                    final RelativeLayout rootContainer = checkboxItem.findViewById(R.id.checkbox_layout);
                    final AppCompatCheckBox checkboxView = checkboxItem.findViewById(R.id.cb_checkbox_item);
                    final TextView checkboxTextView = checkboxItem.findViewById(R.id.tv_checkbox_item);

                    // onCheckboxChecked behaves the same as onCheckboxClicked. The two are kept
                    // apart only by which branch built the row.
                    rootContainer.setOnClickListener((rootClicked) -> onCheckboxChecked(checkboxView, choice, rootClicked));

                    checkboxTextView.setText(choice.getLabel());

                    choicesContainer.addView(checkboxItem);
                }
            }
        }

        return container;
    }

    private void openCheckboxDialog(@NonNull final View view) {
        LaunchUtils.launchDropdownCheckboxActivity((Activity) context, field, field.getSelectedChoices());
    }

    /**
     * The checkbox view and the field's choice list are toggled separately. Each tap flips both,
     * so they stay aligned only if both start in agreement.
     */
    private void onCheckboxClicked(@NonNull final AppCompatCheckBox checkBox,
                                   @NonNull final AdFieldChoice choice,
                                   @NonNull final View rootClicked) {
        checkBox.setChecked(!checkBox.isChecked());
        final String value = choice.getValue();
        field.manageChoice(value);
        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }

    private void onCheckboxChecked(@NonNull final AppCompatCheckBox checkBox,
                                   @NonNull final AdFieldChoice choice,
                                   @NonNull final View rootClicked) {
        checkBox.setChecked(!checkBox.isChecked());
        final String value = choice.getValue();
        field.manageChoice(value);

        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }

    // =================================================================
    // TOOLS AND LISTENERS
    // =================================================================

    public AdField getField() {
        // Flushes the current view text into the field, so callers see the converted unit value,
        // the joined phone or the custom value, not the partial values the watchers wrote.
        saveValue();

        return field;
    }

    /**
     * Copies view state into the field according to its type. For type 0 with a matching unit, the
     * text is multiplied by the unit factor. For example, with factor 10000 a typed "2" is stored
     * as "20000.0". Unparsable text is logged and stored raw. If there is no unit name or no
     * matching unit, the raw text is stored.
     */
    private void saveValue() {
        AdFieldUnit selectedUnit;

        switch (field.getType()) {
            case 0:
                if(field.hasUnits()) {
                    if (field.getSelectedUnitName() != null) {
                        final ArrayList<AdFieldUnit> units = field.getUnits();
                        selectedUnit = null;
                        for (AdFieldUnit fieldUnit : units) {
                            if (field.getSelectedUnitName().equals(fieldUnit.getUnitName())) {
                                selectedUnit = fieldUnit;
                                break;
                            }
                        }
                        if (selectedUnit != null) {
                            try {
                                final Double d = Double.parseDouble(editText.getText().toString());
                                final Double converted = d * selectedUnit.getFactor();
                                field.setValue(String.valueOf(converted));
                            } catch (NumberFormatException e) {
                                AppLogger.error("Error converting to double value of field " + field.getName() + " Value:" + editText.getText().toString());
                                field.setValue(editText.getText().toString());
                            }
                        } else {
                            field.setValue(editText.getText().toString());
                        }
                    } else {
                        field.setValue(editText.getText().toString());
                    }
                } else {
                    field.setValue(editText.getText().toString());
                }
                break;

            case 1:
            case 2:
            case 5:
            case 6:
                field.setValue(editText.getText().toString());
                break;

            case 7:
                // The number is written only when both parts are non-empty, for example "507" and
                // "6123" give "507 6123". Otherwise the previous value stays.
                if (!StringUtils.isEmpty(phoneCodeInput.getText().toString()) && !StringUtils.isEmpty(phoneInput.getText().toString())) {
                    final String number = (phoneCodeInput.getText().toString() + " " + phoneInput.getText().toString()).trim();
                    field.setValue(number);
                }
                break;

            // Dropdown values are written by applyChoice and onClearClicked, so there is nothing
            // to read from the views here.
            case 3:

                break;

            case 4:
                // Managed in callbacks
                break;

            // Type 8 writes only customValue, never value. A text input is stored even when empty.
            // The phone pair is stored only when both parts are filled and is cleared otherwise. A
            // hidden free input always clears the custom value.
            case 8:
                if (otherInputGroup.getVisibility() == VISIBLE) {
                    if (editText != null) {
                        field.setCustomValue(editText.getText().toString());
                    } else if (phoneCodeInput != null && phoneInput != null) {
                        if (phoneCodeInput.getText().length() > 0 && phoneInput.getText().length() > 0) {
                            final String number = (phoneCodeInput.getText().toString() + " " + phoneInput.getText().toString()).trim();
                            field.setCustomValue(number);
                        } else {
                            field.setCustomValue(null);
                        }
                    }
                } else {
                    field.setCustomValue(null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Type 3 has no statements of its own and falls through into the type 8 handling. Both set the
     * value and show the label, clear the error, switch the button to restore and mark the
     * dropdown selected. Validity is reported as true directly, not through checkItem.
     */
    public void applyChoice(final AdFieldChoice choice, @NonNull final AdField newField) {
        switch (field.getType()) {
            case 3:

            case 8:
                field.setValue(choice.getValue());
                selectedValueView.setText(choice.getLabel());
                selectedValueView.setVisibility(VISIBLE);
                selectedValueView.setError(null);

                if (field.getName().equals("lastjob")) labelView.setText(ResourceUtils.getString(R.string.TR_TRABAJO_EN));

                clearButton.setImageResource(R.drawable.ic_action_restore);
                selected = true;

                if (field.isRequired() && validityListener != null) {
                    validityListener.onValidityChanged(true);
                }
                if (valueListener != null) {
                    valueListener.onValueChanged(choice.getValue());
                }

                if (field.getType() == 8) {
                    // The free input is only shown for "other"
                    if ("other".equals(choice.getValue())) {
                        otherInputGroup.setVisibility(View.VISIBLE);
                        saveValue();
                        validityListener.onValidityChanged(true);
                    } else {
                        otherInputGroup.setVisibility(View.GONE);
                    }

                }
                break;

            case 4:
                // Rebuilds the list from the selection returned by the checkbox activity. Only the
                // chosen choices get a row, in the field's choice order and checked, even when
                // there are eight or fewer choices.
                choicesContainer.removeAllViews();
                field.setSelectedChoicesValues(newField.getSelectedChoices());
                final ArrayList<AdFieldChoice> choices = field.getChoices();
                for (final AdFieldChoice choostenChoice : choices) {
                    if (newField.getSelectedChoices().contains(choostenChoice.getValue())) {

                        final View checkboxItem = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                        final RelativeLayout rootContainer = checkboxItem.findViewById(R.id.checkbox_layout);
                        final AppCompatCheckBox checkboxView = checkboxItem.findViewById(R.id.cb_checkbox_item);
                        final TextView checkboxTextView = checkboxItem.findViewById(R.id.tv_checkbox_item);

                        rootContainer.setOnClickListener((rootClicked) -> toggleCheckbox(checkboxView, choostenChoice, rootClicked));
                        checkboxTextView.setText(choostenChoice.getLabel());

                        checkboxView.setChecked(true);

                        choicesContainer.addView(checkboxItem);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Behaves like onCheckboxClicked, but for rows rebuilt by applyChoice.
     */
    private void toggleCheckbox(@NonNull final AppCompatCheckBox checkBox,
                                @NonNull final AdFieldChoice choice,
                                @NonNull final View rootClicked) {
        checkBox.setChecked(!checkBox.isChecked());
        final String value = choice.getValue();
        field.manageChoice(value);

        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }

    public String getFieldName() {
        // Returns "" when the field is null, so callers comparing names never receive null.
        return field != null ? field.getName() : "";
    }

    /**
     * Runs saveValue, then asks checkItem. A non-empty result, which callers treat as invalid, is
     * returned; an empty one becomes null.
     */
    private String currentValue() {
        saveValue();
        final String value = field.checkItem();
        return !StringUtils.isEmpty(value) ? value : null;
    }

    public void showError(final String error) {
        // The text input takes precedence. Otherwise the error goes on selectedValueView, which in
        // chip mode is the section title. When neither exists, nothing is shown.
        if (editText != null) {
            editText.setError(error);
            editText.requestFocus();

        } else if (selectedValueView != null) {
            selectedValueView.setVisibility(VISIBLE);
            selectedValueView.setError(error);
            selectedValueView.requestFocus();
        }
    }

    // =================================================================
    // SERVICE CALLBACKS
    // =================================================================
    @Override
    public void onCallObtained(@NonNull final String tag, @NonNull final ServiceResponse response) {
        // Stores the loaded choices and then runs restoreSelection through the dropdown's post, so
        // view changes happen on the UI thread.
        if ("SERVICE_GET_AD_FIELDOPTION".equals(tag)) {
            if (field != null && response.isSuccess() && response instanceof FieldOptionResponse) {
                field.setChoices(((FieldOptionResponse) response).getChoices());
                dropdownGroup.post(() -> restoreSelection());
            }
        } else if ("SERVICE_CHECK_REGISTER".equals(tag)) {
            // The spinner is hidden for any register-check response, before the response type is
            // checked.
            progressBar.post(() -> hideProgress());

            if (response instanceof RegisterCheckResult) {
                RegisterCheckResult registerCheckResponse = (RegisterCheckResult) response;

                if (response.isSuccess()) {
                    registered = registerCheckResponse.getResult();

                    if (!StringUtils.isEmpty(registerCheckResponse.getMobile())) {
                        registeredPhone = registerCheckResponse.getMobile();

                    } else if (!StringUtils.isEmpty(registerCheckResponse.getEmail())) {
                        registeredPhone = registerCheckResponse.getEmail();
                    }
                    // On success, the password input is cleared and shown with the service text.
                    // On failure, it is hidden and the service message is shown instead.
                    passwordGroup.post(() -> showRegisterCheckResult(registerCheckResponse));

                } else {
                    registered = false;
                    registeredPhone = null;
                    passwordGroup.post(() -> showRegisterResult(response));
                }

            }
        }

    }

    /**
     * If the stored value matches a loaded choice, the free input is hidden. If it matches none
     * but an "other" choice exists, the value is treated as a custom entry: it moves into
     * customValue and the input, and value becomes "other". For example, "555 1234" with the phone
     * input fills "555" and "1234". The dropdown is shown in every case.
     */
    private void restoreSelection() {
        if (field.hasValue()) {
            if (field.findChoiceByVal(field.getValue()) != null) {
                otherInputGroup.setVisibility(GONE);
            } else {
                final AdFieldChoice choice = field.findChoiceByVal("other");
                if (choice != null) {
                    final String input = field.getValue();
                    field.setCustomValue(input);
                    if (editText != null) {
                        editText.setText(input);
                    } else if (phoneCodeInput != null && phoneInput != null) {
                        final String[] parts = input.split(" ");
                        if (parts.length == 2) {
                            phoneCodeInput.setText(parts[0]);
                            phoneInput.setText(parts[1]);
                        }
                    }
                    otherInputGroup.setVisibility(View.VISIBLE);
                    field.setValue(choice.getValue());
                }
            }
        }
        dropdownGroup.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    private void showRegisterCheckResult(RegisterCheckResult response) {
        passwordInput.setText("");
        passwordInput.setVisibility(VISIBLE);

        // Empty result text leaves the earlier status text in place.
        if (!StringUtils.isEmpty(response.getText())) passwordStatusView.setText(Html.fromHtml(response.getText()));
        passwordStatusView.setVisibility(VISIBLE);
    }

    private void showRegisterResult(ServiceResponse response) {
        passwordInput.setVisibility(GONE);

        passwordStatusView.setVisibility(VISIBLE);
        passwordStatusView.setText(response.getMessage());
    }

    /**
     * Service errors are ignored, and no view changes.
     */
    @Override
    public void onError(@NonNull ServiceError error) {
    }
}
