/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.exceptions;

public class DorbeliaIOException extends DorbeliaRuntimeException {
    private static final long serialVersionUID = 0L;

    public DorbeliaIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
