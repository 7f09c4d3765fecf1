/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

import com.dorbelia.core.exceptions.DorbeliaRuntimeException;

public class NoSuchDatasetException extends DorbeliaRuntimeException {
    private static final long serialVersionUID = 0L;

    public NoSuchDatasetException(String message) {
        super(message);
    }
}
