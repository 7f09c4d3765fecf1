/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.application;

import com.dorbelia.core.resource.ResourceDirectory;

import java.io.File;

/**
 * An application over its folder, which is also its metadata directory.
 */
public class Application {
    public enum Mode { DEVELOPMENT }

    private final ResourceDirectory _metadataDirectory;

    public Application(File folder) {
        _metadataDirectory = new ResourceDirectory(folder);
    }

    public ResourceDirectory getMetadataDirectory() {
        return _metadataDirectory;
    }

    public Mode getMode() {
        return Mode.DEVELOPMENT;
    }
}
