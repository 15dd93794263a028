/*
 * Collects the parsed UserField objects. The list is created in the constructor and ignores null
 * entries, and getFields returns that list itself rather than a copy.
 */
package com.renvarix.encuentra24.api.userfields;

import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class UserFieldsResult extends ServiceResponse {

    private final ArrayList<UserField> fields;

    public UserFieldsResult() {
        super();
        fields = new ArrayList<UserField>();
    }

    public void addField(UserField field) {
        if(field!=null)
            this.fields.add(field);
    }

    public ArrayList<UserField> getFields() {
        return fields;
    }
}
