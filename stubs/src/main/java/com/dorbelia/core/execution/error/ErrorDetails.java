/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.execution.error;

import com.dorbelia.core.exceptions.DorbeliaRuntimeException;

public class ErrorDetails {
    private final Throwable _throwable;

    public ErrorDetails(Throwable throwable) {
        _throwable = throwable;
    }

    public Throwable getThrowable() {
        return _throwable;
    }

    /**
     * Throws the error again; a checked one is wrapped.
     */
    public void rethrow() {
        if (_throwable instanceof RuntimeException) {
            throw (RuntimeException) _throwable;
        }
        if (_throwable instanceof Error) {
            throw (Error) _throwable;
        }
        throw new DorbeliaRuntimeException(_throwable.getMessage(), _throwable);
    }
}
