/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset.unbound;

import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.unbound.UnboundDataset;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.dataset.DatasetImpl;
import com.dorbelia.framework.dataset.DatasetRowImpl;
import com.dorbelia.framework.dataset.unbound.view.UnboundChildDatasetView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A dataset's data in memory: ordered rows, the current row, child datasets by key, and the
 * field defaults that bound data rules give each new row.
 */
public class UnboundDatasetImpl implements UnboundDataset {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final String _id = "dataset-" + NEXT_ID.incrementAndGet();
    private final String _name;
    private final List<DatasetRowImpl> _rows = new ArrayList<DatasetRowImpl>();
    private int _currentRowIndex = -1;
    private final Map<String, UnboundChildDatasetView> _children = new LinkedHashMap<String, UnboundChildDatasetView>();
    private final Map<String, String> _fieldDefaults = new LinkedHashMap<String, String>();

    public UnboundDatasetImpl(String name) {
        _name = name;
    }

    protected List<DatasetRowImpl> rows() {
        return _rows;
    }

    protected int currentRowIndex() {
        return _currentRowIndex;
    }

    protected void currentRowIndex(int index) {
        _currentRowIndex = index;
    }

    protected Map<String, UnboundChildDatasetView> children() {
        return _children;
    }

    protected Map<String, String> fieldDefaults() {
        return _fieldDefaults;
    }

    public String getID() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Dataset makeDataset(State state) {
        return new DatasetImpl(this, state);
    }

    public String getParentID() {
        return null;
    }

    public void addFieldDefaults(Map<String, String> defaults) {
        fieldDefaults().putAll(defaults);
    }

    public DatasetRow createRow() {
        DatasetRowImpl row = new DatasetRowImpl(this);
        for (Map.Entry<String, String> e : fieldDefaults().entrySet()) {
            row.setField(e.getKey(), e.getValue());
        }
        rows().add(row);
        currentRowIndex(rows().size() - 1);
        return row;
    }

    public List<DatasetRow> getAllRows() {
        return new ArrayList<DatasetRow>(rows());
    }

    public int getRowCount() {
        return rows().size();
    }

    public int getCurrentRowIndex() {
        return currentRowIndex();
    }

    public DatasetRow getCurrentRow() {
        int index = currentRowIndex();
        return index < 0 ? null : rows().get(index);
    }

    public void setCurrentRowIndex(int index) {
        if (index < 0 || index >= rows().size()) {
            throw new IllegalArgumentException("Row index " + index + " is out of range for dataset '" + getName() + "'");
        }
        currentRowIndex(index);
    }

    public void reset() {
        currentRowIndex(rows().isEmpty() ? -1 : 0);
    }

    /**
     * Rows after the deleted one move up; the current row stays on the same row, or on the row
     * now at its index when it was the one deleted.
     */
    public void deleteRow(int index) {
        if (index < 0 || index >= rows().size()) {
            throw new IllegalArgumentException("Row index " + index + " is out of range for dataset '" + getName() + "'");
        }
        rows().remove(index);
        int current = currentRowIndex();
        if (current > index || current >= rows().size()) {
            currentRowIndex(current - 1);
        }
    }

    public void deleteAllRows() {
        rows().clear();
        currentRowIndex(-1);
    }

    public void addChild(String key, UnboundChildDatasetView child) {
        children().put(key, child);
    }

    public UnboundChildDatasetView getChild(String key) {
        return children().get(key);
    }

    public List<String> getAllChildDatasetKeys() {
        return new ArrayList<String>(children().keySet());
    }

    public String getChildDatasetID(String key) {
        return children().get(key).getID();
    }

    public List<String> getAllChildViewDatasetKeys() {
        return getAllChildDatasetKeys();
    }

    public String getChildDatasetViewID(String key) {
        return getChildDatasetID(key);
    }
}
