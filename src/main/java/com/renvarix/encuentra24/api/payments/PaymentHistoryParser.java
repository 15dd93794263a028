/*
 * Parses a payment log reply into a PaymentHistoryResponse: one Payment per entry in records, plus
 * the paging State.
 */
package com.renvarix.encuentra24.api.payments;

import com.renvarix.encuentra24.model.Payment;
import com.renvarix.encuentra24.model.State;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryParser extends ResponseParser {
	/**
	 * Default constructor
	 */
	public PaymentHistoryParser() {
	}

	@Override
	public PaymentHistoryResponse parse(String responseBody) {

		PaymentHistoryResponse response = new PaymentHistoryResponse();

		if (responseBody == null)
			return response;

		try {
			JSONObject responseObject = new JSONObject(responseBody);

			// getJSONArray throws when records is absent, so that reply fails before any payment
			// is added.
			JSONArray records = responseObject.getJSONArray("records");
			Payment post = null;
			for (int i = 0; i < records.length(); i++) {
				post = new Payment(records.optJSONObject(i));
				response.addPayment(post);
			}

			// state is required: if it is missing, getJSONObject throws, success is set false, and
			// the payments already added remain in the list.
			JSONObject stateObject = responseObject.getJSONObject("state");
			State state = new State(stateObject);
			response.setState(state);

			response.setSuccess(true);

		} catch (JSONException e) {
			e.printStackTrace();
			response.setSuccess(false);
		}

		return response;
	}
}
