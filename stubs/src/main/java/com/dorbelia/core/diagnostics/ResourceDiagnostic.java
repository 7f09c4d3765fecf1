/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.diagnostics;

public interface ResourceDiagnostic {
    enum ResourceType { DATABROKER, DATARULE, WORKFLOW }

    ResourceType getResourceType();

    String getResourceName();

    String getPosition();

    String getMessage();

    boolean isError();
}
