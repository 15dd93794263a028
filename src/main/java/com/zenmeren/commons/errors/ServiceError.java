package com.zenmeren.commons.errors;

/**
 * The error handed to CallListener.onError when a call can't be made or its answer can't be read.
 */
public class ServiceError {

    private final String message;

    public ServiceError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
