/*
 * Wraps one compilation result. The same diagnostics object becomes part of the message text and
 * is also the value that getResourceCompilationInfo returns.
 */
package com.dorbelia.framework.databroker.sql;

import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;

/**
 * Thrown when a broker definition has errors; it carries all the diagnostics gathered.
 */
public class InvalidBrokerDefinitionException extends DataBrokerException {

    private static final long serialVersionUID = 0L;

    private final ResourceCompilationInfo _compilationInfo;

    public InvalidBrokerDefinitionException(ResourceCompilationInfo compilationInfo) {
        // The diagnostics' toString is taken once, at construction. Diagnostics added to the
        // object later show only through the getter, not in the message.
        super("Invalid broker definition:\n" + compilationInfo);
        _compilationInfo = compilationInfo;
    }

    public ResourceCompilationInfo getResourceCompilationInfo() {
        return _compilationInfo;
    }
}
