/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.databroker;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.resource.ResourceDirectory;

/**
 * What loading one broker folder gave: the broker, or none when it is broken, and the diagnostics.
 */
public interface DataBrokerCreationRecord {
    String getName();

    DataBroker getDataBroker();

    ResourceDirectory getResourceDirectory();

    ResourceCompilationInfo getCompilationInfo();
}
