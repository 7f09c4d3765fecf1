/*
 * Signals a SOAP data broker failure as a DataBrokerException, so handlers of that type catch it
 * as well. Each constructor passes its message and cause to the parent unchanged.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.databroker.DataBrokerException;

/**
 * Exception thrown when a problem with the SOAP DataBroker is encountered
 */
public class SoapDataBrokerException extends DataBrokerException {

    private static final long serialVersionUID = 6747953892501580937L;

    public SoapDataBrokerException() {
    }

    public SoapDataBrokerException(String message) {
        super(message);
    }

    public SoapDataBrokerException(Throwable cause) {
        super(cause);
    }

    public SoapDataBrokerException(String message, Throwable cause) {
        super(message, cause);
    }

}
