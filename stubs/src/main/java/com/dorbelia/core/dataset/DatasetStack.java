/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.DatasetImpl;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The datasets of one state by name, and every dataset bound to that state by ID.
 */
public class DatasetStack {
    private final State _state;
    private final Map<String, Dataset> _byName = new LinkedHashMap<String, Dataset>();
    private final Map<String, Dataset> _boundByID = new HashMap<String, Dataset>();

    public DatasetStack(State state) {
        _state = state;
    }

    /**
     * A new empty dataset, added to this stack.
     */
    public Dataset createDataset(String name, Dataset parent) {
        Dataset dataset = new DatasetImpl(new UnboundDatasetImpl(name), _state);
        addDataset(dataset);
        return dataset;
    }

    /**
     * A later dataset of the same name replaces the earlier one.
     */
    public void addDataset(Dataset dataset) {
        _byName.put(dataset.getName(), dataset);
        bind(dataset);
    }

    public void bind(Dataset dataset) {
        _boundByID.put(dataset.getUnboundDataset().getID(), dataset);
    }

    public Dataset findDataset(String name) {
        Dataset dataset = _byName.get(name);
        if (dataset == null) {
            throw new NoSuchDatasetException("No dataset named '" + name + "'");
        }
        return dataset;
    }

    public Dataset findDatasetByID(String id) {
        Dataset dataset = _boundByID.get(id);
        if (dataset == null) {
            throw new NoSuchDatasetException("No dataset with ID '" + id + "'");
        }
        return dataset;
    }
}
