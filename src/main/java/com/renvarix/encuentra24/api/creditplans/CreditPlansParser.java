/*
 * Parses a JSON reply into a CreditPlansResult by wrapping each object in the plans array as a
 * CreditOption, and marks success once all of them are added.
 */
package com.renvarix.encuentra24.api.creditplans;

import com.renvarix.encuentra24.model.CreditOption;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditPlansParser extends ResponseParser {

	@Override
	public Object parseResponse(String response) {
		return parse(response);
	}

	public CreditPlansResult parse(String output) {
		CreditPlansResult result = new CreditPlansResult();

		try {
			// Null input returns an empty result with success untouched.
			if (output != null) {
				JSONObject jsonObject = new JSONObject(output);
				JSONArray plans = jsonObject.optJSONArray("plans");

				for (int i = 0; i < plans.length(); i++) {
					result.addOption(new CreditOption(plans.optJSONObject(i)));
				}
				result.setSuccess(true);
			}
		} catch (JSONException e) {
			// A JSONException marks the result failed but keeps any options added before it.
			e.printStackTrace();
			result.setSuccess(false);
		}
		return result;
	}
}
