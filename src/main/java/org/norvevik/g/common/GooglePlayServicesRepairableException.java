package org.norvevik.g.common;

/**
 * Stands for the Google exception of the same name, which it carries as its cause.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(Throwable cause) {
        super(cause);
    }
}
