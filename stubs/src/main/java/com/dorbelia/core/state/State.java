/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.state;

import com.dorbelia.core.application.ApplicationInstance;

/**
 * One request's state: its request state, the application instance, the application state (the
 * dataset stack) and the execution state (the timeline stack).
 */
public class State {
    private final RequestState _requestState;
    private final ApplicationInstance _applicationInstance;
    private final ApplicationState _applicationState;
    private final ExecutionState _executionState = new ExecutionState();

    public State(RequestState requestState, ApplicationInstance applicationInstance) {
        _requestState = requestState;
        _applicationInstance = applicationInstance;
        _applicationState = new ApplicationState(this);
    }

    public RequestState getRequestState() {
        return _requestState;
    }

    public ApplicationInstance getCurrentApplicationInstance() {
        return _applicationInstance;
    }

    public ApplicationState getApplicationState() {
        return _applicationState;
    }

    public ExecutionState getExecutionState() {
        return _executionState;
    }
}
