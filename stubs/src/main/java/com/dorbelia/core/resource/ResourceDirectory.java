/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.resource;

import java.io.File;

public class ResourceDirectory {
    private final File _directory;

    public ResourceDirectory(File directory) {
        _directory = directory;
    }

    /**
     * The name is a path relative to this directory, with '/' between its parts.
     */
    public ResourceFile getFile(String name) {
        return new ResourceFile(new File(_directory, name));
    }

    public String getName() {
        return _directory.getName();
    }

    public ResourceDirectory getParent() {
        return new ResourceDirectory(_directory.getAbsoluteFile().getParentFile());
    }

    public File getPath() {
        return _directory;
    }

    public boolean exists() {
        return _directory.isDirectory();
    }
}
