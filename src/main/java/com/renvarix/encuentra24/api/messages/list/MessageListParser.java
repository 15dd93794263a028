/*
 * Parses a message list reply into a MessageListResponse. A status of "error" copies the raw
 * errors value and marks failure; otherwise each entry in records becomes a Message, an optional
 * state object becomes a State, and success is set.
 */
package com.renvarix.encuentra24.api.messages.list;

import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.model.State;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListParser extends ResponseParser {
	/**
	 * Default constructor
	 */
	public MessageListParser() {
	}

	@Override
	public MessageListResponse parse(String responseBody) {
		MessageListResponse response = new MessageListResponse();
		if (responseBody == null)
			return response;

		try {
			JSONObject responseObject = new JSONObject(responseBody);
			
			if ("error".equals(responseObject.optString("status"))) {
				response.setSuccess(false);
				response.setErrors(responseObject.opt("errors"));
			} else {
				JSONArray records = responseObject.optJSONArray("records");
				if (records != null) {
					for (int i = 0; i < records.length(); i++) {
						JSONObject recObject = records.getJSONObject(i);
						// Each record is built inside its own try, so an entry that makes Message
						// throw is logged and skipped while the rest are still added.
						try{
							Message msg = new Message(recObject);
							response.addMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// State is optional: without the key, the response's state stays null.
				if (responseObject.has("state")) {
					JSONObject stateObject = responseObject.getJSONObject("state");
					State state = new State(stateObject);
					response.setState(state);
				}
				response.setSuccess(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response.setSuccess(false);
		}

		return response;
	}
}
