/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.datasource.keyval;

import com.dorbelia.core.datasource.DorbeliaDataSource;

import java.util.Properties;

public class KeyValDataSource implements DorbeliaDataSource {
    private final Properties _properties;

    public KeyValDataSource(Properties properties) {
        _properties = properties;
    }

    public String getProperty(String key) {
        return _properties.getProperty(key);
    }
}
