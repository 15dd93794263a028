/*
 * Represents one form field parsed from JSON. The constructor maps the type, reads the current
 * value into value, values or sliderValue depending on its JSON shape, and reads options into
 * keyed possibleValues or logo-bearing choices. For sliders it also reads the allowed range.
 * checkItem then validates a required field against its current value and returns a localized
 * message or null. Equality uses the field key only, and the class is Parcelable with matching
 * write and read order.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field of a category, parsed from its JSON definition.
 */
public class StatField implements Parcelable {
    /**
     * Codes differ from SearchField: slider is 1 here but 2 there.
     */
    public static final int TYPE_DROPDOWN = 0;
    public static final int TYPE_SLIDER = 1;
    private String field, label;
    private int type;
    private boolean required;
    private Data data;
    /**
     * Single current value in text form; booleans and numbers are converted to strings.
     */
    private String value = null;
    /**
     * Current slider selection, distinct from data, which holds the allowed range.
     */
    private Data sliderValue;
    /**
     * Set only when the JSON value is an array.
     */
    private ArrayList<String> values;
    /**
     * Filled when options is a JSON object of key to label.
     */
    private ArrayList<PossibleValues> possibleValues;
    /**
     * Filled when options is a JSON array of objects with val, label and optional logo.
     */
    private ArrayList<AdFieldChoice> choices;

    /**
     * Reads in the same order writeToParcel writes; both must change together.
     */
    private StatField(Parcel in) {
        field = in.readString();
        label = in.readString();
        type = in.readInt();
        required = in.readByte() != 0;
        value = in.readString();
        data = in.readParcelable(Data.class.getClassLoader());
        sliderValue = in.readParcelable(Data.class.getClassLoader());
        values = in.createStringArrayList();
        possibleValues = in.createTypedArrayList(PossibleValues.CREATOR);
        choices = in.createTypedArrayList(AdFieldChoice.CREATOR);
    }

    /**
     * Values, range and options all stay null.
     */
    public StatField(String field, String label, int type, boolean required) {
        this.field = field;
        this.label = label;
        this.type = type;
        this.required = required;
    }

    /**
     * Builds the field from its JSON definition.
     *
     * @param stat the json object to be read
     * @param field the field name
     * @throws JSONException if the type is not supported or the json is malformed
     */
    public StatField(JSONObject stat, String field) throws JSONException {
        this.field = field;
        label = stat.optString("label");
        switch (stat.optString("type")) {
            case "dropdown":
                type = TYPE_DROPDOWN;
                break;
            case "slider":
                type = TYPE_SLIDER;
                break;
            default:
                throw new JSONException("Unsupported type field:" + stat.optString("type"));
        }
        required = stat.optBoolean("required");
        // The branches are tried in order, so a JSON object value on a dropdown skips the slider
        // branch and lands in the last one, stored as its string form; e.g. a numeric 5 becomes
        // "5".
        Object object = stat.opt("value");
        if (object instanceof String) {
            value = (String) object;
        } else if (object instanceof JSONArray) {
            values = new ArrayList<>();
            final JSONArray string = (JSONArray) object;
            if (string.length() != 0) {
                for (int i = 0; i < string.length(); i++) {
                    values.add(string.getString(i));
                }
            }
        } else if (object instanceof Boolean) {
            value = String.valueOf(object);
        } else if (object instanceof JSONObject && type == TYPE_SLIDER) {
            final JSONObject dataRange = (JSONObject) object;
            // The current selection needs only from and to, unlike data below, which also needs
            // step.
            if (dataRange.has("from") && dataRange.has("to"))
                sliderValue = new Data(dataRange);
        } else if (type == TYPE_DROPDOWN && !stat.isNull("value")) {
            value = String.valueOf(object);
        }

        if (stat.has("options")) {
            Object optionsObj = stat.opt("options");
            if (optionsObj instanceof JSONObject) {
                JSONObject options = (JSONObject) optionsObj;
                Iterator<String> it = options.keys();
                possibleValues = new ArrayList<>();
                while (it.hasNext()) {
                    String key = it.next();
                    String labelValue = options.optString(key);
                    // A pair is dropped only when both key and label are empty; key "" with label
                    // "Any" is kept.
                    if (!(key.equals("") && labelValue.equals("")))
                        possibleValues.add(new PossibleValues(key, labelValue));
                }
            } else if (optionsObj instanceof JSONArray) {
                choices = new ArrayList<>();
                JSONArray options = (JSONArray) optionsObj;
                for (int i = 0; i < options.length(); i++) {
                    JSONObject o = options.getJSONObject(i);
                    String val = o.getString("val");
                    String labelValue = o.getString("label");
                    String logo = o.optString("logo");
                    // Both val and label must be non-empty; logo is optional and optString gives
                    // an empty string when it is absent.
                    if (!StringUtils.isEmpty(val) && !StringUtils.isEmpty(labelValue))
                        choices.add(new AdFieldChoice(val, labelValue, logo));
                }
            }
        }

        // Only sliders read the allowed range.
        if (type == TYPE_SLIDER) {
            object = stat.opt("data");
            if (object instanceof JSONObject) {
                final JSONObject dataRange = (JSONObject) object;
                if (dataRange.has("from") && dataRange.has("to") && dataRange.has("step"))
                    data = new Data(dataRange);
            }
        }
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public Data getData() {
        return data;
    }

    public ArrayList<PossibleValues> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(ArrayList<PossibleValues> possibleValues) {
        this.possibleValues = possibleValues;
    }

    public Data getSliderValue() {
        return sliderValue;
    }

    public void setSliderValue(Data sliderValue) {
        this.sliderValue = sliderValue;
    }

    /**
     * Only dropdowns can lack a value; a slider counts as filled whatever sliderValue holds.
     */
    private boolean hasValue() {
        if (getType() == TYPE_DROPDOWN) {
            return !StringUtils.isEmpty(getValue());
        }
        return true;
    }

    public ArrayList<AdFieldChoice> getChoices() {
        return choices;
    }

    public void setChoices(ArrayList<AdFieldChoice> choices) {
        this.choices = choices;
    }

    public boolean hasChoices() {
        return choices != null && !choices.isEmpty();
    }

    /**
     * Returns the required-field message with the label filled in when a required dropdown has an
     * empty value, and null in every other case.
     */
    public String checkItem() {
        if (isRequired() && !hasValue())
            return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_REQUIRED_PLACEHOLDER), getLabel());
        if (!hasValue())
            return null;
        return null;
    }

    /**
     * Equal when the field keys match, whatever the values or options.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof StatField)) return false;
        StatField item = (StatField) o;
        return this.field.equals(item.field);
    }

    @Override
    public int hashCode() {
        return 37 + field.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(field);
        dest.writeString(label);
        dest.writeInt(type);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(value);
        dest.writeParcelable(data,flags);
        dest.writeParcelable(sliderValue,flags);
        dest.writeStringList(values);
        dest.writeTypedList(possibleValues);
        dest.writeTypedList(choices);
    }

    public static final Creator<StatField> CREATOR = new Creator<StatField>() {
        @Override
        public StatField createFromParcel(Parcel in) {
            return new StatField(in);
        }

        @Override
        public StatField[] newArray(int size) {
            return new StatField[size];
        }
    };
}
