/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset.unbound;

import com.dorbelia.framework.dataset.DatasetRowImpl;
import com.dorbelia.framework.dataset.unbound.view.UnboundChildDatasetView;

import java.util.List;
import java.util.Map;

/**
 * The rows, current row and children of another dataset under another name.
 */
public class RenamedUnboundDatasetView extends UnboundDatasetImpl {
    private final UnboundDatasetImpl _original;

    public RenamedUnboundDatasetView(String name, com.dorbelia.core.dataset.unbound.UnboundDataset original) {
        super(name);
        _original = (UnboundDatasetImpl) original;
    }

    @Override
    protected List<DatasetRowImpl> rows() {
        return _original.rows();
    }

    @Override
    protected int currentRowIndex() {
        return _original.currentRowIndex();
    }

    @Override
    protected void currentRowIndex(int index) {
        _original.currentRowIndex(index);
    }

    @Override
    protected Map<String, UnboundChildDatasetView> children() {
        return _original.children();
    }

    @Override
    protected Map<String, String> fieldDefaults() {
        return _original.fieldDefaults();
    }
}
