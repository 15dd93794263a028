/*
 * Builds a POST payment request for one position with the chosen payment method and the country id
 * read from AppPreferences.
 */
package com.renvarix.encuentra24.api.payment;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.net.client.ApiRequest;

public class PaymentRequest extends ApiRequest {
	/**
	 * Default constructor
	 */
	public PaymentRequest(String positionId, String paymentmethod, String token) {
		setServiceName("USER_PAY");
		setMethod("POST");
		addParam("paymentmethod", paymentmethod);
		addParam("positionid", positionId);
		addParam("countryid", String.valueOf(AppPreferences.getInstance(). getCountryId()));
		// The token parameter name depends on the payment provider
		if (paymentmethod.equals("stripe") && token != null) {
			addParam("stripeToken", token);
		} else if (paymentmethod.equals("paypal") && token != null) {
			addParam("paypalToken", token);
		}

		setUrl("https://www.listings.example/api.php/v1/user/pay");
		setAuthRequired(false);
	}
}
