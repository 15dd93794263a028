/*
 * Builds a GET request for the user's messages; the optional setters setPage, setPerPage and setId
 * each add one parameter, with numbers sent as decimal text.
 */
package com.renvarix.encuentra24.api.messages.list;

import com.renvarix.encuentra24.net.client.ApiRequest;

public class MessageListRequest extends ApiRequest {

	public MessageListRequest() {
		setServiceName("USER_MESSAGE");
		setMethod("GET");
		setUrl("https://www.listings.example/api.php/v1/user/message");
	}

	public void setPerPage(int perPage) {
		addParam("per_page", String.valueOf(perPage));
	}

	public void setPage(int page) {
		addParam("page", String.valueOf(page));
	}
	public void setId(String id) {
		addParam("id", id);
	}
}
