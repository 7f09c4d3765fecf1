/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.databroker;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.resource.ResourceDirectory;

/**
 * Loads the broker folders of one broker type; initialize comes first.
 */
public interface DataBrokerFactory {
    void initialize(Dorbelia dorbelia, Application application);

    DataBrokerCreationRecord createDataBroker(ResourceDirectory resourceDir, ClassLoader commandClassLoader);
}
