package org.norvevik.g.common;

/**
 * Stands for the Google exception of the same name, which it carries as its cause.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(Throwable cause) {
        super(cause);
    }
}
