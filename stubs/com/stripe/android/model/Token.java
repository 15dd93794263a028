/*
 * Stand-in for com.stripe.android.model.Token (see com.stripe.android.Stripe): a charged card's
 * token, which the API server takes as "stripeToken".
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
