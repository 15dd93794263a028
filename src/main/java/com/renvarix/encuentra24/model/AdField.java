/*
 * Models one form field of an ad, and is parcelable so it can pass between Android components. The
 * field is built either directly or from a JSON field description. The JSON constructor maps the
 * "type" string to a TYPE_ code, turns some field names into phone or hierarchy-dropdown types,
 * and collects the choices and units. User input sits in two AdFieldValue holders that are created
 * on first use. fieldValue holds the main value, the checkbox selections and the unit.
 * customDropDownValue holds free text entered beside a hierarchy dropdown. checkItem uses hasValue
 * and the format checks to return a localized error message, or null when the field is acceptable.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdField implements Parcelable {

    /**
     * Codes stored in type. The JSON type string yields only codes 0 to 6. Codes 7 and 8 are
     * derived from the field name, and 9 is reached only through setType or the three-argument
     * constructor.
     */
    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TEXTAREA = 2;
    public static final int TYPE_DROPDOWN = 3;
    public static final int TYPE_CHECKBOX = 4;
    public static final int TYPE_EMAIL = 5;
    public static final int TYPE_URL = 6;
    public static final int TYPE_PHONE = 7;
    public static final int TYPE_HIERARCHY_DROPDOWN = 8;
    public static final int TYPE_CUSTOM_PASSWORD = 9;

    private int type;
    private final boolean required;
    /**
     * When the JSON has no "show_required" key, this copies required. checkItem reports a missing
     * value only when both flags are true.
     */
    private boolean showRequired;
    private String label;
    private final String name;
    private String help;
    private ArrayList<AdFieldChoice> choices;
    private ArrayList<AdFieldUnit> units;
    /**
     * Created on first write by any setter, so every getter must handle null until then.
     */
    private AdFieldValue fieldValue;
    /**
     * Only getValueToShow (for hierarchy dropdowns) and hasValue (when the main value is "other")
     * read this.
     */
    private AdFieldValue customDropDownValue;

    /**
     * Leaves label, help, choices, units and both value holders null, and showRequired false.
     * Because showRequired is false, checkItem never reports such a field as missing a required
     * value.
     */
    public AdField(int type, boolean required, String name) {
        this.type = type;
        this.required = required;
        this.name = name;
    }

    /**
     * Any type string outside the seven listed throws JSONException. A missing "type" key also
     * throws, because optString then returns an empty string.
     */
    public AdField(JSONObject fieldItem) throws JSONException {
        required = fieldItem.optBoolean("required");
        showRequired = fieldItem.optBoolean("show_required", required);
        label = fieldItem.optString("label");
        name = fieldItem.optString("name");
        help = fieldItem.optString("help");

        switch (fieldItem.optString("type")) {
            case "number":
                type = TYPE_NUMBER;
                break;
            case "text":
                type = TYPE_TEXT;
                break;
            case "textarea":
                type = TYPE_TEXTAREA;
                break;
            case "dropdown":
                type = TYPE_DROPDOWN;
                break;
            case "checkboxes":
                type = TYPE_CHECKBOX;
                break;
            case "email":
                type = TYPE_EMAIL;
                break;
            case "url":
                type = TYPE_URL;
                break;
            default:
                throw new JSONException("Unsupported type field");
        }

        // check input type phone and email
        if (name != null && (name.startsWith("f_phone") || name.equals("f_email"))) {
            // A name starting with "f_phone" or equal to "f_email" changes a text type to
            // TYPE_PHONE and a dropdown to TYPE_HIERARCHY_DROPDOWN. Other types keep their code,
            // so for example "f_phone2" of type "text" ends as TYPE_PHONE.
            if (type == TYPE_TEXT) {
                type = TYPE_PHONE;
            } else if (type == TYPE_DROPDOWN) {
                type = TYPE_HIERARCHY_DROPDOWN;
            }
        }

        // getString throws if a choice lacks "val" or "label", and that aborts the whole
        // constructor. A choice whose value or label is empty is silently dropped, and a missing
        // "logo" becomes an empty string.
        if (fieldItem.has("choices")) {
            choices = new ArrayList<>();
            JSONArray choicesList = fieldItem.getJSONArray("choices");
            for (int i = 0; i < choicesList.length(); i++) {
                JSONObject mChoiceItem = choicesList.getJSONObject(i);
                String aVal = mChoiceItem.getString("val"),
                        aLabel = mChoiceItem.getString("label"),
                        aLogo = mChoiceItem.optString("logo");
                if (!StringUtils.isEmpty(aVal) && !StringUtils.isEmpty(aLabel)) {
                    choices.add(new AdFieldChoice(aVal, aLabel, aLogo));
                }
            }
        }

        // Units are added without checks. A missing "factor" becomes NaN through optDouble, and a
        // missing "unit" becomes an empty name.
        if (fieldItem.has("units")) {
            units = new ArrayList<>();
            JSONArray unitsList = fieldItem.getJSONArray("units");
            for (int i = 0; i < unitsList.length(); i++) {
                JSONObject mUnitItem = unitsList.getJSONObject(i);
                String aUnitName = mUnitItem.optString("unit");
                Double aFactor = mUnitItem.optDouble("factor");
                units.add(new AdFieldUnit(aUnitName, aFactor));
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<AdFieldChoice> getChoices() {
        return choices;
    }

    public void setChoices(ArrayList<AdFieldChoice> choices) {
        this.choices = choices;
    }

    /**
     * Empties the choice list in place and clears both value holders, so reloaded options carry no
     * stale selection. The holder objects themselves are kept.
     */
    public void resetChoices() {

        if (choices != null) {
            choices.clear();
        }

        if (fieldValue != null) {
            fieldValue.resetValues();
        }

        if (customDropDownValue != null) {
            customDropDownValue.resetValues();
        }

    }

    public int getType() {
        return type;
    }

    public boolean isCheckboxType() {
        return getType() == TYPE_CHECKBOX;
    }

    public boolean isDropdownHierarchyType() {
        return getType() == TYPE_HIERARCHY_DROPDOWN;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isShowRequired() {
        return showRequired;
    }

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * For example, a required field labelled "Price" gives "Price *".
     */
    public String getLabelWithMandatory() {
        return label + (isRequired() ? " *" : "");
    }

    /**
     * Toggles val in the multi-select list: the first call adds it and a second call with the same
     * val removes it.
     */
    public void manageChoice(String val) {
        if (fieldValue == null) {
            fieldValue = new AdFieldValue();
        }
        fieldValue.manageValueItem(val);
    }

    public void setSelectedChoicesValues(ArrayList<String> values) {
        if (fieldValue == null) {
            fieldValue = new AdFieldValue();
        }
        fieldValue.setValues(values);
    }

    /**
     * A plain dropdown with no choices discards the given value and clears the holder instead. It
     * therefore never keeps a value that cannot match an option.
     */
    public void setValue(String value) {

        if (fieldValue == null) {
            fieldValue = new AdFieldValue();
        }

        if (getType() == TYPE_DROPDOWN && !hasChoices()) {
            fieldValue.resetValues();
        } else {
            fieldValue.setValue(value);
        }

    }

    public String getValue() {
        if (fieldValue != null) {
            return fieldValue.getValue();
        }
        return null;
    }

    public void setCustomValue(String value) {
        if (customDropDownValue == null) {
            customDropDownValue = new AdFieldValue();
        }
        customDropDownValue.setValue(value);
    }

    public String getCustomValue() {
        if (customDropDownValue != null) {
            return customDropDownValue.getValue();
        }
        return null;
    }

    /**
     * A plain dropdown returns the label of the choice whose value equals the stored value
     * exactly, and falls back to the raw value when none matches. A hierarchy dropdown prefers
     * non-empty custom text over the stored value. Returns null when fieldValue was never created.
     */
    public String getValueToShow() {
        if (fieldValue != null) {
            if (getType() == TYPE_DROPDOWN && getValue() != null && choices != null) {
                for (AdFieldChoice mChoice : choices) {
                    if (getValue().equals(mChoice.getValue())) {
                        return mChoice.getLabel();
                    }
                }
            }

            if (getType() == TYPE_HIERARCHY_DROPDOWN) {
                if (customDropDownValue != null && !StringUtils.isEmpty(customDropDownValue.getValue())) {
                    return customDropDownValue.getValue();
                } else {
                    return fieldValue.getValue();
                }
            }
            return fieldValue.getValue();
        }
        return null;
    }

    public void setSelectedUnit(String value) {
        if (fieldValue == null) {
            fieldValue = new AdFieldValue();
        }
        fieldValue.setUnitValue(value);
    }

    public String getSelectedUnitName() {
        if (fieldValue != null) {
            return fieldValue.getUnitValue();
        }
        return null;
    }

    public ArrayList<String> getSelectedChoices() {
        return fieldValue != null ? fieldValue.getValues() : null;
    }

    /**
     * True only with two or more units, so a single unit means no unit choice.
     */
    public boolean hasUnits() {
        return units != null && units.size() > 1;
    }

    public boolean hasChoices() {
        return choices != null && !choices.isEmpty();
    }

    /**
     * Compares after removing every space on both sides, so "1 000" matches a choice value of
     * "1000". Returns null for an empty value or when there are no choices.
     */
    public AdFieldChoice findChoiceByVal(String value) {
        if (hasChoices() && !StringUtils.isEmpty(value)) {
            for (AdFieldChoice choice : getChoices()) {
                if (value.replace(" ", "").equals(choice.getValue().replace(" ", ""))) {
                    return choice;
                }
            }
        }
        return null;
    }

    public ArrayList<AdFieldUnit> getUnits() {
        return units;
    }

    /**
     * TYPE_PHONE, TYPE_CHECKBOX and TYPE_CUSTOM_PASSWORD always take the default branch and show
     * the label with its mandatory marker.
     */
    public String getLabelWithValue() {
        switch (getType()) {
            case TYPE_NUMBER:
            case TYPE_TEXT:
            case TYPE_TEXTAREA:
            case TYPE_URL:
            case TYPE_EMAIL:
                return getValue() != null ? getValue() : getLabel();
            case TYPE_DROPDOWN:
            case TYPE_HIERARCHY_DROPDOWN:
                AdFieldChoice choice = findChoiceByVal(getValue());
                if (choice != null) {
                    return getLabel() + " " + choice.getLabel();
                }
                // no matching choice: falls through
            default:
                return getLabelWithMandatory();
        }
    }

    /**
     * Checkboxes need at least one selection. A hierarchy dropdown whose value is "other" counts
     * as filled only if the custom text is non-empty. Every other case needs a non-empty main
     * value.
     */
    public boolean hasValue() {
        if (isCheckboxType()) {
            return !(getSelectedChoices() == null || getSelectedChoices().isEmpty());
        } else if (getType() == TYPE_HIERARCHY_DROPDOWN && "other".equals(getValue())) {
            return !StringUtils.isEmpty(getCustomValue());
        } else {
            return !StringUtils.isEmpty(getValue());
        }
    }

    /**
     * Returns a localized error message, or null when the value passes. Only number, email and
     * phone types are checked, and every other type passes.
     */
    private String isValueCorrect() {
        switch (getType()) {
            case TYPE_NUMBER:
                if (!StringUtils.isNumeric(getValue())) {
                    return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_NUMBER_PLACEHOLDER), getLabel());
                }
                break;
            case TYPE_EMAIL:
                if (!StringUtils.isValidEmail(getValue())) {
                    return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_EMAIL_PLACEHOLDER), getLabel());
                }
                break;
            case TYPE_PHONE:
                if (getValue() != null) {
                    try {
                        // Only a value with exactly two space-separated parts is checked, and its
                        // first part must start with "00" and be numeric. "00507 61234567" passes,
                        // while "+507 61234567" gets the country-phone error. One-part or
                        // three-part values pass unchecked.
                        String[] phoneValues = getValue().split(" ");
                        if (phoneValues.length == 2) {
                            String countryPhone = phoneValues[0];
                            if (!countryPhone.startsWith("00") || !StringUtils.isNumeric(countryPhone)) {
                                return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_COUNTRY_PHONE), getLabel());
                            }
                        }
                    } catch (Exception e) {
                        return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_NUMBER_PLACEHOLDER), getLabel());
                    }
                }
                break;
        }
        return null;
    }

    /**
     * hasValue is tested first, so the format check runs only on filled fields. A required, shown,
     * empty field gets the required message, and an empty optional field returns null.
     */
    public String checkItem() {
        if (isRequired() && isShowRequired() && !hasValue()) {
            return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_REQUIRED_PLACEHOLDER), getLabel());
        } else if (hasValue()) {
            return isValueCorrect();
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeByte(this.required ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showRequired ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeString(this.help);
        dest.writeTypedList(this.choices);
        dest.writeTypedList(this.units);
        dest.writeParcelable(this.fieldValue, flags);
        dest.writeParcelable(this.customDropDownValue, flags);
    }

    private AdField(Parcel in) {
        this.type = in.readInt();
        this.required = in.readByte() != 0;
        this.showRequired = in.readByte() != 0;
        this.label = in.readString();
        this.name = in.readString();
        this.help = in.readString();
        this.choices = in.createTypedArrayList(AdFieldChoice.CREATOR);
        this.units = in.createTypedArrayList(AdFieldUnit.CREATOR);
        this.fieldValue = in.readParcelable(AdFieldValue.class.getClassLoader());
        this.customDropDownValue = in.readParcelable(AdFieldValue.class.getClassLoader());
    }

    public static final Parcelable.Creator<AdField> CREATOR = new Parcelable.Creator<AdField>() {
        @Override
        public AdField createFromParcel(Parcel source) {
            return new AdField(source);
        }

        @Override
        public AdField[] newArray(int size) {
            return new AdField[size];
        }
    };
}
