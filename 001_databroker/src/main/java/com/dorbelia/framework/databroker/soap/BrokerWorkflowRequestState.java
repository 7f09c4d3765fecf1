/*
 * Holds the request, response and authenticated user for a workflow run and hands them back
 * unchanged. All three are set once in the constructor and have no setters. There is no HTTP
 * request or response behind this state, so asking for either throws RequestIsNotHttpException.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.auth.AuthenticatedUser;
import com.dorbelia.core.exceptions.RequestIsNotHttpException;
import com.dorbelia.core.request.DorbeliaRequest;
import com.dorbelia.core.request.HttpRequest;
import com.dorbelia.core.response.DorbeliaResponse;
import com.dorbelia.core.response.HttpResponse;
import com.dorbelia.core.state.RequestState;

/**
 * {@link RequestState} implementation for Databroker workflow executions.
 */
public class BrokerWorkflowRequestState implements RequestState {

    private static final long serialVersionUID = 0L;

    private AuthenticatedUser _user;
    private DorbeliaRequest _request;
    private DorbeliaResponse _response;

    public BrokerWorkflowRequestState(DorbeliaRequest request, DorbeliaResponse response,
            AuthenticatedUser authenticatedUser) {
        // The user is stored as given, so a null user comes back as null from
        // getAuthenticatedUser.
        _user = authenticatedUser;
        _request = request;
        _response = response;
    }

    @Override
    public AuthenticatedUser getAuthenticatedUser() {
        return _user;
    }

    @Override
    public DorbeliaRequest getCurrentRequest() {
        return _request;
    }

    @Override
    public DorbeliaResponse getCurrentResponse() {
        return _response;
    }

    @Override
    public HttpRequest getHttpRequest() {
        // Both HTTP accessors throw on every call, so code reaching them with this state gets an
        // exception instead of a null.
        throw new RequestIsNotHttpException();
    }

    @Override
    public HttpResponse getHttpResponse() {
        throw new RequestIsNotHttpException();
    }

}
