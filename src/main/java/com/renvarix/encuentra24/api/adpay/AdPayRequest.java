/*
 * Builds the uncached POST that pays for an ad. It sends the payment method, the ad id, the stored
 * country id, the ids of charged positions as a JSON array, and a provider token for stripe or
 * paypal.
 */
package com.renvarix.encuentra24.api.adpay;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.net.client.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdPayRequest extends ApiRequest {

    public AdPayRequest(String paymentMethod, long adId, ArrayList<PayItem> positions, String paymentToken) {

        super();

        setServiceName("SERVICE_GET_AD_PAY");
        setMethod("POST");
        addParam("paymentmethod", paymentMethod);
        addParam("adid", String.valueOf(adId));
        addParam("countryid", String.valueOf(AppPreferences.getInstance().getCountryId()));

        // Null positions omit positionids. An empty list, or one with only free items, sends an
        // empty array. For example, fees of 0.0, 5.0 and 2.5 send only the second and third ids.
        if (positions != null) {
            JSONArray positionsArray = new JSONArray();

            // only positions with a fee are paid for
            for (PayItem item : positions) {
                if (item.getFee() != 0.0) {
                    positionsArray.put(item.getId());
                }
            }

            addParam("positionids", positionsArray);
        }

        // The token goes under a key named for the method. Any other method, or a null token,
        // sends no token.
        if(paymentMethod.equals("stripe") && paymentToken != null)
        {
            addParam("stripeToken", paymentToken);
        }
        else if(paymentMethod.equals("paypal") && paymentToken != null)
        {
            addParam("paypalToken", paymentToken);
        }

        setUrl("https://www.encuentra24.com/api.php/v1/ad/pay");
        setCacheEnabled(false);
    }
}
