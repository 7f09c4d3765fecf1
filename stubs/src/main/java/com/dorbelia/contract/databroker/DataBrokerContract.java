/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.contract.databroker;

import nz.co.dorbelia.contract.databroker.DataBrokerInterfaceImpl;

/**
 * What a broker offers: its populate and call operations and its persistence operations.
 */
public interface DataBrokerContract {
    String getName();

    DataBrokerInterfaceImpl getInterface();
}
