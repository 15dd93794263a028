/*
 * Describes one search filter field built from a JSON definition. The constructor maps the type
 * and subtype strings to int codes, then fills one of four kinds of data: a currency map, a
 * numeric range, a flat list of choices, or choices grouped by the value of another linked field.
 * After parsing, callers set the chosen value and manage a list of SearchFilter entries to
 * display, which the add methods keep free of duplicates by SearchFilter equality. Identity and
 * hashing rest on the field key alone, and the object is passed between Android components as a
 * Parcelable whose write and read order must stay in step.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchField implements Parcelable,Cloneable {

    /**
     * Codes stored in type, each mapped from one JSON type string in the constructor;
     * TYPE_CATEGORY is never produced by that mapping.
     */
    public static final int TYPE_DROPDOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_SLIDER = 2;
    public static final int TYPE_CHECKBOX = 3;
    public static final int TYPE_CHECKBOXES = 4;
    public static final int TYPE_CATEGORY = 10;
    /**
     * Codes stored in subtype; SUBTYPE_REGION is not a JSON value but is derived from subtype
     * "normal" on the field named region.
     */
    private static final int SUBTYPE_VOID = 0;
    public static final int SUBTYPE_CURRENCY = 1;
    private static final int SUBTYPE_NORMAL = 2;
    private static final int SUBTYPE_REGION = 3;


    private int type;
    private int subtype;
    private String label;
    private String field;
    /**
     * Numeric range, set only when the JSON data object has all of from, to and step.
     */
    private Data data;
    /**
     * Key of another field whose current value selects one group in subdataValues.
     */
    private String linked;
    private String linkedValue;
    private List<SubdataValues> subdataValues; // Valores enlazados con otro campo ("linked")
    private List<PossibleValues> possibleValues; // "dropdown" y "checkboxes"
    private String value;
    /**
     * Set only through its setter; the JSON constructor leaves it null.
     */
    private Node treeDropdown;
    private String[] withCatValues;

    private boolean required;
    /**
     * Range data per currency key, filled only for the currency subtype.
     */
    private HashMap<String, Data> currencies;

    /**
     * Filters chosen for display; the add methods skip entries already present by
     * SearchFilter.equals.
     */
    private ArrayList<SearchFilter> valuesToShowOnFilter;

    /**
     * Only the display list is created, so the filter methods work right away while every other
     * field stays at its default.
     */
    public SearchField() {
        valuesToShowOnFilter = new ArrayList<>();
    }

    /**
     * Throws JSONException for a type outside the five known names, or when a data entry is not an
     * object or lacks a val or label key.
     */
    public SearchField(JSONObject json) throws JSONException {

        valuesToShowOnFilter = new ArrayList<>();

        // The opt getters give false or an empty string for missing keys, so label and field are
        // never null after this.
        required = json.optBoolean("required");
        label = json.optString("label");
        field = json.optString("field");
        switch (json.optString("type")) {
            case "dropdown":
                type = TYPE_DROPDOWN;
                break;
            case "text":
                type = TYPE_TEXT;
                break;
            case "slider":
                type = TYPE_SLIDER;
                break;
            case "checkbox":
                type = TYPE_CHECKBOX;
                break;
            case "checkboxes":
                type = TYPE_CHECKBOXES;
                break;
            default:
                throw new JSONException("Unsupported type field:" + json.optString("type"));
        }

        // Any other subtype, including a missing one, becomes SUBTYPE_VOID.
        switch (json.optString("subtype")) {
            case "currency":
                subtype = SUBTYPE_CURRENCY;
                break;
            case "normal":
                subtype = SUBTYPE_NORMAL;
                // E.g. field "region" with subtype "normal" ends as SUBTYPE_REGION (3), so it
                // fails the SUBTYPE_NORMAL test below and gets data only if its type is dropdown
                // or checkboxes.
                if (field.equals("region"))
                    subtype = SUBTYPE_REGION;
                break;
            default:
                subtype = SUBTYPE_VOID;
        }

        // Each key of the data object becomes one currency entry; a missing or non-object data
        // leaves currencies null.
        if (subtype == SUBTYPE_CURRENCY) {
            final JSONObject currencyData = json.optJSONObject("data");
            if (currencyData != null) {
                currencies = new HashMap<>();
                Iterator<String> it = currencyData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    currencies.put(key, new Data(currencyData.optJSONObject(key)));
                }
            }
        } else if ((type == TYPE_DROPDOWN && field.equals("f_currency")) || subtype == SUBTYPE_NORMAL || type == SearchField.TYPE_DROPDOWN || type == SearchField.TYPE_CHECKBOXES) {
            Object object = json.opt("data");
            if (object instanceof JSONObject) {
                final JSONObject dataRange = (JSONObject) object;
                // A partial range object leaves data null.
                if (dataRange.has("from") && dataRange.has("to") && dataRange.has("step"))
                    data = new Data(dataRange);
            } else if (object instanceof JSONArray) {
                final JSONArray dataArray = (JSONArray) object;
                // possibleValues becomes a non-null list for any array data, even an empty one.
                possibleValues = new ArrayList<>();
                if (dataArray.length() != 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject o = dataArray.getJSONObject(i);
                        // Entries whose val or label is empty are dropped.
                        if (!o.getString("val").isEmpty() && !o.getString("label").isEmpty()) {
                            possibleValues.add(new PossibleValues(o.getString("val"), o.getString("label")));
                        }
                    }
                } else if (json.opt("subdata") != null) {
                    final JSONObject subdata = json.optJSONObject("subdata");
                    if (subdata != null) {
                        linked = subdata.optString("linked");
                        subdataValues = new ArrayList<>();
                        final JSONArray dataArraySub = subdata.optJSONArray("data");
                        if(dataArraySub != null) {
                            for (int i = 0; i < dataArraySub.length(); i++) {
                                final JSONObject o = dataArraySub.getJSONObject(i);
                                // Groups with an empty val are skipped.
                                if (!o.getString("val").isEmpty()) {
                                    subdataValues.add(new SubdataValues(o));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getField() {
        return field;
    }

    public HashMap<String, Data> getCurrencies() {
        return currencies;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Node getTreeDropdown() {
        return treeDropdown;
    }

    public void setTreeDropdown(Node treeDropdown) {
        this.treeDropdown = treeDropdown;
    }

    public String getLinked() {
        return linked;
    }

    public void setLinked(String linked) {
        this.linked = linked;
    }

    public String getLinkedValue() {
        return linkedValue;
    }

    public void setLinkedValue(String linkedValue) {
        this.linkedValue = linkedValue;
    }

    public List<PossibleValues> getPossibleValues() {
        return possibleValues;
    }

    public List<SubdataValues> getSubdataValues() {
        return subdataValues;
    }

    /**
     * Returns the child choices of the first group whose key equals the given value, or null when
     * none matches; key is dereferenced, so it must be non-null.
     */
    public List<PossibleValues> getModels(String key) {
        for (SubdataValues subdataValues : subdataValues) {
            if (key.equals(subdataValues.getKey()))
                return subdataValues.getValues();
        }
        return null;
    }

    public Data getData() {
        return data;
    }

    public ArrayList<SearchFilter> getValuesToShowOnFilter() {
        return valuesToShowOnFilter;
    }

    /**
     * Stores the given list itself, so later changes through either reference affect both.
     */
    public void setValuesToShowOnFilter(ArrayList<SearchFilter> valuesToShowOnFilter) {
        this.valuesToShowOnFilter = valuesToShowOnFilter;
    }

    /**
     * Duplicates are detected with SearchFilter.equals, which compares slug and name.
     */
    public void addValueToShowOnFilter(SearchFilter searchFilter) {
        if (!valuesToShowOnFilter.contains(searchFilter))
            valuesToShowOnFilter.add(searchFilter);
    }

    private void addValuesToShowOnFilter(ArrayList<SearchFilter> searchFilters) {
        for (SearchFilter searchFilter : searchFilters) {
            if (!valuesToShowOnFilter.contains(searchFilter))
                valuesToShowOnFilter.add(searchFilter);
        }
    }

    /**
     * Keeps only entries whose field equals this field, then appends the new linked ones; e.g.
     * field "marca" with [A(marca), B(modelo)] and linked [C] becomes [A, C].
     */
    public void setLinkedValuesToShowOnFilter(ArrayList<SearchFilter> linked) {
        ArrayList<SearchFilter> solape = new ArrayList<>();
        for (SearchFilter searchFilter : valuesToShowOnFilter) {
            if (searchFilter.getField().equals(field)) {
                solape.add(searchFilter);
            }
        }
        setValuesToShowOnFilter(solape);
        addValuesToShowOnFilter(linked);
    }

    /**
     * Removes the first entry equal by SearchFilter.equals and reports whether one was found.
     */
    public boolean removeValuesToShowOnFilter(SearchFilter searchFilter) {
        return valuesToShowOnFilter.remove(searchFilter);
    }

    public void clearValuesToShowOnFilter() {
        valuesToShowOnFilter.clear();
    }

    /**
     * Same filtering as setLinkedValuesToShowOnFilter without appending anything: entries that
     * belong to other fields are dropped.
     */
    public void clearModelValuesToShowOnFilter(){
        ArrayList<SearchFilter> solape = new ArrayList<>();
        for (SearchFilter searchFilter : valuesToShowOnFilter) {
            if (searchFilter.getField().equals(field)) {
                solape.add(searchFilter);
            }
        }
        setValuesToShowOnFilter(solape);
    }

    public String[] getWithCatValues() {
        return withCatValues;
    }

    public void setWithCatValues(String[] withCatValues) {
        this.withCatValues = withCatValues;
    }

    /**
     * Two instances are equal when their field keys match, whatever their type, value or choices.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof SearchField))
            return false;
        SearchField marcaModelo = (SearchField) o;
        return this.field.equals(marcaModelo.field);
    }

    /**
     * Built from field alone, matching equals.
     */
    @Override
    public int hashCode() {
        return 37 + field.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here must match the reads in the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.subtype);
        dest.writeString(this.label);
        dest.writeString(this.field);
        dest.writeString(this.value);
        // Currencies and treeDropdown travel as Serializable objects rather than as parcelables.
        dest.writeSerializable(this.currencies);
        dest.writeList(this.valuesToShowOnFilter);
        dest.writeTypedList(this.possibleValues);
        dest.writeTypedList(this.subdataValues);
        dest.writeParcelable(this.data, flags);
        dest.writeSerializable(this.treeDropdown);
        dest.writeStringArray(this.withCatValues);
        dest.writeByte(this.required ? (byte) 1 : (byte) 0);
        dest.writeString(this.linked);
        dest.writeString(this.linkedValue);
    }

    private SearchField(Parcel in) {
        this.type = in.readInt();
        this.subtype = in.readInt();
        this.label = in.readString();
        this.field = in.readString();
        this.value = in.readString();
        this.currencies = (HashMap<String, Data>) in.readSerializable();
        // readList fills an existing list, so the list is created first.
        this.valuesToShowOnFilter = new ArrayList<>();
        in.readList(this.valuesToShowOnFilter, SearchFilter.class.getClassLoader());
        this.possibleValues = in.createTypedArrayList(PossibleValues.CREATOR);
        this.subdataValues = in.createTypedArrayList(SubdataValues.CREATOR);
        this.data = in.readParcelable(Data.class.getClassLoader());
        this.treeDropdown = (Node) in.readSerializable();
        this.withCatValues = in.createStringArray();
        this.required = in.readByte() != 0;
        this.linked = in.readString();
        this.linkedValue = in.readString();
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SearchField> CREATOR = new Parcelable.Creator<SearchField>() {
        @Override
        public SearchField createFromParcel(Parcel source) {
            return new SearchField(source);
        }

        @Override
        public SearchField[] newArray(int size) {
            return new SearchField[size];
        }
    };
}
