/*
 * Factory contract returning an Instantiator bound to one requested class.
 */
package org.brasalor.provider;

import org.brasalor.instantiator.Instantiator;

public interface InstantiatorProvider {
	<T> Instantiator<T> newInstantiator(Class<T> type);
}
