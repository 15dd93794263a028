/*
 * Wraps a user JSON object from the server. The constructor reads named profile, plan and login
 * values with opt* calls and copies every key into a string map for generic lookup. It also turns
 * an optional "dialogs" array into a map from type to text. Most values are set once; email,
 * memberPlan and logo have setters. getFullName, getPhoto and isExpired derive their results from
 * these stored values, and the source JSON is kept for callers that need raw access.
 */
package com.renvarix.encuentra24.model;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.utils.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private final long countryId;
    private final boolean confirmed;
    private final String name;
    private final String lastName;
    private final String phone;
    private final String url;
    private String logo;
    private String backgroundLogo;
    private final String memberPlanUrl;
    private final String phoneLogin;
    private String memberPlan;
    private Date memberExpires;
    private boolean lacksBasicInfo;

    /**
     * Holds every top-level key of the source JSON, including keys that are also parsed into named
     * fields, so getField and getPhoto can reach values that have no field of their own.
     */
    private final Map<String, String> fields;
    private final long id;
    private String email;
    /**
     * Stays null when the JSON has no "dialogs" array; otherwise maps each dialog "type" to its
     * "text1".
     */
    private HashMap<String, String> dialogs;
    private final JSONObject originalJSON;
    private final boolean phoneLoginConfirmed;

    public User(JSONObject jsonUser) {
        this.id = jsonUser.optLong("id");
        // Email is left null when the key is absent or holds JSON null, instead of taking
        // optString's fallback.
        if (jsonUser.has("email") && !jsonUser.isNull("email")) {
            this.email = jsonUser.optString("email");
        }

        this.memberPlan = jsonUser.optString("memberplan");
        if(jsonUser.has("memberexpires")){
            // Expiry comes in seconds
            this.memberExpires = new Date(jsonUser.optLong("memberexpires") * 1000);
        }

        this.countryId = jsonUser.optLong("countryid");
        this.confirmed = jsonUser.optBoolean("confirmed", false);
        // optString yields "" for a missing key, so the name parts are never null when built here.
        this.name = jsonUser.optString("uf_fname");
        this.lastName = jsonUser.optString("uf_lname");
        this.phone = jsonUser.optString("uf_phone");
        this.url = jsonUser.optString("uf_url");
        this.logo = jsonUser.optString("uf_logo");

        this.memberPlanUrl = jsonUser.optString("memberplanlink");
        this.phoneLogin = jsonUser.optString("phonelogin");
        this.phoneLoginConfirmed = jsonUser.optBoolean("phoneloginconfirmed");
        this.lacksBasicInfo = jsonUser.optBoolean("lacksbasicinfo");
        //Any other user field
        this.fields = new HashMap<>();
        Iterator<String> jsonKeys = jsonUser.keys();
        while (jsonKeys.hasNext()) {
            String key = jsonKeys.next();
            this.fields.put(key, JsonUtils.getJSONStringCheckingNull(jsonUser, key));
        }

        JSONArray jsonDialogs = jsonUser.optJSONArray("dialogs");
        if (jsonDialogs != null) {
            dialogs = new HashMap<>();
            for (int i = 0; i < jsonDialogs.length(); i++) {
                JSONObject msg;
                try {
                    msg = jsonDialogs.getJSONObject(i);
                    // A dialog that lacks "type" or "text1" throws here, is printed and skipped,
                    // and the loop carries on; a repeated type keeps the later text.
                    dialogs.put(msg.getString("type"), msg.getString("text1"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.originalJSON = jsonUser;
    }

    public boolean isLacksBasicInfo() {
        return lacksBasicInfo;
    }

    public HashMap<String, String> getDialogs() {
        return dialogs;
    }

    public String getPhoneLogin() {
        return phoneLogin;
    }

    public long getId() {
        return this.id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberPlan() {
        return memberPlan;
    }

    public void setMemberPlan(String memberPlan) {
        this.memberPlan = memberPlan;
    }

    public String getMemberPlanUrl() {
        return memberPlanUrl;
    }

    private String getName() {
        return name;
    }

    private String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPhoto() {
        return this.fields.get("uf_photo");
    }

    /**
     * The space is added only when the first name is non-empty, so "Ana" and "Ruiz" give "Ana
     * Ruiz" while an empty first name gives just "Ruiz".
     */
    public String getFullName() {
        StringBuilder builder = new StringBuilder(StringUtils.nullToEmpty(this.getName()));
        if (builder.length() > 0) {
            builder.append(" ");
        }
        builder.append(StringUtils.nullToEmpty(this.getLastName()));
        return builder.toString();
    }

    /**
     * Returns null for any key that was not in the source JSON.
     */
    public String getField(String key) {
        if (this.fields.containsKey(key)) {
            return this.fields.get(key);
        }
        return null;
    }

    public JSONObject getOriginalJSON() {
        return originalJSON;
    }

    /**
     * True only when the server sent a dialog whose type is "user.plan.expired"; the memberExpires
     * date is not consulted.
     */
    public boolean isExpired(){
        HashMap<String, String> dialogs = this.getDialogs();
        return dialogs != null && !dialogs.isEmpty() && dialogs.containsKey("user.plan.expired");
    }
}
