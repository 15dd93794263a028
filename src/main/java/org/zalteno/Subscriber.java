/*
 * Declares the callbacks a subscriber receives: start, each item, error, completion.
 */
package org.zalteno;

public interface Subscriber<T> {
	public void onSubscribe(Subscription s);
	public void onNext(T t);
	public void onError(Throwable e);
	public void onComplete();
}
