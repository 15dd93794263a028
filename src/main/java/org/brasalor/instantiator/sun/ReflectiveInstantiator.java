/*
 * Creates instances through a serialization constructor that allocates the class but runs only
 * Object's no-argument constructor, skipping the class's own constructors; it is built once and
 * reused by every newInstance call.
 */
package org.brasalor.instantiator.sun;

import java.lang.reflect.Constructor;

import org.brasalor.WrappedException;
import org.brasalor.instantiator.Instantiator;

public class ReflectiveInstantiator<T> implements Instantiator<T> {
	private final Constructor<T> constructor;

	public ReflectiveInstantiator(Class<T> type)
	{
		Constructor<?> objectConstructor = newObjectConstructor();
		this.constructor = SerializationConstructors.newConstructor(type, objectConstructor);
		this.constructor.setAccessible(true);
	}

	@Override
	public T newInstance() {
		try {
			Object obj = constructor.newInstance((Object[]) null);
			return (T) obj;
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}

	private static Constructor<Object> newObjectConstructor() {
		try {
			// A null parameter array selects the no-argument constructor.
			return Object.class.getConstructor((Class[]) null);
		} catch (NoSuchMethodException e) {
			throw new WrappedException(e);
		}
	}

}
