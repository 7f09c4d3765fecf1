/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.state;

import com.dorbelia.core.dataset.DatasetStack;

public class ApplicationState {
    private final DatasetStack _datasetStack;

    public ApplicationState(State state) {
        _datasetStack = new DatasetStack(state);
    }

    public DatasetStack getDatasetStack() {
        return _datasetStack;
    }
}
