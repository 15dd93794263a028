/*
 * Stand-in for com.stripe.android.ApiResultCallback (see Stripe): the answer of a card request.
 */
package com.stripe.android;

public interface ApiResultCallback<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
