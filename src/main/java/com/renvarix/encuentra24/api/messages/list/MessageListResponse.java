/*
 * Holds the messages and paging State parsed by MessageListParser or MessageStatusParser.
 */
package com.renvarix.encuentra24.api.messages.list;

import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.model.State;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class MessageListResponse extends ServiceResponse {

	/**
	 * Final and created up front, so the list is never null and getMessages returns the same live
	 * list that addMessage appends to.
	 */
	private final List<Message> messages = new ArrayList<>();

	private State state;

	public MessageListResponse() {
		super();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		if (this.messages != null) {
			this.messages.add(message);
		}
	}
}
