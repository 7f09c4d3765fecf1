/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.diagnostics;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;

/**
 * Reports diagnostics of one resource as those of another.
 */
public abstract class ResourceDiagnosticMask {
    public abstract String getResourceName(String currentResourceName);

    public abstract ResourceDiagnostic.ResourceType getResourceType(ResourceDiagnostic.ResourceType currentResourceType);

    public abstract String getPosition(String currentPosition);

    public void copyWithMask(ResourceCompilationInfo from, ResourceCompilationInfo to) {
        for (ResourceDiagnostic diagnostic : from) {
            to.add(new SimpleResourceDiagnostic(
                    getResourceType(diagnostic.getResourceType()),
                    getResourceName(diagnostic.getResourceName()),
                    getPosition(diagnostic.getPosition()),
                    diagnostic.getMessage(),
                    diagnostic.isError()));
        }
    }
}
