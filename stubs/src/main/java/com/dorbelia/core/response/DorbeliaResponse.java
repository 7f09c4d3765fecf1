/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.response;

import com.dorbelia.core.execution.error.ErrorDetails;
import com.dorbelia.core.state.State;

import java.io.Serializable;

public interface DorbeliaResponse extends Serializable {
    void handleError(State errorHandlingState, ErrorDetails errorDetails);

    boolean isSent();

    void setSent();

    void sendError(Error error, String message, State state);
}
