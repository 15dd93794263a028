/*
 * Collects the chart values that StatGraphParser reads, one entry per "data" row.
 */
package com.renvarix.encuentra24.api.stat.graph;

import com.renvarix.encuentra24.model.ChartStatsValue;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class StatGraphResult extends ServiceResponse {
    private List<ChartStatsValue> values = new ArrayList<>();

    /**
     * Null values are ignored, and getValues returns the live list.
     */
    public void addValue(ChartStatsValue value){
        if (value != null){
            values.add(value);
        }
    }

    public List<ChartStatsValue> getValues(){
        return values;
    }

}
