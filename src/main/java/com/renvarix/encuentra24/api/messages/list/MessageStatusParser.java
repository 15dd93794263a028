/*
 * Parses a reply about one message into a MessageListResponse holding at most that message. An
 * "error" status records the raw errors value and fails; otherwise the whole object is built into
 * a Message.
 */
package com.renvarix.encuentra24.api.messages.list;

import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageStatusParser extends ResponseParser {
	/**
	 * Default constructor
	 */
	public MessageStatusParser() {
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
				// A failure while building the Message is only logged, so the response can be
				// successful with an empty list.
				try{
					Message msg = new Message(responseObject);
					response.addMessage(msg);
				}catch (Exception ex) {
					ex.printStackTrace();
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
