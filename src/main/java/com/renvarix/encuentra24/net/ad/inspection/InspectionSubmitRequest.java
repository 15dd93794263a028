package com.renvarix.encuentra24.net.ad.inspection;

import android.widget.EditText;

import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.List;

public class InspectionSubmitRequest extends ApiRequest {
    /**
     * POST of a filled car-inspection form: one parameter per field, named by the field key the
     * EditText carries as its tag, with its text as value.
     */
    public InspectionSubmitRequest(long adId, List<EditText> fields, String type) {
        this.setServiceName("SERVICE_POST_AD_CAR_INSPECTION");
        this.setMethod("POST");
        this.addParam("adid", String.valueOf(adId));
        this.addParam("type", type);
        for (EditText field : fields) {
            this.addParam(String.valueOf(field.getTag()), field.getText().toString());
        }
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/carinspection");
    }
}
