/*
 * Turns a credit history reply into a CreditHistoryResponse: paid and bought totals from the sum
 * object, the top-level credits value, the last page number from result, and one CreditPayment per
 * entry in result.items.
 */
package com.renvarix.encuentra24.api.credits;

import com.renvarix.encuentra24.model.CreditPayment;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditHistoryParser extends ResponseParser {
	/**
	 * Default constructor
	 */
	public CreditHistoryParser() {
	}

	@Override
	public CreditHistoryResponse parse(String responseBody) {

		CreditHistoryResponse response = new CreditHistoryResponse();

		if (responseBody == null)
			return response;

		try {
			JSONObject responseObject = new JSONObject(responseBody);
			JSONObject sum = responseObject.optJSONObject("sum");
			// Absent numeric keys default to 0 instead of failing.
			response.setPaid(sum.optDouble("paid", 0));
			response.setBought(sum.optDouble("bought", 0));
			response.setCredits(responseObject.optDouble("credits", 0));

			JSONObject rs = responseObject.optJSONObject("result");
			response.setMaxPage(rs.optInt("max_page", 0));
			// items is required here: if it is missing, getJSONArray throws JSONException and the
			// response is marked unsuccessful.
			JSONArray arr = rs.getJSONArray("items");
			CreditPayment payment = null;
			for (int i = 0; i < arr.length(); i++) {
				payment = new CreditPayment(arr.optJSONObject(i));
				response.addItem(payment);
			}
			response.setSuccess(true);
		} catch (JSONException e) {
			e.printStackTrace();
			response.setSuccess(false);
		}

		return response;
	}
}
