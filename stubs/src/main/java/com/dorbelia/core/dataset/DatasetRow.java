/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

import java.util.List;

/**
 * A row's fields in the order they were first set.
 */
public interface DatasetRow extends Iterable<Field> {
    String getRowID();

    String getField(String name);

    void setField(String name, String value);

    List<String> getFieldNames();

    /**
     * The row's index in its dataset now.
     */
    int getDatasetRowIndex();

    void makeCurrentRow();
}
