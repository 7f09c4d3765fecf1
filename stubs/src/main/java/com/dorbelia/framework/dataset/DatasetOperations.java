/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset;

import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;
import com.dorbelia.framework.dataset.unbound.view.UnboundChildDatasetView;

public final class DatasetOperations {
    private DatasetOperations() {
    }

    /**
     * The child under the key, named "&lt;parent name&gt;/&lt;key&gt;".
     */
    public static Dataset createChildDatasetAndView(State state, Dataset parent, String key) {
        return createChildDatasetAndView(state, parent, parent, key, parent.getName() + "/" + key, null);
    }

    /**
     * Makes a child of the parent under the key whose rows are those of the view parent's current
     * row, and adds it to the state's dataset stack. The stand-in keeps no bindings, so the
     * binding ID is not used.
     */
    public static Dataset createChildDatasetAndView(State state, Dataset parent, Dataset viewParent, String key, String name, String bindingID) {
        UnboundChildDatasetView child = new UnboundChildDatasetView(name, (UnboundDatasetImpl) viewParent.getUnboundDataset(), key);
        ((UnboundDatasetImpl) parent.getUnboundDataset()).addChild(key, child);
        Dataset dataset = new DatasetImpl(child, state);
        state.getApplicationState().getDatasetStack().addDataset(dataset);
        return dataset;
    }
}
