/*
 * Builds the editing row for one AdField, picks its layout from the field's numeric type, and adds
 * that row to the parent container. Text watchers, spinner listeners and checkbox clicks write
 * edits back into the AdField and report validity to a ValidityListener; in most paths "valid"
 * means field.checkItem() returned an empty message. Email and phone inputs also start a 600 ms
 * debounced lookup through an InputListener. syncValueFromViews is the one place that copies view
 * state into the model, and getField and getCheckedItem call it before they read. As a
 * CallListener the object receives field-option results, which refill the choices of the contact
 * group, and register-check results, which drive the password section.
 */
package com.renvarix.encuentra24.ads.add.description;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.AdFieldUnit;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.fieldoption.FieldOptionResponse;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckResult;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.ArrayList;

/**
 * Builder methods run from the constructor and store the inputs they create in the fields below,
 * so the fields that are set depend on the field type. Listeners are read only when an event
 * fires, so setting them after construction still takes effect for later edits.
 */
public class AdFieldView implements CallListener {

    /**
     * Container that receives the finished row. It also serves as the layout-params root when most
     * layouts are inflated with attachToRoot false.
     */
    private final ViewGroup parent;
    private final ArrayList<ViewGroup> viewGroups = new ArrayList<>();

    private final AdField field;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Shared text input that createEditTextView, createOtherView and createUnitsView each assign,
     * so the last one built wins. It stays null for phone, choice, spinner and password rows.
     * syncValueFromViews and showError read it.
     */
    private EditText valueInput;
    /**
     * Set only by createPhoneView, which runs for type 7 and for a type-8 "f_phone" field. In
     * every other case both phone inputs stay null.
     */
    private EditText phoneCountryCode;
    private EditText phoneNumber;
    private LinearLayout choicesContainer;

    /**
     * Built only for the contact group (type 8). It is hidden there when the field has no choices
     * and no value, and applyChoices shows it again once options arrive.
     */
    private ViewGroup primaryGroup;
    /**
     * Custom-entry view of the contact group. Its visibility is the switch syncValueFromViews uses
     * to decide whether customValue is kept or cleared.
     */
    private View secondaryView;

    private AdFieldView.ValidityListener validityListener;
    private AdFieldView.ValueListener valueListener;
    private AdFieldView.InputListener inputListener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be created on a thread that has one, normally the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks(lookupRunnable) cancels a lookup that is still
     * pending and rapid typing yields only one lookup, 600 ms after the last qualifying change.
     */
    private final Runnable lookupRunnable = new Runnable() {
        @Override
        public void run() {
            if (inputListener == null) return;
            // A type-5 field sends the raw email text. A type-7 field sends country code and
            // number joined without a space, so "00507" and "61234567" give "0050761234567", while
            // the stored value keeps the space.
            if (field.getType() == 5) {
                inputListener.onLookupText(valueInput.getText().toString());
            } else if (field.getType() == 7) {
                inputListener.onLookupText(
                        phoneCountryCode.getText().toString() + phoneNumber.getText().toString());
            }
        }
    };

    private ViewGroup passwordGroup;
    private EditText passwordInput;
    private TextView passwordHint;
    private ProgressBar passwordProgress;
    /**
     * Result flag of the last successful register check. It is reset to false when the check
     * fails.
     */
    private boolean accountExists;
    /**
     * Message from a successful register check: getMessage is preferred over getText. On failure
     * it is reset to null. On a success where both are empty, the earlier value stays.
     */
    private String registerMessage;

    /**
     * isValid is usually whether checkItem() came back empty. The contact spinner always reports
     * true on selection, and the password input reports true whenever its text is non-empty.
     */
    public interface ValidityListener {
        void onValidityChanged(boolean isValid);
    }

    public interface ValueListener {
        void onValueSelected(String value);
    }

    /**
     * onUserTyping receives true from the email input and false from the phone inputs.
     * onLookupText receives the debounced text described at lookupRunnable.
     */
    public interface InputListener {
        void onLookupText(String text);
        void onUserTyping(boolean isEmailField);
    }

