/*
 * Carries the one Message parsed from a detail reply; setMessage stores it and getMessageDetail
 * returns it, null until set.
 */
package com.renvarix.encuentra24.api.messages.detail;

import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.model.Message;

public class MessageDetailResponse extends ServiceResponse {
	private Message message;
	
	public MessageDetailResponse() {
		super();
	}
	
	public Message getMessageDetail() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
}
