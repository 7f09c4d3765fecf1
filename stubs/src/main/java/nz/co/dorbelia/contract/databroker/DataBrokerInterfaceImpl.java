/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.contract.databroker;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorbelia.component.databroker.CallOperationImpl;
import nz.co.dorbelia.component.databroker.PersistenceOperationsImpl;
import nz.co.dorbelia.component.databroker.PopulateOperationImpl;

public class DataBrokerInterfaceImpl {
    private final List<PopulateOperationImpl> _populateOperations = new ArrayList<PopulateOperationImpl>();
    private final List<CallOperationImpl> _callOperations = new ArrayList<CallOperationImpl>();
    private final PersistenceOperationsImpl _persistenceOperations = new PersistenceOperationsImpl();

    public void addPopulateOperation(PopulateOperationImpl operation) {
        _populateOperations.add(operation);
    }

    public void addCallOperation(CallOperationImpl operation) {
        _callOperations.add(operation);
    }

    public List<PopulateOperationImpl> getPopulateOperations() {
        return _populateOperations;
    }

    public List<CallOperationImpl> getCallOperations() {
        return _callOperations;
    }

    public PersistenceOperationsImpl getPersistenceOperations() {
        return _persistenceOperations;
    }
}
