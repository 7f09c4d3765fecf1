/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

import com.dorbelia.core.dataset.unbound.UnboundDataset;

import java.util.List;

/**
 * An unbound dataset bound to a state. Bindings of the same data share its rows and current row.
 */
public interface Dataset {
    String getName();

    UnboundDataset getUnboundDataset();

    Dataset getParentDataset();

    /**
     * Appends a row, with commit action NONE, and makes it current.
     */
    DatasetRow createRow();

    List<DatasetRow> getAllRows();

    int getRowCount();

    DatasetRow getCurrentRow();

    int getCurrentRowIndex();

    void setCurrentRowIndex(int index);

    void setCurrentRowField(String name, String value);

    /**
     * Makes the first row current, or none when there are no rows.
     */
    void reset();

    void deleteRow(int index);

    void deleteAllRows();

    List<String> getAllChildDatasetKeys();

    List<String> getAllChildViewDatasetKeys();

    /**
     * The child under the key, showing the rows of this dataset's current row.
     */
    Dataset getChildDatasetView(String key);
}
