package org.brasalor.instantiator;

/**
 * Creates instances of one type.
 */
public interface Instantiator<T> {
	T newInstance();
}
