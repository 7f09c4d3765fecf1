/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core;

public class UnsupportedInterfaceException extends Exception {
    private static final long serialVersionUID = 0L;

    public UnsupportedInterfaceException(Object object, Class<?> clazz) {
        super(object + " does not support " + clazz.getName());
    }
}
