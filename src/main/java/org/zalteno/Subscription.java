/*
 * Declares the two control calls a subscriber holds: request with a count, and cancel.
 */
package org.zalteno;

public interface Subscription {
	public void request(long n);
	public void cancel();
}
