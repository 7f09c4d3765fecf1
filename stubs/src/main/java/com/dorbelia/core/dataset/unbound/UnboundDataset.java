/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset.unbound;

import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.state.State;

import java.util.List;

/**
 * A dataset's data: its rows, current row and child datasets, bound to no state.
 */
public interface UnboundDataset {
    String getID();

    String getName();

    Dataset makeDataset(State state);

    /**
     * Null for a dataset that is no child.
     */
    String getParentID();

    List<String> getAllChildDatasetKeys();

    String getChildDatasetID(String key);

    List<String> getAllChildViewDatasetKeys();

    String getChildDatasetViewID(String key);
}
