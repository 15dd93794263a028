/*
 * Collects CreditOption entries in a list allocated by the constructor, skipping nulls; getOptions
 * returns that live list, not a copy, so it is never null.
 */
package com.renvarix.encuentra24.api.creditplans;

import com.renvarix.encuentra24.model.CreditOption;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class CreditPlansResult extends ServiceResponse {

    private final ArrayList<CreditOption> options;

    public CreditPlansResult() {
        options = new ArrayList<>();
    }

    public void addOption(CreditOption item) {
        if (item != null) {
            options.add(item);
        }
    }

    public ArrayList<CreditOption> getOptions() {
        return options;
    }
}
