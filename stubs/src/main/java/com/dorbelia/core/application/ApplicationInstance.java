/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.application;

import com.dorbelia.core.datasource.DataSourceManager;
import com.dorbelia.core.state.EntryPointStateFactory;

public class ApplicationInstance {
    private final DataSourceManager _dataSourceManager;
    private final EntryPointStateFactory _entryPointStateFactory;

    public ApplicationInstance(Application application) {
        _dataSourceManager = new DataSourceManager(application.getMetadataDirectory());
        _entryPointStateFactory = new EntryPointStateFactory(this);
    }

    public DataSourceManager getDataSourceManager() {
        return _dataSourceManager;
    }

    public EntryPointStateFactory getEntryPointStateFactory() {
        return _entryPointStateFactory;
    }
}
