/*
 * Stand-in for com.facebook.AccessToken (Facebook SDK, whose service can't be reached here): the
 * token string that the stand-in login hands out ("facebook-<account id>").
 */
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
