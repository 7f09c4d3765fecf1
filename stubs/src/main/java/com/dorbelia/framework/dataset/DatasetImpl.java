/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset;

import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.unbound.UnboundDataset;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;

import java.util.List;

/**
 * Unbound data bound to a state; the state's dataset stack can then find it by ID.
 */
public class DatasetImpl implements Dataset {
    private final UnboundDatasetImpl _data;
    private final State _state;

    public DatasetImpl(UnboundDataset data, State state) {
        _data = (UnboundDatasetImpl) data;
        _state = state;
        state.getApplicationState().getDatasetStack().bind(this);
    }

    public String getName() {
        return _data.getName();
    }

    public UnboundDataset getUnboundDataset() {
        return _data;
    }

    public Dataset getParentDataset() {
        String parentID = _data.getParentID();
        return parentID == null ? null : _state.getApplicationState().getDatasetStack().findDatasetByID(parentID);
    }

    public DatasetRow createRow() {
        return _data.createRow();
    }

    public List<DatasetRow> getAllRows() {
        return _data.getAllRows();
    }

    public int getRowCount() {
        return _data.getRowCount();
    }

    public DatasetRow getCurrentRow() {
        return _data.getCurrentRow();
    }

    public int getCurrentRowIndex() {
        return _data.getCurrentRowIndex();
    }

    public void setCurrentRowIndex(int index) {
        _data.setCurrentRowIndex(index);
    }

    public void setCurrentRowField(String name, String value) {
        DatasetRow row = getCurrentRow();
        if (row == null) {
            throw new IllegalStateException("Dataset '" + getName() + "' has no current row");
        }
        row.setField(name, value);
    }

    public void reset() {
        _data.reset();
    }

    public void deleteRow(int index) {
        _data.deleteRow(index);
    }

    public void deleteAllRows() {
        _data.deleteAllRows();
    }

    public List<String> getAllChildDatasetKeys() {
        return _data.getAllChildDatasetKeys();
    }

    public List<String> getAllChildViewDatasetKeys() {
        return _data.getAllChildViewDatasetKeys();
    }

    public Dataset getChildDatasetView(String key) {
        return new DatasetImpl(_data.getChild(key), _state);
    }
}
