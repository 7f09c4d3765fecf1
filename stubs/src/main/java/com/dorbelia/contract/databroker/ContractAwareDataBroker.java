/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.contract.databroker;

import com.dorbelia.core.databroker.DataBroker;

public interface ContractAwareDataBroker extends DataBroker {
    DataBrokerContract getCapabilityAsContract();
}
