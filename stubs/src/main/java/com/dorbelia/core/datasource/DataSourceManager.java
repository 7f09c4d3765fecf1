/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.datasource;

import com.dorbelia.core.datasource.binding.DataSourceRegistration;
import com.dorbelia.core.exceptions.CannotCreateDataSourceException;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.framework.datasource.keyval.KeyValDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Registers a KeyVal datasource for each datasources/&lt;name&gt;.properties of the application folder.
 */
public class DataSourceManager {
    private final ResourceDirectory _directory;

    public DataSourceManager(ResourceDirectory directory) {
        _directory = directory;
    }

    /**
     * Null for a name that has no file.
     */
    public DataSourceRegistration getDataSourceRegistration(String name) throws CannotCreateDataSourceException {
        ResourceFile file = _directory.getFile("datasources/" + name + ".properties");
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = file.getInputStream()) {
            properties.load(in);
        } catch (IOException | RuntimeException e) {
            throw new CannotCreateDataSourceException("Cannot read datasource '" + name + "'", e);
        }
        return new DataSourceRegistration(new KeyValDataSource(properties));
    }
}
