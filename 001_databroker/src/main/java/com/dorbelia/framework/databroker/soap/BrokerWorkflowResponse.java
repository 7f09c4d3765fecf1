/*
 * Records the outcome of a workflow run instead of writing output. handleError stores the error
 * details and marks the response both sent and failed. Callers read that back through hasError and
 * getErrorDetails.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.execution.error.ErrorDetails;
import com.dorbelia.core.response.DorbeliaResponse;
import com.dorbelia.core.state.State;

/**
 * {@link DorbeliaResponse} implementation for Databroker workflow executions.
 */
public class BrokerWorkflowResponse implements DorbeliaResponse {

    private static final long serialVersionUID = 0L;

    private boolean _sent = false;
    private ErrorDetails _errorDetails;
    private boolean _hasError;

    @Override
    public void handleError(State errorHandlingState, ErrorDetails errorDetails) {
        // Until handleError runs, both flags are false and getErrorDetails returns null.
        _errorDetails = errorDetails;
        setSent();
        _hasError = true;
    }

    @Override
    public boolean isSent() {
        return _sent;
    }

    public boolean hasError() {
        return _hasError;
    }

    public ErrorDetails getErrorDetails() {
        return _errorDetails;
    }

    @Override
    public void setSent() {
        _sent = true;
    }

    @Override
    public void sendError(com.dorbelia.core.response.Error error, String message, State state) {
        // Errors reach this response only through handleError.
        throw new UnsupportedOperationException("sendError not supported in Broker Workflow Response");

    }
}
