/*
 * Holds the pairs that StatModelParser reads.
 */
package com.renvarix.encuentra24.api.stat.model;

import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class StatModelResult extends ServiceResponse{
    private final ArrayList<PossibleValues> values = new ArrayList<PossibleValues>();

    /**
     * Null values are ignored, and getValues returns the live list.
     */
    public void addValue(PossibleValues value){
        if (value != null){
            values.add(value);
        }
    }

    public ArrayList<PossibleValues> getValues(){
        return values;
    }
}
