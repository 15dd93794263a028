/*
 * Describes one field of the repost form, built from the field's JSON description and the field
 * key. The JSON type text is mapped to an int constant, and an unknown type rejects the field. The
 * current value is kept either as a single string or as a list of strings. The "options" object
 * becomes key/label pairs. Fields compare equal by key, and the whole object can be passed through
 * a Parcel.
 */
package com.renvarix.encuentra24.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepostField implements Parcelable {
	private String field;
	private String label;
	private int type;
	private boolean required;
	private String value;
	private ArrayList<String> values;
	private ArrayList<PossibleValues> possibleValues;
	
	/**
	 * TYPE_SLIDER and TYPE_CHECKBOX are private, yet getType can still return 2 or 3 for those
	 * fields.
	 */
	public static final int TYPE_DROPDOWN = 0;
	public static final int TYPE_TEXT = 1;
	private static final int TYPE_SLIDER = 2;
	private static final int TYPE_CHECKBOX = 3;
	public static final int TYPE_CHECKBOXES = 4;
    public static final int TYPE_DATE = 5;
	
	public RepostField(JSONObject carField, String field) throws JSONException {
		this.field = field;
	
		label = carField.optString("label");
		// A missing type reads as "" and falls to the default branch. For example, "radio" or ""
		// throws JSONException, so the caller must be ready to skip such fields.
		String jsonType = carField.optString("type");
		switch (jsonType) {
			case "text":
				type = RepostField.TYPE_TEXT;
				break;
			case "dropdown":
				type = RepostField.TYPE_DROPDOWN;
				break;
			case "checkboxes":
				type = RepostField.TYPE_CHECKBOXES;
				break;
			case "checkbox":
				type = RepostField.TYPE_CHECKBOX;
				break;
			case "slider":
				type = RepostField.TYPE_SLIDER;
				break;
            case "date":
                type = RepostField.TYPE_DATE;
                break;
			default:
				throw new JSONException("Unsupported type field:" + jsonType);
			
		}
		required = carField.optBoolean("required");
		// A string goes to value, an array goes to values, and a boolean is stored as "true" or
		// "false". Any other kind, such as a number or an object, leaves both value and values
		// null.
		Object objectValue = carField.opt("value");
		if(objectValue instanceof String) {
			value = (String) objectValue;
		} else if(objectValue instanceof JSONArray) {
			values = new ArrayList<>();
			JSONArray array = (JSONArray) objectValue;
			if(array.length() != 0) {
				for (int i = 0; i < array.length(); i++) {
					values.add(array.getString(i));

				}
			}
		} else if (objectValue instanceof Boolean) {
			value = String.valueOf(objectValue);
		}
		// Only an object is read, with each key paired with its label text. Any other form of
		// "options" leaves possibleValues null.
		if (carField.has("options")) {
			Object objectPossibleValues = carField.opt("options");
			if (objectPossibleValues instanceof JSONObject) {
				JSONObject jsonPossibleValues = (JSONObject) objectPossibleValues;
				Iterator<String> iter = jsonPossibleValues.keys();
				possibleValues = new ArrayList<>();
				while (iter.hasNext()) {
					String key = iter.next();
					// This local value shadows the field, so reading options never changes the
					// field's current value.
					String value = jsonPossibleValues.optString(key);
					possibleValues.add(new PossibleValues(key, value));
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

	@Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (! (o instanceof RepostField)) {
            return false;
        }

		RepostField location = (RepostField) o;
        // Fields are equal when their keys match, whatever their labels, types or values.
        return (this.field.equals(location.field));
    }

    @Override
    public int hashCode() {
        return 37 + this.field.hashCode();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.field);
		dest.writeString(this.label);
		dest.writeInt(this.type);
		dest.writeByte((byte) (this.required ? 1 : 0));
		dest.writeString(this.value);
		// Parcel writes a null list as a marker, and createStringArrayList and
		// createTypedArrayList turn that marker back into null. So null values and possibleValues
		// stay null after the round trip.
		dest.writeStringList(this.values);
		dest.writeTypedList(this.possibleValues);
	}

	/**
	 * Mirrors the write order in writeToParcel. The int type is restored as written, without
	 * passing through the JSON type mapping.
	 */
	private RepostField(Parcel in) {
		this.field = in.readString();
		this.label = in.readString();
		this.type = in.readInt();
		this.required = in.readByte() != 0;
		this.value = in.readString();
		this.values = in.createStringArrayList();
		this.possibleValues = in.createTypedArrayList(PossibleValues.CREATOR);
	}

	public static final Parcelable.Creator<RepostField> CREATOR = new Parcelable.Creator<RepostField>() {
		@Override
		public RepostField createFromParcel(Parcel source) {
			return new RepostField(source);
		}

		@Override
		public RepostField[] newArray(int size) {
			return new RepostField[size];
		}
	};
}
