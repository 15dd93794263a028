/*
 * Stand-in for com.facebook.FacebookException (Facebook SDK: its login and events need Facebook's
 * service, which can't be reached here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
