/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.exceptions;

public class RequestIsNotHttpException extends DorbeliaRuntimeException {
    private static final long serialVersionUID = 0L;

    public RequestIsNotHttpException() {
        super("The request is not an HTTP request");
    }
}
