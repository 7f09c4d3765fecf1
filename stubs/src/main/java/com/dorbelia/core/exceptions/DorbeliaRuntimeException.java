/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.exceptions;

public class DorbeliaRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    public DorbeliaRuntimeException(String message) {
        super(message);
    }

    public DorbeliaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
