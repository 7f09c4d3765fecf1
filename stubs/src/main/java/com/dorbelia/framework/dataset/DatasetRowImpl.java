/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset;

import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Field;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A row: its unique ID, ordered fields, commit action and the rows of its child datasets by key.
 */
public class DatasetRowImpl implements CommitAwareDatasetRow {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final String _rowID = "row-" + NEXT_ID.incrementAndGet();
    private final UnboundDatasetImpl _dataset;
    private final Map<String, String> _fields = new LinkedHashMap<String, String>();
    private final Map<String, List<DatasetRowImpl>> _childRows = new HashMap<String, List<DatasetRowImpl>>();
    private CommitAction _commitAction = CommitAction.NONE;

    public DatasetRowImpl(UnboundDatasetImpl dataset) {
        _dataset = dataset;
    }

    public List<DatasetRowImpl> getChildRows(String key) {
        return _childRows.computeIfAbsent(key, k -> new ArrayList<DatasetRowImpl>());
    }

    public String getRowID() {
        return _rowID;
    }

    public String getField(String name) {
        return _fields.get(name);
    }

    public void setField(String name, String value) {
        _fields.put(name, value);
    }

    public List<String> getFieldNames() {
        return new ArrayList<String>(_fields.keySet());
    }

    public int getDatasetRowIndex() {
        return _dataset.getAllRows().indexOf(this);
    }

    public void makeCurrentRow() {
        _dataset.setCurrentRowIndex(getDatasetRowIndex());
    }

    public CommitAction getCommitAction() {
        return _commitAction;
    }

    public void setCommitAction(CommitAction commitAction) {
        _commitAction = commitAction;
    }

    public void clearCommitAction() {
        _commitAction = CommitAction.NONE;
    }

    public Iterator<Field> iterator() {
        List<Field> fields = new ArrayList<Field>();
        for (Map.Entry<String, String> e : _fields.entrySet()) {
            fields.add(new Field(e.getKey(), e.getValue()));
        }
        return fields.iterator();
    }
}
