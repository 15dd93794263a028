package org.brasalor;

/**
 * Unchecked carrier for the checked reflection exceptions met while instantiating; the original
 * exception is the cause.
 */
public class WrappedException extends RuntimeException {
	public WrappedException(Throwable cause) {
		super(cause);
	}
}
