package com.renvarix.encuentra24.net.ad.valuation;

import com.renvarix.encuentra24.net.ad.inspection.InspectionRequest;

public class ValuationRequest extends InspectionRequest {
    /**
     * GET for the form fields and estimated price of a real-estate valuation.
     */
    public ValuationRequest(long adId, String type) {
        super(adId, type);
        this.setServiceName("SERVICE_GET_AD_REAL_ESTATE_VALUATION");
        this.setUrl("https://api.classifieds.example/api.php/v1/ad/realestatevaluation");
    }
}
