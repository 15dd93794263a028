/*
 * Describes one form field parsed from a JSON object whose key is passed in separately: a label, a
 * type code, a required flag, a current value held either as one string or as a string list, and
 * an optional list of PossibleValues built from an options object. Equality and hashing look only
 * at the field key, so two instances with the same key but different contents count as the same
 * field in collections. The class is a Parcelable whose write and read orders must match.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectValuateField implements Parcelable {
    /**
     * These codes differ from FilterField's codes for the same names, e.g. dropdown is 0 here and
     * 3 there.
     */
    private static final int TYPE_DROPDOWN = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_SLIDER = 2;
    private static final int TYPE_CHECKBOX = 3;
    private static final int TYPE_CHECKBOXES = 4;
    private static final int TYPE_DATE = 5;

    private String field;

    private String label;
    private int type;
    private boolean required;
    private String value;
    private ArrayList<String> values;
    private ArrayList<PossibleValues> possibleValues;

    /**
     * The field key comes from the key argument, not from the JSON object.
     */
    public InspectValuateField(JSONObject jObject, String key) throws JSONException {
        this.field = key;
        this.label = jObject.optString("label");
        String t = jObject.optString("type");

        switch (t) {
            case "text":
                this.type = TYPE_TEXT;
                break;
            case "dropdown":
                this.type = TYPE_DROPDOWN;
                break;
            case "checkbox":
                this.type = TYPE_CHECKBOX;
                break;
            case "checkboxes":
                this.type = TYPE_CHECKBOXES;
                break;
            case "slider":
                this.type = TYPE_SLIDER;
                break;
            case "date":
                this.type = TYPE_DATE;
                break;
            default:
                throw new JSONException("Unsupported type field:" + t);
        }

        this.required = jObject.optBoolean("required");
        // The kind of JSON value decides the storage: a string is kept in value, a boolean becomes
        // "true" or "false" in value, an array fills values with each element as a string, and a
        // number or an absent key leaves both null. An empty array gives an empty, non-null list.
        Object val = jObject.opt("value");

        if (val instanceof String) {
            this.value = (String) val;
        } else if (val instanceof JSONArray) {
            this.values = new ArrayList<>();
            JSONArray jVals = (JSONArray) val;
            if (jVals.length() != 0) {
                for (int i = 0; i < jVals.length(); i++)
                    this.values.add(jVals.getString(i));
            }
        } else if (val instanceof Boolean) {
            this.value = String.valueOf(val);
        }

        // Options must be a JSON object; each key becomes the first PossibleValues argument and
        // its text the second, e.g. {"a":"Yes"} gives PossibleValues("a", "Yes"). Options given as
        // an array or a string are ignored, leaving possibleValues null.
        if (jObject.has("options")) {
            Object options = jObject.opt("options");
            if (options instanceof JSONObject) {

                JSONObject jOptions = (JSONObject) options;
                Iterator<String> keys = jOptions.keys();

                this.possibleValues = new ArrayList<>();

                while (keys.hasNext()) {
                    String k = keys.next();
                    String v = jOptions.optString(k);
                    this.possibleValues.add(new PossibleValues(k, v));

                }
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

    public ArrayList<PossibleValues> getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(ArrayList<PossibleValues> possibleValues) {
        this.possibleValues = possibleValues;
    }

    /**
     * Compares only field; a null field on this instance throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof InspectValuateField)) {
            return false;
        }

        InspectValuateField instance = (InspectValuateField) o;
        return (this.field.equals(instance.field));
    }

    /**
     * Adds 37 to the key's hash, so it agrees with equals, which also looks only at field.
     */
    @Override
    public int hashCode() {
        return 37 + this.field.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match InspectValuateField(Parcel); a null values or possibleValues list is read
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.field);
        dest.writeString(this.label);
        dest.writeInt(this.type);
        dest.writeByte(this.required ? (byte) 1 : (byte) 0);
        dest.writeString(this.value);
        dest.writeStringList(this.values);
        dest.writeTypedList(this.possibleValues);
    }

    public static final Creator<InspectValuateField> CREATOR = new Creator<InspectValuateField>() {
        @Override
        public InspectValuateField createFromParcel(Parcel in) {
            return new InspectValuateField(in);
        }

        @Override
        public InspectValuateField[] newArray(int size) {
            return new InspectValuateField[size];
        }
    };

    private InspectValuateField(Parcel in) {
        this.field = in.readString();
        this.label = in.readString();
        this.type = in.readInt();
        this.required = in.readByte() != 0;
        this.value = in.readString();
        this.values = in.createStringArrayList();
        this.possibleValues = in.createTypedArrayList(PossibleValues.CREATOR);
    }
}
