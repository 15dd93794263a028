/*
 * Describes one search form field parsed from JSON: its label, field key, and a type and subtype
 * mapped from strings to int codes. Depending on those, the constructor fills a currency-keyed map
 * of Data, a single Data, or a list of PossibleValues, and an unsupported type string throws
 * JSONException. The field travels between components as a Parcelable whose write and read orders
 * must match; value and treeDropdown are not filled from JSON, value coming from setValue and
 * treeDropdown only from a parcel.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterField implements Parcelable, Serializable {


    /**
     * Codes are sparse, with no type using 4 or 8, and only TYPE_HIDDEN is public.
     */
    private static final int TYPE_NUMBER = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_TEXTAREA = 2;
    private static final int TYPE_DROPDOWN = 3;
    private static final int TYPE_CHECKBOX = 5;
    private static final int TYPE_URL = 6;
    private static final int TYPE_SLIDER = 7;
    public static final int TYPE_HIDDEN = 9;
    private static final int TYPE_CATEGORY = 10;
    private static final int TYPE_REGION = 11;
    private static final int TYPE_EMAIL = 12;

    /**
     * SUBTYPE_MONEY never comes from the subtype string; it is forced for the f_currency field.
     */
    private static final int SUBTYPE_VOID = 0;
    private static final int SUBTYPE_CURRENCY = 1;
    private static final int SUBTYPE_NORMAL = 2;
    private static final int SUBTYPE_MONEY = 3;


    private int type;
    private int subtype;
    private final String label;
    private final String field;
    private String value;
    private HashMap<String, Data> currencies;
    private Data data;
    private List<PossibleValues> possibleValues;
    private Node treeDropdown;

    /**
     * optString turns missing keys into an empty string, so a missing type reaches the default
     * branch and throws.
     */
    public FilterField(JSONObject jObject) throws JSONException {
        this.label = jObject.optString("label");
        this.field = jObject.optString("field");
        String t = jObject.optString("type");

        switch (t) {
            case "number":
                this.type = TYPE_NUMBER;
                break;
            case "text":
                this.type = TYPE_TEXT;
                break;
            case "textarea":
                this.type = TYPE_TEXTAREA;
                break;
            case "dropdown":
                this.type = TYPE_DROPDOWN;
                break;
            case "checkboxes":
            case "checkbox":
                this.type = TYPE_CHECKBOX;
                break;
            case "url":
                this.type = TYPE_URL;
                break;
            case "hidden":
                this.type = TYPE_HIDDEN;
                break;
            case "slider":
                this.type = TYPE_SLIDER;
                break;
            case "categorylist":
                this.type = TYPE_CATEGORY;
                break;
            case "region":
                this.type = TYPE_REGION;
                break;
            case "email":
                this.type = TYPE_EMAIL;
                break;
            default:
                throw new JSONException("Unsupported type field:" + t);
        }

        String sub = jObject.optString("subtype");
        switch (sub) {
            case "currency":
                this.subtype = SUBTYPE_CURRENCY;
                break;
            case "normal":
                this.subtype = SUBTYPE_NORMAL;
                break;
            default:
                this.subtype = SUBTYPE_VOID;
                break;
        }

        // Overrides any JSON subtype, so for f_currency the currency and normal branches below are
        // skipped and the possible-values branch runs.
        if (this.field.equals("f_currency")) {
            this.subtype = SUBTYPE_MONEY;
        }

        // At most one branch fills data: subtype currency builds currencies from each key of the
        // data object, subtype normal wraps that object in one Data, f_currency turns each
        // key/value pair into a PossibleValues, and a checkbox reads data as an array of val/label
        // objects. Other fields keep all three null.
        if (this.subtype == SUBTYPE_CURRENCY) {
            JSONObject jData = jObject.optJSONObject("data");
            if (jData != null) {
                this.currencies = new HashMap<>();

                Iterator<String> keyIterator = jData.keys();

                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // optJSONObject yields null for an entry that is not an object, and that null
                    // is passed to Data as is.
                    Data d = new Data(jData.optJSONObject(key));
                    this.currencies.put(key, d);
                }
            }
        } else if (this.subtype == SUBTYPE_NORMAL) {
            JSONObject jData = jObject.optJSONObject("data");
            if (jData != null) {
                this.data = new Data(jData);
            }
        } else if (this.field.equals("f_currency")) {
            JSONObject jData = jObject.optJSONObject("data");
            if (jData != null) {
                this.possibleValues = new ArrayList<>();

                Iterator<String> keyIterator = jData.keys();

                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // Key goes first and its text second, the same argument order as the checkbox
                    // branch, e.g. {"usd":"US$"} gives PossibleValues("usd", "US$").
                    String value = jData.getString(key);
                    this.possibleValues.add(new PossibleValues(key, value));
                }
            }
        } else if (this.type == TYPE_CHECKBOX) {
            JSONArray jDataValues = jObject.optJSONArray("data");
            if (jDataValues != null) {
                this.possibleValues = new ArrayList<>();
                // Each array element must be an object holding val and label, or getJSONObject or
                // getString throws and the whole field fails to build.
                for (int i = 0; i < jDataValues.length(); i++) {
                    JSONObject jPossible = jDataValues.getJSONObject(i);
                    String value = jPossible.getString("val");
                    String label = jPossible.getString("label");
                    this.possibleValues.add(new PossibleValues(value, label));
                }
            }
        }

    }

    public int getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Node getTreeDropdown() {
        return treeDropdown;
    }

    public List<PossibleValues> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * currencies and treeDropdown go through Java serialization, data as a Parcelable and
     * possibleValues as a typed list; FilterField(Parcel) reads them in this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.subtype);
        dest.writeString(this.label);
        dest.writeString(this.field);
        dest.writeString(this.value);
        dest.writeSerializable(this.currencies);
        dest.writeParcelable(this.data, flags);
        dest.writeTypedList(this.possibleValues);
        dest.writeSerializable(this.treeDropdown);
    }

    public static final Creator<FilterField> CREATOR = new Creator<FilterField>() {
        @Override
        public FilterField createFromParcel(Parcel in) {
            return new FilterField(in);
        }

        @Override
        public FilterField[] newArray(int size) {
            return new FilterField[size];
        }
    };

    /**
     * label and field are final, so they can only be set here or in the JSON constructor.
     */
    private FilterField(Parcel in) {
        this.type = in.readInt();
        this.subtype = in.readInt();
        this.label = in.readString();
        this.field = in.readString();
        this.value = in.readString();
        this.currencies = (HashMap<String, Data>) in.readSerializable();
        this.data = in.readParcelable(Data.class.getClassLoader());
        this.possibleValues = in.createTypedArrayList(PossibleValues.CREATOR);
        this.treeDropdown = (Node) in.readSerializable();
    }
}
