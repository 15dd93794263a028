/*
 * Collects the StatField objects built by StatFieldsParser.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class StatFieldsResult extends ServiceResponse{
    private final ArrayList<StatField> fields = new ArrayList<>();

    /**
     * Null fields are ignored, and getFields returns the live list.
     */
    public void addField(StatField field){
        if(field != null){
            fields.add(field);
        }
    }

    public ArrayList<StatField> getFields(){
        return fields;
    }
}
