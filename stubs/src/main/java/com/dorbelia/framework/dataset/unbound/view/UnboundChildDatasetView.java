/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset.unbound.view;

import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.DatasetRowImpl;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;

import java.util.Collections;
import java.util.List;

/**
 * The child under a key: its rows are the key's rows of the parent's current row, and rows
 * created in it belong to that row. Its current row starts again whenever the parent's current
 * row changes.
 */
public class UnboundChildDatasetView extends UnboundDatasetImpl implements UnboundDatasetView {
    private final UnboundDatasetImpl _parent;
    private final String _key;
    private List<DatasetRowImpl> _shownRows;

    public UnboundChildDatasetView(String name, UnboundDatasetImpl parent, String key) {
        super(name);
        _parent = parent;
        _key = key;
    }

    @Override
    protected List<DatasetRowImpl> rows() {
        DatasetRowImpl parentRow = (DatasetRowImpl) _parent.getCurrentRow();
        List<DatasetRowImpl> rows = parentRow == null ? Collections.<DatasetRowImpl>emptyList() : parentRow.getChildRows(_key);
        if (rows != _shownRows) {
            _shownRows = rows;
            super.currentRowIndex(rows.isEmpty() ? -1 : 0);
        }
        return rows;
    }

    @Override
    protected int currentRowIndex() {
        rows();
        return super.currentRowIndex();
    }

    @Override
    public String getParentID() {
        return _parent.getID();
    }

    /**
     * Shows the rows of the parent's current row again, from the first.
     */
    protected void refreshRowArray(State state) {
        _shownRows = null;
        rows();
    }
}
