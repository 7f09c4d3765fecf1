package com.dorbelia.framework.databroker;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;

/**
 * The record of a broker folder that did not load: it has no broker, only diagnostics.
 */
public class BrokenDataBrokerCreationRecordImpl extends DataBrokerCreationRecordImpl {

    public BrokenDataBrokerCreationRecordImpl(String name, ResourceCompilationInfo compilationInfo) {
        super(name, null, null, compilationInfo);
    }

    /**
     * The diagnostics are the one error with this message.
     */
    public BrokenDataBrokerCreationRecordImpl(String name, String message) {
        this(name, new ResourceCompilationInfo());
        getCompilationInfo().add(
                new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, name, null, message, true));
    }
}
