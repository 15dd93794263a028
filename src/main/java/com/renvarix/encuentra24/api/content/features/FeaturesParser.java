package com.renvarix.encuentra24.api.content.features;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.model.Certification;
import com.renvarix.encuentra24.model.CertificationForm;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stores the feature flags of the answer in AppPreferences:
 * {"mobilelogin": bool, "chat": bool, "olxtext": str,
 * "autocertification": {"<make>": Certification}, "autocertificationform": {"<key>": CertificationForm}}.
 * A missing flag reads as false, a missing text as "", a missing map keeps the stored one.
 */
public class FeaturesParser extends ResponseParser {

    public ServiceResponse parse(String jsonResponse) {
        ServiceResponse result = new ServiceResponse();

        if (jsonResponse != null) {
            try {
                JSONObject json = new JSONObject(jsonResponse);
                AppPreferences preferences = AppPreferences.getInstance();
                preferences.setFeatureMobileLogin(json.optBoolean("mobilelogin"));
                preferences.setFeatureChatEnabled(json.optBoolean("chat"));
                preferences.setFeatureOlxText(json.optString("olxtext"));

                Gson gson = new Gson();
                JSONObject certifications = json.optJSONObject("autocertification");
                if (certifications != null) {
                    preferences.setAutoCertification(gson.fromJson(certifications.toString(),
                            new TypeToken<Map<String, Certification>>() {
                            }.getType()));
                }
                JSONObject certificationForms = json.optJSONObject("autocertificationform");
                if (certificationForms != null) {
                    preferences.setAutoCertificationForm(gson.fromJson(certificationForms.toString(),
                            new TypeToken<Map<String, CertificationForm>>() {
                            }.getType()));
                }
                result.setSuccess(true);
            } catch (Exception e) {
                AppLogger.error("Error while parsing features:" + e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }
}
