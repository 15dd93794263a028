/*
 * Reads the JWT reply: a JSON object whose status is "error" gives a failed result with its first
 * error message, and a body that fails to parse this way is taken as the token itself.
 */
package com.renvarix.encuentra24.api.jwt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvarix.encuentra24.net.client.ResponseParser;

public class JwtParser extends ResponseParser {

	@Override
	public Object parse(String data) {
		return parseJwt(data);
	}

	public JwtResult parseJwt(final String data) {
		JwtResult res = new JwtResult();
		try {
			JsonElement jelement = JsonParser.parseString(data);
			final JsonObject jobject = jelement.getAsJsonObject();
			// Any status other than "error" counts as success; a missing status throws and goes to
			// the catch.
			boolean success = !"error".equals(jobject.get("status").getAsString());
			res.setSuccess(success);
			JsonElement errors = jobject.get("errors");
			// A failure with no non-empty errors array returns without a message.
			if (!success && (errors == null || !errors.isJsonArray() || errors.getAsJsonArray().size() == 0)) {
				return res;
			}
			String errorMessage = errors.getAsJsonArray().get(0).getAsString();
			res.setErrorMessage(errorMessage);
		} catch (Exception e) {
			// A response that is not an error object is the token itself
			res.setSuccess(true);
			// Every double quote is removed, so the body "abc" becomes abc.
			res.setToken(data.replaceAll("\"", ""));
		}

		return res;
	}

}
