/*
 * Reduces a JSON reply to a PublicProfileResponse that records only success or failure: status
 * "ok" means success, any other status copies the errors field, and input that does not parse
 * marks failure.
 */
package com.renvarix.encuentra24.api.contact;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileResponse;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONObject;

public class ContactPostParser extends ResponseParser {

	@Override
	public Object parseResponse(String response) {
		return parse(response);
	}

	public PublicProfileResponse parse(String output) {
		PublicProfileResponse result = new PublicProfileResponse();

		try {
			// For null input no field is set and the result comes back untouched.
			if (output != null) {
				JSONObject jsonObject = new JSONObject(output);
				// optString gives an empty string when status is missing, so a reply without
				// status counts as a failure.
				if (jsonObject.optString("status").equals("ok")) {
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setErrors(jsonObject.opt("errors"));
				}
			}
		} catch (Exception e) {
			AppLogger.error("Error while parsing:" + e.getMessage());
			e.printStackTrace();
			result.setSuccess(false);
		}
		return result;
	}
}
