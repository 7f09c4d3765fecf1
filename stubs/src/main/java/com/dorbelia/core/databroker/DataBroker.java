/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.databroker;

import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.state.State;

import java.util.Map;

/**
 * A data broker: the host binds datasets to it and asks it to populate them, store their changes
 * and call its operations.
 */
public interface DataBroker {
    interface Context {
        State getCurrentState();

        Map<String, String> getParameters();
    }

    interface PopulateDatasetContext extends Context {
        String getOperationName();
    }

    interface CallOperationContext extends Context {
        String getOperationName();
    }

    interface StoreDatasetChangesContext extends Context {
    }

    interface DatasetBindingContext extends Context {
        String getBindingID();
    }

    String getDataSourceName();

    void onDatasetBound(Dataset dataset, DatasetBindingContext context) throws DataBrokerException;

    void populateDataset(Dataset dataset, PopulateDatasetContext context) throws DataBrokerException;

    void storeDatasetChanges(Dataset dataset, StoreDatasetChangesContext context) throws DataBrokerException;

    void callOperation(CallOperationContext context) throws DataBrokerException;
}
