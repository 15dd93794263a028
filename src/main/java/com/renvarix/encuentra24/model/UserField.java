/*
 * Describes one editable user profile field. The JSON constructor maps the server's type string to
 * an int constant and collects its dropdown choices. The UI then records input through setValue or
 * by toggling choices, and checkItem validates the result before it is submitted. The plain value
 * and the selected choices share state: getSelectedChoices splits the value lazily, and getValue
 * joins the choices when no plain value is set. Instances travel between screens as Parcelables.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserField implements Parcelable {

    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TEXTAREA = 2;
    public static final int TYPE_DROPDOWN = 3;
    public static final int TYPE_CHECKBOX = 4;
    public static final int TYPE_EMAIL = 5;
    public static final int TYPE_URL = 6;

    /**
     * Never assigned by the JSON constructor; only setType can give a field this type.
     */
    public static final int TYPE_HIERARCHY_DROPDOWN = 8;

    /**
     * Assigned to the fields named "uf_phone" and "uf_phone2", whatever type the server sends for
     * them.
     */
    public static final int TYPE_PHONE = 7;

    private int type;
    private boolean required;
    private String label;
    private String name;
    private ArrayList<AdFieldChoice> choices;
    private String value;
    private ArrayList<String> selectedChoices;

    /**
     * Leaves type at 0, which is TYPE_NUMBER, until setType is called.
     */
    public UserField(){
    }

    public UserField(JSONObject jsonAdField) throws JSONException {
        this.required = jsonAdField.optBoolean("required");
        this.label = jsonAdField.optString("label");
        this.name = jsonAdField.optString("name");
        // The name check runs before the type switch, so a phone field declared as "text" still
        // becomes TYPE_PHONE and gets phone validation.
        if("uf_phone".equals(this.name) || "uf_phone2".equals(this.name)){
            this.type = TYPE_PHONE;
        } else {
            String jsonType = jsonAdField.optString("type");
            switch(jsonType){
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
                case "checkbox":
                case "checkboxes":
                    this.type = TYPE_CHECKBOX;
                    break;
                case "email":
                    this.type = TYPE_EMAIL;
                    break;
                case "url":
                    this.type = TYPE_URL;
                    break;
                default:
                    // Any other type string, such as "date", aborts construction with a
                    // JSONException, so callers must catch it to skip the field.
                    throw new JSONException("Unsupported type field");
            }
        }
        if(jsonAdField.has("choices")) {
            this.choices = new ArrayList<>();
            JSONArray jsonFieldsChoices = jsonAdField.getJSONArray("choices");
            for (int i = 0; i < jsonFieldsChoices.length(); i++) {
                JSONObject jsonAdFieldChoice = jsonFieldsChoices.getJSONObject(i);
                String choiceVal = jsonAdFieldChoice.getString("val");
                String choiceLabel = jsonAdFieldChoice.getString("label");
                // A choice with an empty value or label is dropped, while a choice missing either
                // key throws from getString.
                if (StringUtils.isEmpty(choiceVal) || StringUtils.isEmpty(choiceLabel)) {
                    continue;
                }
                this.choices.add(new AdFieldChoice(choiceVal, choiceLabel));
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
     * Splits the value on commas once and caches the list, so "a,b" gives ["a", "b"]; a later
     * setValue does not refresh a list that already exists. Returns null when there is neither a
     * cached list nor a value.
     */
    public ArrayList<String> getSelectedChoices(){
        if(selectedChoices == null && !StringUtils.isEmpty(this.value)){
            selectedChoices = new ArrayList<>(Arrays.asList(this.value.split(",")));
        }
        if(selectedChoices != null){
            return selectedChoices;
        } else {
            return null;
        }
    }

    public void setSelectedChoicesValues(ArrayList<String> selectedChoicesValues) {
        if (selectedChoices == null) {
            selectedChoices = new ArrayList<>();
        }
        selectedChoices = selectedChoicesValues;
    }

    /**
     * Toggles a choice: adds it when absent and removes it when present, creating the list on
     * first use.
     */
    public void manageChoice(String choiceValue){
        if(selectedChoices == null){
            selectedChoices = new ArrayList<>();
        }
        if(selectedChoices.contains(choiceValue)){
            selectedChoices.remove(choiceValue);
        } else {
            selectedChoices.add(choiceValue);
        }
    }

    public int getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A non-empty plain value takes priority over selected choices; with neither, the result is ""
     * rather than null.
     */
    public String getValue() {
        if(this.value != null && !this.value.isEmpty()){
            return this.value;
        } else if (getSelectedChoices() != null) {
            return GenericUtils.fromListToCommaString(this.selectedChoices);
        } else {
            return "";
        }
    }

    private boolean hasValue(){
        return !StringUtils.isEmpty(this.getValue());
    }

    /**
     * Returns null when the value passes, otherwise a localized message that includes the field
     * label; types other than number, email and phone are not checked here.
     */
    private String isValueCorrect(){
        switch (this.getType()){
            case UserField.TYPE_NUMBER:
                if(!StringUtils.isNumeric(this.getValue())){
                    return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_NUMBER_PLACEHOLDER), this.getLabel());
                }
                break;
            case UserField.TYPE_EMAIL:
                if(!StringUtils.isValidEmail(this.getValue())){
                    return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_EMAIL_PLACEHOLDER), this.getLabel());
                }
                break;
            case UserField.TYPE_PHONE:
                if(this.getValue() != null) {
                    try {
                        // Expected "<country prefix> <number>", prefix starting with 00
                        String[] phoneTokens = this.getValue().split(" ");
                        // Only a value that splits into exactly two tokens is checked. "00506
                        // 88888888" passes, "506 88888888" fails on its prefix, and a value
                        // without a space is accepted as it is.
                        if (phoneTokens.length == 2) {
                            String countryPart = phoneTokens[0];
                            if (!countryPart.startsWith("00") || !StringUtils.isNumeric(countryPart)) {
                                return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_COUNTRY_PHONE), this.getLabel());
                            }
                        }
                    } catch (Exception e){
                        return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_NUMBER_PLACEHOLDER), this.getLabel());
                    }
                }
                break;
        }
        return null;
    }


    /**
     * Returns the field's error message or null. An empty required field gives the required
     * message, a filled field is format-checked, and an empty optional field passes.
     */
    public String checkItem(){
        if(this.isRequired() && !this.hasValue()){
            return String.format(ResourceUtils.getString(R.string.TR_ERROR_FIELD_REQUIRED_PLACEHOLDER), this.getLabel());
        } else if(this.hasValue()) {
            return this.isValueCorrect();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeByte(this.required ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeTypedList(this.choices);
        dest.writeString(this.value);
        dest.writeStringList(this.selectedChoices);
    }

    private UserField(Parcel in) {
        this.type = in.readInt();
        this.required = in.readByte() != 0;
        this.label = in.readString();
        this.name = in.readString();
        this.choices = in.createTypedArrayList(AdFieldChoice.CREATOR);
        this.value = in.readString();
        this.selectedChoices = in.createStringArrayList();
    }

    public static final Creator<UserField> CREATOR = new Creator<UserField>() {
        @Override
        public UserField createFromParcel(Parcel source) {
            return new UserField(source);
        }

        @Override
        public UserField[] newArray(int size) {
            return new UserField[size];
        }
    };
}
