package com.tellalio.android.argus.api;

/**
 * Thrown when an API request can't be sent or its answer can't be read.
 */
public class APIException extends Exception {

    /**
     * For failures that have no underlying exception.
     */
    public APIException(String message) {
        super(message);
    }

    public APIException(Throwable cause) {
        super(cause);
    }

    public APIException(String message, Throwable cause) {
        super(message, cause);
    }
}
