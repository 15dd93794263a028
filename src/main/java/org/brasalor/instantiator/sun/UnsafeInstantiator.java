/*
 * Allocates instances with Unsafe.allocateInstance, so no constructor runs and fields hold their
 * default values.
 */
package org.brasalor.instantiator.sun;

import sun.misc.Unsafe;

import org.brasalor.WrappedException;
import org.brasalor.instantiator.Instantiator;
import org.brasalor.instantiator.util.UnsafeProvider;

public class UnsafeInstantiator<T> implements Instantiator<T> {
	private final Unsafe unsafe = UnsafeProvider.getUnsafe();
	private final Class<T> type;

	public UnsafeInstantiator(Class<T> type) {
		this.type = type;
	}

	@Override
	public T newInstance() {
		try {
			// An interface or abstract class makes allocateInstance throw InstantiationException,
			// which is wrapped.
			return type.cast(unsafe.allocateInstance(type));
		} catch (InstantiationException e) {
			throw new WrappedException(e);
		}
	}

}
