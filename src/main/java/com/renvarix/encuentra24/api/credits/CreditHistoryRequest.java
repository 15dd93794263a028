/*
 * Builds a GET request for one page of the user's credit history, sending the page number as the
 * page parameter in decimal text.
 */
package com.renvarix.encuentra24.api.credits;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class CreditHistoryRequest extends ApiRequest {

	public CreditHistoryRequest(int page) {
		setServiceName("USER_PAYMENTS_CREDITS");
		setMethod("GET");
		setUrl("https://www.listings.example/api.php/v1/user/credithistory");

		addPage(page);
	}

	private void addPage(int page) {
		addParam("page", String.valueOf(page));
	}
}
