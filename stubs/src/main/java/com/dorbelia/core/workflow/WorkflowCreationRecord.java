/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.workflow;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.exceptions.CannotCreateWorkflowException;

public class WorkflowCreationRecord {
    private final Workflow _workflow;
    private final ResourceCompilationInfo _compilationInfo;

    public WorkflowCreationRecord(Workflow workflow, ResourceCompilationInfo compilationInfo) {
        _workflow = workflow;
        _compilationInfo = compilationInfo;
    }

    public ResourceCompilationInfo getCompilationInfo() {
        return _compilationInfo;
    }

    public Workflow getWorkflow() throws CannotCreateWorkflowException {
        if (_workflow == null) {
            throw new CannotCreateWorkflowException("The workflow did not compile");
        }
        return _workflow;
    }
}
