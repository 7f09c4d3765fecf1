/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.request;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.ApplicationInstanceID;

import java.io.Serializable;
import java.util.Set;

public interface DorbeliaRequest extends Serializable {
    String getAction();

    Set<String> getAllParameterNames();

    ApplicationInstanceID getApplicationInstanceID();

    String getAuthenticationID();

    Dorbelia getDorbelia();

    String getClientID();

    String getContinuationID();

    String getParameterValue(String parameterName);

    long getStartTime();

    boolean isContinuation();

    void setAuthenticationID(String authenticationID);
}
