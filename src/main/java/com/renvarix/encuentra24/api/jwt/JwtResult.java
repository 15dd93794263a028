/*
 * Service response that also carries the JWT string set by JwtParser from a bare reply.
 */
package com.renvarix.encuentra24.api.jwt;

import com.renvarix.encuentra24.net.client.ServiceResponse;

public class JwtResult extends ServiceResponse {

	private String token;

	public JwtResult() {
		super();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
