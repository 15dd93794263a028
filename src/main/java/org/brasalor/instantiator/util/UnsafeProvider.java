package org.brasalor.instantiator.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

import org.brasalor.WrappedException;

public class UnsafeProvider {

	// the platform's single Unsafe, read from its private static field
	public static Unsafe getUnsafe() {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (Unsafe) f.get(null);
		} catch (NoSuchFieldException e) {
			throw new WrappedException(e);
		} catch (IllegalAccessException e) {
			throw new WrappedException(e);
		}
	}
}
