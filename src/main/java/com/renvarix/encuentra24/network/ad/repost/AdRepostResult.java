/*
 * Holds the repost fields in insertion order and the cost, which stays 0 until set.
 */
package com.renvarix.encuentra24.network.ad.repost;

import com.renvarix.encuentra24.model.RepostField;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class AdRepostResult extends ServiceResponse {

    private final ArrayList<RepostField> fields = new ArrayList<>();
    private double cost = 0;

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Null fields are dropped. getFields returns this same list, so changes a caller makes to it
     * show up in this result.
     */
    public void addField(RepostField field) {
        if(field != null)
            fields.add(field);
    }

    public ArrayList<RepostField> getFields() {
        return fields;
    }
}
