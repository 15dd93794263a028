/*
 * Builds a GET request for one page of the user's payment log, sending the page number as the page
 * parameter.
 */
package com.renvarix.encuentra24.api.payments;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class PaymentHistoryRequest extends ApiRequest {

	public PaymentHistoryRequest(int page) {
		setServiceName("USER_PAYMENTS");
		setMethod("GET");
		setUrl("https://www.listings.example/api.php/v1/user/paymentlog");

		addPage(page);
	}

	private void addPage(int page) {
		addParam("page", String.valueOf(page));
	}
}
