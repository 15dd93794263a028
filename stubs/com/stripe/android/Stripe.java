/*
 * Stand-in for com.stripe.android.Stripe (card payments need the card processor's service,
 * which can't be had here). Like any payment stand-in it answers unpaid: a card never becomes a
 * token, every request ends in the callback's onError, on the main thread.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onError(new IllegalStateException("The card was not charged: card payments are not available")));
    }
}
