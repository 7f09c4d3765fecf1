/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.exceptions;

public class CannotCreateDataSourceException extends DorbeliaException {
    private static final long serialVersionUID = 0L;

    public CannotCreateDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
