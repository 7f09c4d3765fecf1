/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.exceptions;

public class DorbeliaException extends Exception {
    private static final long serialVersionUID = 0L;

    public DorbeliaException() {
    }

    public DorbeliaException(String message) {
        super(message);
    }

    public DorbeliaException(Throwable cause) {
        super(cause);
    }

    public DorbeliaException(String message, Throwable cause) {
        super(message, cause);
    }
}
