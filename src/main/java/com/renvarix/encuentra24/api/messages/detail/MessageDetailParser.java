/*
 * Parses one message reply by handing the whole JSON object to the Message constructor and storing
 * the result in a MessageDetailResponse.
 */
package com.renvarix.encuentra24.api.messages.detail;

import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.net.client.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailParser extends ResponseParser {
	/**
	 * Default constructor
	 */
	public MessageDetailParser() { }
	
	@Override
	public MessageDetailResponse parse(String responseBody) {
		MessageDetailResponse response = new MessageDetailResponse();
		// A null body returns a response whose message stays null.
		if (responseBody == null)
			return response;
		
		try {
			JSONObject responseObject = new JSONObject(responseBody);
			Message Message = new Message(responseObject);
			response.setMessage(Message);
		} catch (JSONException e) {
			// Malformed JSON is logged and the response is marked unsuccessful.
			e.printStackTrace();
			response.setSuccess(false);
		}
		
		return response;
	}

}
