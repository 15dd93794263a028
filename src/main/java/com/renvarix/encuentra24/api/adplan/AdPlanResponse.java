/*
 * Keeps only the non-null, enabled AdPlan objects from the parser, so a reply of three plans with
 * one disabled yields a list of two. getPlans returns the backing list itself.
 */
package com.renvarix.encuentra24.api.adplan;

import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;

public class AdPlanResponse extends ServiceResponse {

    private final ArrayList<AdPlan> plans = new ArrayList<>();

    // disabled plans are skipped
    public void addPlan(AdPlan plan) {
        if (plan != null && plan.isEnabled()) {
            plans.add(plan);
        }
    }

    public ArrayList<AdPlan> getPlans() {
        return plans;
    }

}
