/*
 * Collects parsed fields in arrival order. addField ignores null, and getFields returns the live
 * list itself, so a caller's changes show in this result.
 */
package com.renvarix.encuentra24.api.adfieldset;

import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class AdFieldsetResult extends ServiceResponse {

    private final ArrayList<AdField> fields;

    public AdFieldsetResult() {
        fields = new ArrayList<AdField>();
    }

    public void addField(AdField f) {
        if (f != null)
            fields.add(f);
    }

    public ArrayList<AdField> getFields() {
        return fields;
    }
}
