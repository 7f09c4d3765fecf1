/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.datasource.binding;

public class DataSourceRegistration {
    private final Object _registeredItem;

    public DataSourceRegistration(Object registeredItem) {
        _registeredItem = registeredItem;
    }

    public Object getRegisteredItem() {
        return _registeredItem;
    }
}
