/*
 * Holds the outcome of loading one broker folder as four values fixed at construction and handed
 * back unchanged by the getters. The broken-record subclass passes null for the broker and the
 * directory, so callers check getDataBroker for null before they use getResourceDirectory.
 */
package com.dorbelia.framework.databroker;

import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.resource.ResourceDirectory;

/**
 * The result of loading one broker folder: the broker and the diagnostics gathered while loading
 * it.
 */
public class DataBrokerCreationRecordImpl implements DataBrokerCreationRecord {

    private final String _name;
    private final DataBroker _broker;
    private final ResourceDirectory _resourceDirectory;
    private final ResourceCompilationInfo _compilationInfo;

    /**
     * No argument is checked here. The broken-record subclass relies on a null broker and a null
     * directory being accepted as they are.
     */
    public DataBrokerCreationRecordImpl(String name, DataBroker broker, ResourceDirectory resourceDirectory,
            ResourceCompilationInfo compilationInfo) {
        _name = name;
        _broker = broker;
        _resourceDirectory = resourceDirectory;
        _compilationInfo = compilationInfo;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public DataBroker getDataBroker() {
        return _broker;
    }

    @Override
    public ResourceDirectory getResourceDirectory() {
        return _resourceDirectory;
    }

    @Override
    public ResourceCompilationInfo getCompilationInfo() {
        return _compilationInfo;
    }
}