    /**
     * The type decides the builder: 3 contact spinner, 5 email text, 7 phone, 0/1/2/6 plain or
     * unit edit text, 4 checkbox choices, 8 contact group, 9 password. Any other type builds
     * nothing and adds nothing to the parent.
     */
    public AdFieldView(ViewGroup parent, AdField adField) {
        this.parent = parent;
        this.field = adField;

        inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();

        View view = null;
        switch (field.getType()) {
            case 3:
                view = createContactSpinnerView(inflater);
                break;
            case 5:
                view = createTextInputView(inflater);
                break;
            case 7:
                view = createPhoneView(inflater);
                break;
            case 0:
            case 1:
            case 2:
            case 6:
                // For types 0, 1, 2 and 6, whether the field has units decides between the unit
                // spinner layout and the plain edit text.
                if (adField.hasUnits()) {
                    view = createUnitsView(inflater);
                } else {
                    view = createEditTextView(inflater);
                }
                break;
            case 4:
                view = createChoicesView(inflater);
                break;
            case 8:
                view = createContactGroupView(inflater);
                break;
            case 9:
                view = createPasswordView(inflater);
                break;
        }

        if (view != null) {
            // The "uf_haschat" row is inserted at index 0, so it sits above rows added earlier.
            // Every other row is appended.
            if ("uf_haschat".equals(adField.getName())) {
                parent.addView(view, 0);
            } else {
                parent.addView(view);
            }
        }

    }

    public void setValidityListener(ValidityListener listener) {
        this.validityListener = listener;
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }


