/*
 * Declares a source that accepts Subscribers of T or of any supertype.
 */
package org.zalteno;

public interface Publisher<T> {
	public void subscribe(Subscriber<? super T> s);
}
