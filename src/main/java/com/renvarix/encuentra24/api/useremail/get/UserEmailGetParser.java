/*
 * Parses a user email reply: on status ok it reads data.emails into UserEmail objects and
 * data.maxcount as the limit, and on any other status it copies the errors. getJSONObject,
 * getJSONArray and getInt throw when a key is missing, so any absent field is caught below and
 * marks the whole result failed.
 */
package com.renvarix.encuentra24.api.useremail.get;

import com.zenmeren.commons.utils.AppLogger;
import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEmailGetParser extends ResponseParser {

	@Override
	public Object parseResponse(String response) {
		return parse(response);
	}

	public ServiceResponse parse(String output) {
		UserEmailsResult result = new UserEmailsResult();

		try {
			if (output != null) {
				JSONObject jsonObject = new JSONObject(output);

				if (jsonObject.optString("status").equals("ok")) {
					JSONObject data = jsonObject.getJSONObject("data");
					JSONArray emails = data.getJSONArray("emails");

					for (int i = 0; i < emails.length(); i++) {
						// Emails added before an exception stay in the result even though it is
						// then marked failed.
						result.addEmail(new UserEmail(emails.getJSONObject(i)));
					}
					// maxcount is read after the loop, so a missing maxcount keeps the parsed
					// emails but still sets success to false.
					result.setMaxCount(data.getInt("maxcount"));
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setErrors(jsonObject.opt("errors"));
				}
			}
		} catch (Exception e) {
			AppLogger.error("Error while parsing User Emails:" + e.getMessage());
			e.printStackTrace();
			result.setSuccess(false);
		}
		return result;
	}
}
