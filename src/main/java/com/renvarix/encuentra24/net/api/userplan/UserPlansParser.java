/*
 * Turns a top-level JSON array of plan groups into a UserPlansResponse, one CategoryUserPlans per
 * element, built from its "group" name and the UserPlan objects in its "plans" array.
 */
package com.renvarix.encuentra24.net.api.userplan;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.CategoryUserPlans;
import com.renvarix.encuentra24.model.UserPlan;
import com.renvarix.encuentra24.net.client.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPlansParser extends ResponseParser {

    @Override
    public Object parse(String response) {
        return parseUserPlans(response);
    }

    public UserPlansResponse parseUserPlans(String response) {
        UserPlansResponse resp = new UserPlansResponse();
        if (response != null) {
            try {
                // The body must be an array: [{"group":"A","plans":[{...},{...}]}] yields one
                // CategoryUserPlans named A holding two plans, while an object body throws and
                // fails the parse.
                JSONArray json = new JSONArray(response);

                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObject = json.getJSONObject(i);

                    // getString and getJSONArray throw on a missing key, so every element needs
                    // both "group" and "plans".
                    String group = jsonObject.getString("group");
                    JSONArray jsonArrayPlans = jsonObject.getJSONArray("plans");

                    ArrayList<UserPlan> plans = new ArrayList<>();
                    if (jsonArrayPlans != null) {
                        for (int j = 0; j < jsonArrayPlans.length(); j++) {
                            UserPlan plan = new UserPlan(jsonArrayPlans.getJSONObject(j));
                            plans.add(plan);
                        }
                    }

                    // Groups are added as each one completes, so if a later element throws, the
                    // earlier groups stay in the response while success is set false.
                    resp.addPlan(new CategoryUserPlans(group, plans));
                }

                resp.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing User Plans:" + e.getMessage());
                e.printStackTrace();
                resp.setSuccess(false);
            }
        }
        return resp;
    }
}
