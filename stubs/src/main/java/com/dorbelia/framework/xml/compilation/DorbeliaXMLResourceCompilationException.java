/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.xml.compilation;

import com.dorbelia.core.exceptions.DorbeliaException;

public class DorbeliaXMLResourceCompilationException extends DorbeliaException {
    private static final long serialVersionUID = 0L;

    public DorbeliaXMLResourceCompilationException(String message, Throwable cause) {
        super(message, cause);
    }
}
