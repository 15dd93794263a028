/*
 * Collects the AdOption entries that AdOptionsParser builds and ignores nulls. getOptions returns
 * the backing list itself, so changes a caller makes show up in this response.
 */
package com.renvarix.encuentra24.api.adoption;

import com.renvarix.encuentra24.model.AdOption;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class AdOptionsResponse extends ServiceResponse {

    private final ArrayList<AdOption> options = new ArrayList<>();

    public void addOption(AdOption options) {
        if(options != null) {
            this.options.add(options);
        }
    }

    public ArrayList<AdOption> getOptions() {
        return options;
    }

}
