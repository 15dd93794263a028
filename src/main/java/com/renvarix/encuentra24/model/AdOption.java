/*
 * Wraps one option group parsed from JSON. The constructor accepts only the "single" or "multiple"
 * selection modes, then turns every entry of the group's "items" array into an AdOptionItem.
 * Callers read the parsed items and fill the selected-id list through the two getters, which
 * return the live lists rather than copies.
 */
package com.renvarix.encuentra24.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdOption {

    private static final String EMPTY_ID = "empty";
    private static final int SELECT_SINGLE = 1;
    private static final int SELECT_MULTIPLE = 2;

    private final String id;
    private int select;
    private ArrayList<AdOptionItem> itemList;
    private ArrayList<String> selectedItems;

    /**
     * Any other "select" value, or a missing "items" array, makes construction fail with
     * JSONException.
     */
    public AdOption(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.optString("id");
        String selectTypeString = jsonObject.optString("select");
        switch (selectTypeString) {
            case "single":
                select = SELECT_SINGLE;
                break;
            case "multiple":
                select = SELECT_MULTIPLE;
                break;
            default:
                throw new JSONException("Unsupported select type");
        }
        this.itemList = new ArrayList<>();
        this.selectedItems = new ArrayList<>();

        JSONArray itemArray = jsonObject.getJSONArray("items");
        for (int i = 0; i < itemArray.length(); i++) {
            itemList.add(new AdOptionItem(itemArray.getJSONObject(i)));
        }
    }

    public ArrayList<AdOptionItem> getItemList() {
        return itemList;
    }

    public ArrayList<String> getSelectedItems() {
        return selectedItems;
    }
}
