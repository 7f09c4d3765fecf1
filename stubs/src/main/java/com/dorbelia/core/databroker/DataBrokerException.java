/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.databroker;

import com.dorbelia.core.exceptions.DorbeliaException;

public class DataBrokerException extends DorbeliaException {
    private static final long serialVersionUID = 0L;

    public DataBrokerException() {
    }

    public DataBrokerException(String message) {
        super(message);
    }

    public DataBrokerException(Throwable cause) {
        super(cause);
    }

    public DataBrokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
