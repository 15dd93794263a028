/*
 * Reaches sun.reflect.ReflectionFactory only through reflection, loading it by name, fetching its
 * singleton and invoking newConstructorForSerialization on it. Each newConstructor call repeats
 * all three lookups, and every reflective failure is rethrown as WrappedException.
 */
package org.brasalor.instantiator.sun;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.brasalor.WrappedException;

class SerializationConstructors {

	// builds a constructor for forClass that runs the given constructor, via sun.reflect.ReflectionFactory
	public static <T> Constructor<T> newConstructor(Class<T> forClass, Constructor<?> constructor) {
		Class<?> clsReflectionFactory = reflectionFactoryClass();
		Object objReflectionFactory = getReflectionFactory(clsReflectionFactory);
		Method mNewConstructorForSerialization = findSerializationMethod(clsReflectionFactory);
		try {
			// InvocationTargetException here carries a failure raised inside the factory method
			// itself; the cast to Constructor<T> is unchecked.
			return (Constructor<T>) mNewConstructorForSerialization.invoke(objReflectionFactory, forClass, constructor);
		} catch (IllegalArgumentException e) {
			throw new WrappedException(e);
		} catch (IllegalAccessException e) {
			throw new WrappedException(e);
		} catch (InvocationTargetException e) {
			throw new WrappedException(e);
		}
	}


	private static Class<?> reflectionFactoryClass() {
		try {
			// If this class is absent at run time, the ClassNotFoundException is wrapped.
			return Class.forName("sun.reflect.ReflectionFactory");
		} catch (ClassNotFoundException e) {
			throw new WrappedException(e);
		}
	}
	
	private static Object getReflectionFactory(Class<?> clsReflectionFactory)
	{
		try {
			Method m = clsReflectionFactory.getDeclaredMethod("getReflectionFactory");
			// The null array fills the receiver slot, which a static method ignores, and leaves
			// the argument list empty.
			Object obj = m.invoke((Object[]) null);
			return obj;
		} catch (NoSuchMethodException e) {
			throw new WrappedException(e);
		} catch (IllegalAccessException e) {
			throw new WrappedException(e);
		} catch (IllegalArgumentException e) {
			throw new WrappedException(e);
		} catch (InvocationTargetException e) {
			throw new WrappedException(e);
		}
	}

	private static Method findSerializationMethod(Class<?> clsReflectionFactory)
	{
		try {
			// Matched by its parameter types in the order newConstructor passes them: the class
			// first, then the constructor.
			return clsReflectionFactory.getDeclaredMethod("newConstructorForSerialization", new Class<?>[] { Class.class, Constructor.class });
		} catch (NoSuchMethodException e) {
			throw new WrappedException(e);
		}
	}
}
