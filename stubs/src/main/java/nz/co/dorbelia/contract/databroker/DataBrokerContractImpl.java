/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.contract.databroker;

import com.dorbelia.contract.databroker.DataBrokerContract;

public class DataBrokerContractImpl implements DataBrokerContract {
    private final String _name;
    private DataBrokerInterfaceImpl _interface;

    public DataBrokerContractImpl(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public DataBrokerInterfaceImpl getInterface() {
        return _interface;
    }

    public void setInterface(DataBrokerInterfaceImpl brokerInterface) {
        _interface = brokerInterface;
    }
}
