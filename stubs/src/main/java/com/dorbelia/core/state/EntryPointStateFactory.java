/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.state;

import com.dorbelia.core.application.ApplicationInstance;

public class EntryPointStateFactory {
    private final ApplicationInstance _applicationInstance;

    public EntryPointStateFactory(ApplicationInstance applicationInstance) {
        _applicationInstance = applicationInstance;
    }

    /**
     * A new state with an empty dataset stack.
     */
    public State createApplicationEntryPointState(RequestState requestState) {
        return new State(requestState, _applicationInstance);
    }
}
