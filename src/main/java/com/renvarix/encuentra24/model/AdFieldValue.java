/*
 * Stores the user input of one AdField: a single value, a selected unit name and a list of
 * selected choices for multi-select fields. AdField creates the holder when it is first needed and
 * sets, toggles or resets these parts. It is parcelable in the order value, unit, list.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AdFieldValue implements Parcelable {


    private String value;
    private String unitValue;

    private ArrayList<String> selectedChoices;

    public AdFieldValue() {

    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ArrayList<String> getValues() {
        return selectedChoices;
    }

    /**
     * Stores the caller's list itself. Later toggles through manageValueItem therefore change that
     * same list object.
     */
    public void setValues(ArrayList<String> values) {
        this.selectedChoices = values;
    }

    /**
     * Adds value if absent and removes it if present, so repeated calls alternate. Because an item
     * is added only when absent, this method never creates duplicates.
     */
    public void manageValueItem(String value) {
        if (selectedChoices == null) {
            selectedChoices = new ArrayList<>();
        }

        if (selectedChoices.contains(value)) {
            selectedChoices.remove(value);
        } else {
            selectedChoices.add(value);
        }
    }

    /**
     * Clears the list in place rather than nulling it, so a list that existed stays empty
     * afterwards. Both string parts become null.
     */
    public void resetValues() {
        if (selectedChoices != null) {
            selectedChoices.clear();
        }

        value = null;
        unitValue = null;
    }

    public String getUnitValue() {
        return unitValue;
    }

    public void setUnitValue(String unitValue) {
        this.unitValue = unitValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        dest.writeString(this.unitValue);
        dest.writeStringList(this.selectedChoices);
    }

    AdFieldValue(Parcel in) {
        this.value = in.readString();
        this.unitValue = in.readString();
        this.selectedChoices = in.createStringArrayList();
    }

    public static final Parcelable.Creator<AdFieldValue> CREATOR = new Parcelable.Creator<AdFieldValue>() {
        @Override
        public AdFieldValue createFromParcel(Parcel source) {
            return new AdFieldValue(source);
        }

        @Override
        public AdFieldValue[] newArray(int size) {
            return new AdFieldValue[size];
        }
    };
}
