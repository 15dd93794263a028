/*
 * Parses one email subscription setting from JSON, keyed by a type passed in separately, and turns
 * its addresses back into a JSON value. The ismulti flag decides both directions: an address list
 * read from and written as a JSON array, or one address as a plain string.
 */
package com.renvarix.encuentra24.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSubscription {
    private final String typeSubscription;
    private final String label;
    private final String help;
    private final boolean multi;
    private final List<String> email;

    public UserSubscription(String typeSubscription, JSONObject jsonObject) {
        this.typeSubscription = typeSubscription;
        label = jsonObject.optString("label");
        help = jsonObject.optString("help");
        multi = jsonObject.optBoolean("ismulti");

        // In single mode the list always holds exactly one element, an empty string when email is
        // missing, which getJsonEmail relies on; a missing array in multi mode leaves it empty.
        email = new ArrayList<>();
        if (multi) {
            JSONArray emailJsonObject = jsonObject.optJSONArray("email");
            if (emailJsonObject != null) {
                for (int i = 0; i < emailJsonObject.length(); i++) {
                    email.add(emailJsonObject.optString(i));
                }
            }
        } else {
            email.add(jsonObject.optString("email"));
        }
    }

    public String getTypeSubscription() {
        return typeSubscription;
    }

    public String getLabel() {
        return label;
    }

    public String getHelp() {
        return help;
    }

    public boolean isMulti() {
        return multi;
    }

    public List<String> getEmail() {
        return email;
    }

    public Object getJsonEmail() {
        if (multi) {
            JSONArray jsonObject = new JSONArray();
            for (String e : email) {
                jsonObject.put(e);
            }
            return jsonObject;
        } else return email.get(0);
    }
}
