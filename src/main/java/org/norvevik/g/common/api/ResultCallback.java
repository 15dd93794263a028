/*
 * A single-method callback, used by PendingResult to deliver a wrapped Status.
 */
package org.norvevik.g.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
