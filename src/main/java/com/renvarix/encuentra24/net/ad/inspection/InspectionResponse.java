/*
 * Holds the form fields read from a car-inspection answer, in the order they are added, on top of
 * ServiceResponse's status and errors.
 */
package com.renvarix.encuentra24.net.ad.inspection;

import com.renvarix.encuentra24.model.InspectValuateField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class InspectionResponse extends ServiceResponse {

    private final ArrayList<InspectValuateField> fields = new ArrayList<>();

    public void addField(InspectValuateField field) {
        fields.add(field);
    }

    /**
     * The live list is returned, so a caller's changes show here.
     */
    public ArrayList<InspectValuateField> getFields() {
        return fields;
    }
}