    private ViewGroup createContactSpinnerView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_ad_add_contact_spinner, parent, false);
        bindContactSpinner((ViewGroup)view);
        return (ViewGroup)view;
    }

    /**
     * The parameter shadows the parent field, so lookups here search the inflated row. Only
     * "f_email", "f_phone" and "uf_haschat" get an icon. For every other name the icon is made
     * INVISIBLE, which keeps its space so labels stay aligned.
     */
    private void bindContactSpinner(ViewGroup parent) {
        ImageView labelIcon = parent.findViewById(R.id.iv_label_icon);
        if ("f_email".equals(field.getName()) ||
                "f_phone".equals(field.getName()) ||
                "uf_haschat".equals(field.getName())) {

            if ("f_email".equals(field.getName())) {
                labelIcon.setImageResource(R.drawable.ic_contact_email);
            } else if ("f_phone".equals(field.getName())) {
                labelIcon.setImageResource(R.drawable.ic_contact_phone);
            } else if ("uf_haschat".equals(field.getName())) {
                labelIcon.setImageResource(R.drawable.ic_contact_chat);
            }

        } else {
            labelIcon.setVisibility(View.INVISIBLE);
        }

        // Labels are converted from HTML to plain text. Selection is later matched back to a
        // choice by this plain label, so two choices with the same visible label cannot be told
        // apart; the loop sets the value of each match and the last one wins.
        final ArrayList<AdFieldChoice> choices = field.getChoices();
        ArrayList<String> choiceList = new ArrayList<>();
        for (AdFieldChoice choice : choices) {
            choiceList.add(GenericUtils.fromHtml(choice.getLabel()).toString());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                R.layout.spinner_item_contact,
                choiceList);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The contact spinner layout reuses the sp_units id that the unit layout also uses.
        AppCompatSpinner spinner = parent.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);
        // Spinner also calls onItemSelected for its initial selection after layout, so a restored
        // or default first item is written into the field's value without a user tap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                String selectedValue = adapter.getItem(i);
                for (AdFieldChoice choice : choices) {

                    String choiceValue = GenericUtils.fromHtml(choice.getLabel()).toString();
                    if (choiceValue.equals(selectedValue)) {
                        field.setValue(choice.getValue());
                        // A required spinner field is reported valid on any selection, with no
                        // checkItem check, because some choice is always selected.
                        if (field.isRequired() && validityListener != null) {
                            validityListener.onValidityChanged(true);
                        }

                        if (valueListener != null) {
                            valueListener.onValueSelected(choice.getValue());
                        }

                        // In the contact group, choosing "other" reveals the custom input and
                        // copies its current text into customValue at once. Any other choice hides
                        // it, so the next sync clears customValue.
                        if (field.getType() == 8) {
                            if ("other".equals(choice.getValue())) {
                                secondaryView.setVisibility(View.VISIBLE);
                                syncValueFromViews();
                                validityListener.onValidityChanged(true);
                            } else {
                                secondaryView.setVisibility(View.GONE);
                            }

                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });

        // Restores the spinner position from the stored value by finding the matching choice's
        // plain label in the adapter. A value that matches no choice leaves the spinner at its
        // first item.
        if (field.getValue() != null) {
            for (AdFieldChoice choice : choices) {
                if (field.getValue().equals(choice.getValue())) {
                    spinner.setSelection(
                            adapter.getPosition(
                                    GenericUtils.fromHtml(choice.getLabel()).toString()));
                }
            }
        }

    }

    /**
     * The contact group stacks a choice spinner (or a read-only email line) above a custom-entry
     * view. With no choices and no value the spinner is hidden until applyChoices runs. With no
     * choices but a value, an "f_email" field shows that value as plain text and drops the spinner
     * that was just built.
     */
    private ViewGroup createContactGroupView(LayoutInflater inflater) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        //spinner view
        primaryGroup = createContactSpinnerView(inflater);
        if (!field.hasChoices() && field.getValue() == null) {
            primaryGroup.setVisibility(View.GONE);
        } else if (!field.hasChoices() && field.getValue() != null) {
            if ("f_email".equals(field.getName())) {
                //just a textView containing the value
                primaryGroup = createEmailTextView(inflater);
            }
        }

        // Switching on a String needs a non-null name. "f_email" gets an email text input (sets
        // valueInput), "f_phone" a phone pair, and any other name the labelled "other" input (also
        // sets valueInput).
        switch (field.getName()) {
            case "f_email":
                secondaryView = createTextInputView(inflater);
                break;
            case "f_phone":
                ViewGroup phoneGroup = createPhoneView(inflater);
                secondaryView = phoneGroup;
                break;
            default:
                View other = createOtherView(inflater);
                secondaryView = other;
                break;
        }

        // The custom input starts visible when a custom value is already stored or when the stored
        // value is the "other" choice, so a saved custom entry reappears when the form is rebuilt.
        secondaryView.setVisibility(!StringUtils.isEmpty(field.getCustomValue())
                || "other".equals(field.getValue()) ?
                        View.VISIBLE :
                        View.GONE);

        root.addView(primaryGroup);
        root.addView(secondaryView);

        return root;
    }

    /**
     * Read-only row that shows the stored email with the email icon. It does not set valueInput.
     */
    private ViewGroup createEmailTextView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_ad_add_contact_text_view, parent, false);
        ImageView labelIcon = view.findViewById(R.id.iv_label_icon);
        labelIcon.setImageResource(R.drawable.ic_contact_email);
        TextView valueTextView = view.findViewById(R.id.tv_value);
        valueTextView.setText(field.getValue());

        return (ViewGroup)view;
    }

    /**
     * Builds the country-code and number pair. The code defaults to the saved country's prefix,
     * and a stored "code number" value overwrites both inputs afterwards.
     */
    private ViewGroup createPhoneView(LayoutInflater inflater) {
        String userPhoneNumber;
        String phoneCountryCodeString;
        String phoneNumberString;

        View view = inflater.inflate(R.layout.layout_ad_add_description_phone, null);
        phoneCountryCode = view.findViewById(R.id.ad_add_description_item_phone_country_code);
        phoneCountryCode.setHint("00xxx");
        Country country = AppPreferences.getInstance().getCountry();
        if (country != null) {
            phoneCountryCode.setText(StringUtils.nullToEmpty(country.getPrefix()));
        }
        phoneCountryCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each change syncs the model and reports validity when the field is required. The lookup
        // is rescheduled only when the code has at least 4 characters and the number at least 5:
        // "00507" with "61234" posts it, "507" with "61234567" does not.
        phoneCountryCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    syncValueFromViews();
                    boolean valid = StringUtils.isEmpty(getCheckedItem());

                    validityListener.onValidityChanged(valid);
                }
                if (inputListener != null) {
                    handler.removeCallbacks(lookupRunnable);
                    if (s.length() >= 4 && phoneNumber.getText().length() >= 5) {
                        handler.postDelayed(lookupRunnable, 600);
                    }
                    inputListener.onUserTyping(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phoneNumber = view.findViewById(R.id.ad_add_description_item_phone);
        phoneNumber.setHint(field.getLabelWithMandatory());
        phoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Mirrors the country-code watcher with the length checks the other way round, so the
        // lookup needs both inputs long enough whichever one is edited.
        phoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    syncValueFromViews();
                    boolean valid = StringUtils.isEmpty(getCheckedItem());

                    validityListener.onValidityChanged(valid);
                }
                if (inputListener != null) {
                    handler.removeCallbacks(lookupRunnable);
                    if (phoneCountryCode.getText().length() >= 4 && s.length() >= 5) {
                        handler.postDelayed(lookupRunnable, 600);
                    }
                    inputListener.onUserTyping(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Fill the user phone number in the edit texts
        if (field.getType() == 7) {
            // Type 7 prefers the stored value and falls back to the logged-in user's phone. Type 8
            // uses only the stored custom value, and any other type fills nothing.
            if (field.getValue() != null) {
                userPhoneNumber = field.getValue();
            } else if (LoginUtils.getInstance().getCurrentUser() != null){
                userPhoneNumber = LoginUtils.getInstance().getCurrentUser().getPhone();
            } else {
                userPhoneNumber = null;
            }

        } else if (field.getType() == 8) {
            if (!StringUtils.isEmpty(field.getCustomValue())) {
                userPhoneNumber = field.getCustomValue();
            } else {
                userPhoneNumber = null;
            }
        } else {
            userPhoneNumber = null;
        }

        // The number must split on single spaces into exactly two parts: "00507 61234567" fills
        // code "00507" and number "61234567". "0050761234567" or "00507 6123 4567" keeps the
        // defaults. These setText calls fire the watchers added above.
        if (userPhoneNumber != null) {
            final String[] userPhoneNumberArray = userPhoneNumber.split(" ");
            if (userPhoneNumberArray.length == 2) {
                phoneCountryCodeString = userPhoneNumberArray[0];
                phoneCountryCode.setText(phoneCountryCodeString);
                phoneNumberString = userPhoneNumberArray[1];
                phoneNumber.setText(phoneNumberString);
            }
        }

        return (ViewGroup)view;
    }

    /**
     * Reuses the plain edit text and adds a second watcher for email lookup. Both watchers run on
     * each change. This one is added after the initial text is set, so restoring a stored email
     * does not start a lookup.
     */
    private View createTextInputView(LayoutInflater inflater) {
        View view = createEditTextView(inflater);
        if (valueInput != null) {
            valueInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (field.isRequired() && validityListener != null) {
                        syncValueFromViews();
                        boolean valid = StringUtils.isEmpty(getCheckedItem());

                        validityListener.onValidityChanged(valid);
                    }

                    // Lookup and typing callbacks run only while no user is logged in. Text that
                    // fails isValidEmail cancels any pending lookup and schedules none.
                    if (inputListener != null && !LoginUtils.getInstance().isLoged()) {
                        handler.removeCallbacks(lookupRunnable);
                        if (StringUtils.isValidEmail(s.toString())) {
                            handler.postDelayed(lookupRunnable, 600);
                        }
                        inputListener.onUserTyping(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        return view;
    }

    /**
     * The password group starts GONE. showRegisterResult and showServiceError change only the
     * input and hint inside it, and hidePasswordGroup hides the group again.
     */
    private ViewGroup createPasswordView(LayoutInflater inflater) {
        passwordGroup = (ViewGroup) inflater.inflate(
                R.layout.layout_ad_add_description_password, null);

        passwordHint = passwordGroup.findViewById(R.id.ad_add_description_item_password_text);
        passwordInput = passwordGroup.findViewById(R.id.ad_add_description_item_password);
        passwordInput.setHint(ResourceUtils.getString(R.string.TR_PASSWORD));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Password validity ignores isRequired and checkItem: any non-empty text counts as
                // valid and empty text as invalid.
                if (validityListener != null) {
                    validityListener.onValidityChanged(!StringUtils.isEmpty(s.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordProgress = passwordGroup.findViewById(R.id.ad_add_description_item_password_progress);
        passwordGroup.setVisibility(View.GONE);

        return passwordGroup;
    }

    public void hidePasswordGroup() {
        if (passwordGroup != null) {
            passwordGroup.setVisibility(View.GONE);
        }
    }

    public String getRegisterMessage() {
        return registerMessage;
    }

    /**
     * Icons appear only for "f_contact" and "f_company". The text is filled before the watcher is
     * attached, so the initial fill does not write to the model or report validity.
     */
    private View createEditTextView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_ad_add_contact_edit_text, parent, false);
        ImageView labelIcon = view.findViewById(R.id.iv_label_icon);
        if ("f_contact".equals(field.getName()) ||
                "f_company".equals(field.getName())) {

            if ("f_contact".equals(field.getName())) {
                labelIcon.setImageResource(R.drawable.ic_contact_person);
            } else if ("f_company".equals(field.getName())) {
                labelIcon.setImageResource(R.drawable.ic_contact_company);
            }

        } else {
            labelIcon.setVisibility(View.INVISIBLE);
        }

        valueInput = view.findViewById(R.id.ad_add_contact_item_text);
        valueInput.setHint(field.getLabel());

        //if the field is normal then we take the value from field.getValue()
        //but if the field is hierarchytype then we take the value from
        //field.getCustomValue()
        if (field.isDropdownHierarchyType()) {
            valueInput.setText(StringUtils.nullToEmpty(field.getCustomValue()));
        } else {
            valueInput.setText(field.getValue());
        }
        // Only required fields with a listener write on each keystroke, and they write the raw
        // text into value even for hierarchy fields that were filled from customValue. Other
        // fields reach the model only through syncValueFromViews.
        valueInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Types 3, 4, 7, 8 and 9 never reach this switch through their own builders, so they keep
        // the layout's default input type. Type 2 turns into a top-aligned multi-line box.
        switch (field.getType()) {
            case 0:
                valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                valueInput.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                valueInput.setGravity(Gravity.TOP);
                valueInput.setSingleLine(false);
                break;
            case 5:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
        }

        return view;
    }

    /**
     * Labelled input used by the contact group for names other than email and phone. A tap
     * anywhere on the card moves focus to the input.
     */
    private ViewGroup createOtherView(LayoutInflater inflater) {
        View view = inflater.inflate(
                R.layout.layout_ad_add_description_edit_text_other, parent, false);

        CardView cardView = ((CardView)view.findViewById(R.id.card_view_layout));
        cardView.setOnClickListener(v -> focusInput(v));

        TextView labelTextView = ((TextView)view.findViewById(R.id.tv_label));
        labelTextView.setText(field.getLabel());

        // The local variable shadows the field of the same name and is then stored into it, so
        // later syncs and errors use this input.
        EditText valueInput = (EditText)view.findViewById(R.id.tv_value_selected);
        this.valueInput = valueInput;

        // Only "f_mileage" gets a "0" placeholder. Any other name keeps the layout's hint.
        if (field.getName().equals("f_mileage")) {
            valueInput.setHint("0");
        }

        //if the field is normal then we take the value from field.getValue()
        //but if the field is hierarchytype then we take the value from
        //field.getCustomValue()
        if (field.isDropdownHierarchyType()) {
            valueInput.setText(StringUtils.nullToEmpty(field.getCustomValue()));
        } else {
            valueInput.setText(field.getValue());
        }
        valueInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        switch (field.getType()) {
            case 0:
                valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                valueInput.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                valueInput.setGravity(Gravity.TOP);
                valueInput.setSingleLine(false);
                break;
            case 5:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
        }

        field.hasUnits();

        return (ViewGroup)view;
    }

    private void focusInput(View view) {
        valueInput.requestFocus();
    }


    /**
     * Number-with-unit row. A label equal to the square-metre symbol is replaced by a fixed label,
     * and any other label is shown unchanged.
     */
    private ViewGroup createUnitsView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_ad_add_description_edit_text_units, parent, false);

        TextView labelTextView = ((TextView)view.findViewById(R.id.tv_label));
        labelTextView.setText(field.getLabel().equals("M\u00b2") ? "Superficie" : field.getLabel());

        EditText valueInput = (EditText)view.findViewById(R.id.tv_value_selected);
        this.valueInput = valueInput;

        // This watcher is attached before the stored value is restored below, so the restore would
        // fire it, but only for required fields with a listener, which construction has not yet
        // set.
        valueInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (field.isRequired() && validityListener != null) {
                    field.setValue(s.toString());
                    validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        switch (field.getType()) {
            case 0:
                valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                valueInput.setHint("0");
                break;
            case 1:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 2:
                valueInput.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                valueInput.setGravity(Gravity.TOP);
                valueInput.setSingleLine(false);
                break;
            case 5:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 6:
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
        }


        // Spinner entries are unit names in the order of getUnits. The adapter's position lookup
        // depends on names being unique.
        final ArrayList<AdFieldUnit> units = field.getUnits();
        ArrayList<String> unitNames = new ArrayList<>();

        for (AdFieldUnit unit : units) {
            unitNames.add(unit.getUnitName());
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                R.layout.spinner_item_edit_text,
                unitNames);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppCompatSpinner spinner = view.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);
        // A selection only records the unit name and does not rescale the displayed number. The
        // same typed number is read in the new unit on the next sync: 100 with factor 10 stores
        // 1000.0, and after switching to factor 1 it stores 100.0.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                String selectedValue = adapter.getItem(i);
                field.setSelectedUnit(selectedValue);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });

        // The stored value is kept in the base unit, and the input shows it divided by the
        // selected unit's factor. For example, a stored "1000" with factor 10 shows "100.0".
        // syncValueFromViews multiplies it back, giving 1000.0. A stored value that does not parse
        // as a double is shown raw. This only happens for type 0 when a unit name is saved; every other case
        // shows the raw value.
        if (field.getValue() != null) {
            // If the saved unit name matches none of the units, nothing is written to the input
            // and it stays empty.
            if (field.getSelectedUnitName() != null && field.getType() == 0) {
                for (AdFieldUnit unit : units) {

                    if (field.getSelectedUnitName().equals(unit.getUnitName())) {
                        //this is the current unit that the user has
                        // selected and it's saved in the field.
                        //now we have to divide the value of the
                        // field (valueInput.text)
                        spinner.setSelection(
                                adapter.getPosition(field.getSelectedUnitName()));
                        //do the calcule to show the correct value
                        try {
                            Double result;
                            result = Double.parseDouble(field.getValue());
                            result = result / unit.getFactor();
                            valueInput.setText(String.valueOf(result));
                        } catch (NumberFormatException ex) {
                            valueInput.setText(field.getValue());
                        }

                    }

                }
            } else {
                valueInput.setText(field.getValue());
            }

        }
        return (ViewGroup)view;
    }

    /**
     * Checkbox list that shows at most 8 rows inline. More than 8 choices adds a "see more" button
     * that opens the full list elsewhere.
     */
    private ViewGroup createChoicesView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.layout_ad_add_description_extras, parent, false);
        view.setFocusable(true);

        TextView textView = (TextView)view.findViewById(R.id.ad_add_description_section_title);
        textView.setText(field.getLabel());
        Button seeMoreButton = (Button)view.findViewById(R.id.ad_add_description_see_more_btn);
        final int maxItems = 8;
        if (field.getChoices() != null && field.getChoices().size() > maxItems) {
            seeMoreButton.setVisibility(View.VISIBLE);
            seeMoreButton.setText(ResourceUtils.getString(R.string.TR_VER_MAS));
            seeMoreButton.setOnClickListener(this::onSeeMoreClicked);
        }
        choicesContainer = view.findViewById(R.id.ad_add_description_section_container);
        // With no choices the section keeps only its title. The see-more check above already
        // guards against null, so the button stays hidden.
        if (field.getChoices() == null) return (ViewGroup)view;

        ArrayList<AdFieldChoice> choices = field.getChoices();
        ArrayList<String> selected = field.getSelectedChoices();
        // A null selection list means nothing chosen yet. An empty but non-null list takes this
        // branch, so with more than 8 choices it shows no rows at all; with 12 choices and 2
        // selected, only those 2 rows appear.
        if (selected != null) {
            for (final AdFieldChoice choice : choices) {
                //if the choice is not in the array selected and field.getChoices().size>8 then don't show the choice
                //it means that we are showing a limited of the choices
                if (!selected.contains(choice.getValue()) && choices.size() > maxItems)
                    continue;

                View convertView = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.checkbox_layout);
                final AppCompatCheckBox checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.cb_checkbox_item);
                TextView tv = (TextView)convertView.findViewById(R.id.tv_checkbox_item);
                layout.setOnClickListener((v) -> toggleChoiceBox(checkBox, choice, v));
                tv.setText(choice.getLabel());

                // With more than 8 choices, unselected rows were already skipped above, so only
                // the 8-or-fewer case needs to set unchecked explicitly.
                if (selected.contains(choice.getValue())) {
                    checkBox.setChecked(true);
                } else if (choices.size() <= maxItems) {
                    checkBox.setChecked(false);
                }

                choicesContainer.addView(convertView);
            }
        }
        else {
            //there is not one choice selected.
            // display by default 8 items or less.
            int limit = choices.size() > maxItems ? maxItems : choices.size();
            for (int index = 0; index < limit; index++) {
                final AdFieldChoice choice = choices.get(index);

                View convertView = inflater.inflate(R.layout.layout_search_field_checkbox_item, null);
                RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.checkbox_layout);
                final AppCompatCheckBox checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.cb_checkbox_item);
                TextView tv = (TextView)convertView.findViewById(R.id.tv_checkbox_item);
                layout.setOnClickListener((v) -> toggleChoice(checkBox, choice, v));
                tv.setText(choice.getLabel());
                choicesContainer.addView(convertView);
            }
        }

        return (ViewGroup)view;
    }

    /**
     * Casts the inflation context to Activity, so the parent must live in an Activity context or
     * the cast throws ClassCastException.
     */
    private void onSeeMoreClicked(View view) {
        LaunchUtils.launchDropdownCheckboxActivity((Activity)context, field, field.getSelectedChoices());
    }

    /**
     * Flips the box first, then passes the choice value to field.manageChoice, and reports
     * validity from checkItem only for required fields. The view and the model are never re-read
     * to confirm they agree.
     */
    private void toggleChoiceBox(final AppCompatCheckBox checkBox, AdFieldChoice choice, View v) {
        checkBox.setChecked(!checkBox.isChecked());
        field.manageChoice(choice.getValue());

        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }

    private void toggleChoice(AppCompatCheckBox checkBox, AdFieldChoice choice, View v) {
        checkBox.setChecked(!checkBox.isChecked());
        field.manageChoice(choice.getValue());

        if (field.isRequired() && validityListener != null) {
            validityListener.onValidityChanged(StringUtils.isEmpty(field.checkItem()));
        }
    }


    /**
     * Syncs the inputs into the model first, so callers always get the latest typed text and unit
     * conversion.
     */
    public AdField getField() {
        syncValueFromViews();
        return field;
    }

    //get the values of the views and set the values to the model AdField
    private void syncValueFromViews() {
        // Types 3, 4 and 9 are skipped here because their handlers write straight to the model.
        // Type 8 keeps customValue only while the custom view is visible and clears it otherwise.
        // Type 7 writes only when both parts are filled, so clearing an input leaves the previous
        // value in place.
        switch (field.getType()) {
            case 1:
            case 2:
            case 5:
            case 6:
                field.setValue(valueInput.getText().toString());
                break;
            case 8:
                if (secondaryView.getVisibility() == View.VISIBLE) {
                    if (valueInput != null) {
                        field.setCustomValue(valueInput.getText().toString());
                    } else if (phoneCountryCode != null && phoneNumber != null) {
                        if (phoneCountryCode.getText().length() > 0 && phoneNumber.getText().length() > 0) {
                            String fullPhoneNumber = phoneCountryCode.getText().toString() + " " + phoneNumber.getText().toString();
                            fullPhoneNumber = fullPhoneNumber.trim();
                            field.setCustomValue(fullPhoneNumber);
                        } else {
                            field.setCustomValue(null);
                        }
                    }

                } else {
                    field.setCustomValue(null);
                }
                break;
            case 0:
                // Type 0 stores a value in the base unit by multiplying by the selected unit's
                // factor: "12.5" with factor 1000 becomes "12500.0". Without units, with no
                // selected unit, or with an unknown unit name, the raw text is stored.
                if (field.hasUnits()) {
                    if (field.getSelectedUnitName() != null) {
                        AdFieldUnit currentUnit = null;
                        for (AdFieldUnit unit : field.getUnits()) {
                            if (field.getSelectedUnitName().equals(unit.getUnitName())) {
                                currentUnit = unit;
                                break;
                            }
                        }
                        if (currentUnit != null) {
                            try {
                                Double result = Double.parseDouble(valueInput.getText().toString());
                                result *= currentUnit.getFactor();
                                field.setValue(String.valueOf(result));
                            } catch (NumberFormatException ex) {
                                AppLogger.error("Error converting to double value of field "
                                        + field.getName() + " Value:" + valueInput.getText().toString());
                                field.setValue(valueInput.getText().toString());
                            }
                        } else {
                            field.setValue(valueInput.getText().toString());
                        }
                    } else {
                        field.setValue(valueInput.getText().toString());
                    }
                } else {
                    field.setValue(valueInput.getText().toString());
                }
                break;
            case 7:
                if (!StringUtils.isEmpty(phoneCountryCode.getText().toString())
                        && !StringUtils.isEmpty(phoneNumber.getText().toString()))  {

                    String fullPhoneNumber = phoneCountryCode.getText().toString() + " " + phoneNumber.getText().toString();
                    fullPhoneNumber = fullPhoneNumber.trim();
                    field.setValue(fullPhoneNumber);
                }
                break;

        }
    }

    /**
     * Returns null when the field passes checkItem and the message otherwise. Watchers treat a
     * null result as valid.
     */
    public String getCheckedItem() {
        syncValueFromViews();
        String checkItem = field.checkItem();
        return !StringUtils.isEmpty(checkItem) ? checkItem : null;
    }

    //show the given error on the first available input
    public void showError(String message) {
        // A null message is ignored. Otherwise the error goes to the first input that exists, in
        // the order value, phone number, country code.
        if (message != null) {
            if (valueInput != null) {
                valueInput.setError(message);
                valueInput.requestFocus();
            } else if (phoneNumber != null) {
                phoneNumber.setError(message);
                phoneNumber.requestFocus();
            } else if (phoneCountryCode != null) {
                phoneCountryCode.setError(message);
                phoneCountryCode.requestFocus();
            }

        }
    }

    /**
     * Model fields (choices, accountExists, registerMessage) are updated on the calling thread,
     * while every view change is posted through a view so it runs on that view's UI thread.
     */
    @Override
    public void onCallObtained(String serviceName, ServiceResponse response) {
        if ("SERVICE_GET_AD_FIELDOPTION".equals(serviceName)) {
            if (response.isSuccess() && response instanceof FieldOptionResponse) {
                FieldOptionResponse activeFieldsResponse = (FieldOptionResponse)response;
                field.setChoices(activeFieldsResponse.getChoices());
                // Relies on primaryGroup and, inside applyChoices, on secondaryView, which only
                // the contact group (type 8) builds.
                primaryGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        applyChoices();
                    }
                });
            }

        } else if ("SERVICE_CHECK_REGISTER".equals(serviceName)) {
            // The progress bar is hidden for every register-check response, including those that
            // are not a RegisterCheckResult, which change nothing else. Only the password row
            // (type 9) builds it.
            passwordProgress.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });

            if (response instanceof RegisterCheckResult) {
                final RegisterCheckResult result = (RegisterCheckResult)response;
                if (response.isSuccess()) {
                    accountExists = result.getResult();

                    if (!StringUtils.isEmpty(result.getMessage())) {
                        registerMessage = result.getMessage();
                    } else if (!StringUtils.isEmpty(result.getText())) {
                        registerMessage = result.getText();
                    }

                    passwordGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            showRegisterResult(result);
                        }
                    });

                } else {
                    accountExists = false;
                    registerMessage = null;
                    passwordGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            showServiceError(response);
                        }
                    });
                }
            }
        }
    }

    /**
     * If the stored value matches a choice, the custom input is hidden. If it does not and an
     * "other" choice exists, the value moves into customValue and the field's value becomes
     * "other"; stored "ventas" with no matching choice becomes customValue "ventas". Without an
     * "other" choice nothing changes.
     */
    private void applyChoices() {
        if (field.hasValue()) {
            //if the value of the field is not in the choices then assign the value in the custom value
            if (field.findChoiceByVal(field.getValue()) != null) {
                //the value is one of the choices, hide the custom input
                secondaryView.setVisibility(View.GONE);

            } else {
                AdFieldChoice otherChoice = field.findChoiceByVal("other");
                if (otherChoice != null) {
                    String oldValue = field.getValue();
                    field.setCustomValue(oldValue);
                    // In the f_phone contact group valueInput is null, so the phone inputs are not
                    // refilled here. Only customValue holds the old number.
                    if (valueInput != null) {
                        valueInput.setText(oldValue);
                    }

                    secondaryView.setVisibility(View.VISIBLE);
                    field.setValue(otherChoice.getValue());
                }
            }
        }

        // Runs whatever the outcome, so a spinner hidden at build time because there were no
        // choices becomes visible once options arrive.
        primaryGroup.setVisibility(View.VISIBLE);
    }

    //hide the register check progress bar
    private void hideProgress() {
        passwordProgress.setVisibility(View.GONE);
    }

    /**
     * Clears any old password and shows the input. The hint is rendered from HTML only when text
     * is present; otherwise it keeps its previous text but is still made visible.
     */
    private void showRegisterResult(RegisterCheckResult result) {
        passwordInput.setText("");
        passwordInput.setVisibility(View.VISIBLE);

        if (!StringUtils.isEmpty(result.getText())) {
            String message = result.getText();
            passwordHint.setText(Html.fromHtml(message));
        }

        passwordHint.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the password input and shows the service's error message in the hint.
     */
    private void showServiceError(ServiceResponse response) {
        passwordInput.setVisibility(View.GONE);
        passwordHint.setVisibility(View.VISIBLE);

        String message = response.getErrorMessage();
        passwordHint.setText(message);
    }

    /**
     * Errors delivered here change nothing, so the progress bar and password section stay as they
     * were.
     */
    @Override
    public void onError(ServiceError error) {
        //No-OP
    }
}
