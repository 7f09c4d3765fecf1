/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.state;

import com.dorbelia.core.auth.AuthenticatedUser;
import com.dorbelia.core.request.DorbeliaRequest;
import com.dorbelia.core.request.HttpRequest;
import com.dorbelia.core.response.DorbeliaResponse;
import com.dorbelia.core.response.HttpResponse;

import java.io.Serializable;

public interface RequestState extends Serializable {
    AuthenticatedUser getAuthenticatedUser();

    DorbeliaRequest getCurrentRequest();

    DorbeliaResponse getCurrentResponse();

    HttpRequest getHttpRequest();

    HttpResponse getHttpResponse();
}
