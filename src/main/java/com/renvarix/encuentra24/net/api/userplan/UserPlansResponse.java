/*
 * Keeps plan groups in the order the parser adds them; getPlans returns the backing list itself,
 * so changes made through it affect this response.
 */
package com.renvarix.encuentra24.net.api.userplan;

import com.renvarix.encuentra24.model.CategoryUserPlans;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class UserPlansResponse extends ServiceResponse {
    private final List<CategoryUserPlans> plans = new ArrayList<>();

    public List<CategoryUserPlans> getPlans() {
        return plans;
    }

    public void addPlan(CategoryUserPlans plan) {
        this.plans.add(plan);
    }
}
