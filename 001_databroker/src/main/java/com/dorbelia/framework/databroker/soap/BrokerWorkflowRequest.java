/*
 * Wraps an existing request for a workflow run. The application instance, authentication ID,
 * Dorbelia instance and client ID come from the inner request. Action, parameters and continuation
 * are reported as absent. The start time belongs to the wrapper itself, taken when it is built
 * rather than read from the inner request.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.ApplicationInstanceID;
import com.dorbelia.core.request.DorbeliaRequest;

import java.util.Collections;
import java.util.Set;

/**
 * {@link DorbeliaRequest} implementation for Databroker workflow executions
 */
public class BrokerWorkflowRequest implements DorbeliaRequest {

    private static final long serialVersionUID = 0L;

    private long _startTime;
    private DorbeliaRequest _innerRequest;

    public BrokerWorkflowRequest(DorbeliaRequest innerRequest) {
        _innerRequest = innerRequest;
        // Recorded in epoch milliseconds, so getStartTime measures from the creation of this
        // wrapper.
        _startTime = System.currentTimeMillis();
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public Set<String> getAllParameterNames() {
        // Together with the null parameter value, this makes callers see a request with no
        // parameters at all.
        return Collections.emptySet();
    }

    @Override
    public ApplicationInstanceID getApplicationInstanceID() {
        return _innerRequest.getApplicationInstanceID();
    }

    @Override
    public String getAuthenticationID() {
        return _innerRequest.getAuthenticationID();
    }

    @Override
    public Dorbelia getDorbelia() {
        return _innerRequest.getDorbelia();
    }

    @Override
    public String getClientID() {
        return _innerRequest.getClientID();
    }

    @Override
    public String getContinuationID() {
        return null;
    }

    @Override
    public String getParameterValue(String parameterName) {
        return null;
    }

    @Override
    public long getStartTime() {
        return _startTime;
    }

    @Override
    public boolean isContinuation() {
        return false;
    }

    @Override
    public void setAuthenticationID(String authenticationID) {
        // The authentication ID can be read through the inner request but not changed through this
        // wrapper.
        throw new UnsupportedOperationException("setAuthenticationID not supported by DataBroker Workflow Request");
    }
}
