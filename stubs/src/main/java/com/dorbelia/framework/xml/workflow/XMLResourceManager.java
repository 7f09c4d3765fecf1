/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.xml.workflow;

import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;

import java.io.File;

/**
 * The files of one metadata directory.
 */
public class XMLResourceManager {
    private final ResourceDirectory _directory;

    public XMLResourceManager(ResourceDirectory directory) {
        _directory = directory;
    }

    public boolean exists() {
        return _directory.exists();
    }

    public File getPath() {
        return _directory.getPath();
    }

    public ResourceFile getFile(String name) {
        return _directory.getFile(name);
    }
}
