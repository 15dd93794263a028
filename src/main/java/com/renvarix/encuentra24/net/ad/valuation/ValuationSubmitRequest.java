package com.renvarix.encuentra24.net.ad.valuation;

import android.widget.EditText;

import com.renvarix.encuentra24.net.ad.inspection.InspectionSubmitRequest;

import java.util.List;

public class ValuationSubmitRequest extends InspectionSubmitRequest {
    /**
     * POST of a filled real-estate valuation form, with the same parameters as an inspection.
     */
    public ValuationSubmitRequest(long adId, List<EditText> fields, String type) {
        super(adId, fields, type);
        this.setServiceName("SERVICE_POST_AD_REAL_ESTATE_VALUATION");
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/realestatevaluation");
    }
}
