package com.renvarix.encuentra24.net.ad.valuation;

import com.renvarix.encuentra24.net.ad.inspection.InspectionParser;
import com.renvarix.encuentra24.net.ad.inspection.InspectionResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a valuation form: the fields as an inspection form, plus the estimated "price" (required).
 */
public class ValuationParser extends InspectionParser {

    @Override
    protected InspectionResponse newResponse() {
        return new ValuationResponse();
    }

    @Override
    protected void readMore(JSONObject json, InspectionResponse result) throws JSONException {
        ((ValuationResponse) result).setPrice(json.getDouble("price"));
    }
}
