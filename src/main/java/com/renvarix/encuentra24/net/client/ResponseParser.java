package com.renvarix.encuentra24.net.client;

/**
 * Turns a response body into a ServiceResponse. Subclasses override parse or parseResponse.
 */
public abstract class ResponseParser<E> {

    public Object parseResponse(String response) {
        return parse(response);
    }

    public Object parse(String response) {
        return parseResponse(response);
    }
}
