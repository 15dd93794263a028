/*
 * Holds the pairs that CategoryMenuParser collects, on top of the success and error state of
 * ServiceResponse.
 */
package com.renvarix.encuentra24.api.stat.category;

import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class CategoryMenuResult extends ServiceResponse{
    private final ArrayList<PossibleValues> values = new ArrayList<PossibleValues>();

    /**
     * Null values are ignored, so the list never holds null.
     */
    public void addValue(PossibleValues value){
        if (value != null){
            values.add(value);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PossibleValues> getValues(){
        return values;
    }
}
