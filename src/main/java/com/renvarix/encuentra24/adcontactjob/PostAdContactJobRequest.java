/*
 * Builds the POST that sends a contact message about one ad. It carries the sender details, an
 * optional file reference and each extra job field as its own parameter, then records an analytics
 * event.
 */
package com.renvarix.encuentra24.adcontactjob;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.ads.detail.AdFieldView;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAdContactJobRequest extends ApiRequest {
    public PostAdContactJobRequest(long adid, String name, String fromemail, String phone, String message, String pathsrc, String filename, List<AdFieldView> jobFields) {
        this.setServiceName("SERVICE_POST_AD_CONTACT_JOB");
        this.setMethod("POST");

        this.addParam("adid", String.valueOf(adid));
        this.addParam("name", name);
        this.addParam("fromemail", fromemail);
        this.addParam("phone", phone);
        this.addParam("message", message);

        // The file parameter is sent only when pathsrc is non-null, as a nested object holding the
        // filename and source path.
        JSONObject jsonFile = null;
        if(pathsrc != null) {
            jsonFile = new JSONObject();
            try {
                jsonFile.put("filename", filename);
                jsonFile.put("pathsrc", pathsrc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.addParam("file", jsonFile);
        }

        if(jobFields != null) {
            for (AdFieldView jobField : jobFields) {
                // Each job field is sent under its own field name. A null value is replaced by an
                // empty string, so the key is still present.
                this.addParam(jobField.getFieldName(), jobField.getField().getValue() != null ? jobField.getField().getValue() : "");
            }
        }

        this.setUrl("https://www.classifieds.example/api.php/v1/ad/adcontact");

        // The event is tracked when the request is built, not when it is sent or succeeds.
        AnalyticsTracker.getInstance().trackEvent("AD", "AD_EMAIL", StringUtils.valueOf(adid));
    }
}
