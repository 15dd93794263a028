/*
 * Stand-in for com.stripe.android.model.CardParams (see com.stripe.android.Stripe): the card data
 * entered by the user, which the stand-in never sends anywhere.
 */
package com.stripe.android.model;

public class CardParams {

    public CardParams(String number, int expMonth, int expYear, String cvc) {
    }
}
