/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.resource;

import com.dorbelia.core.exceptions.DorbeliaIOException;
import com.dorbelia.core.io.InputStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceFile implements InputStreamProvider {
    private final File _file;

    public ResourceFile(File file) {
        _file = file;
    }

    public boolean exists() {
        return _file.isFile();
    }

    public String getName() {
        return _file.getName();
    }

    public File getPath() {
        return _file;
    }

    public ResourceDirectory getParent() {
        return new ResourceDirectory(_file.getAbsoluteFile().getParentFile());
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(_file);
        } catch (IOException e) {
            throw new DorbeliaIOException("Cannot read " + _file, e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(_file);
        } catch (IOException e) {
            throw new DorbeliaIOException("Cannot write " + _file, e);
        }
    }

    /**
     * Makes an empty file, and the folders it needs.
     */
    public void create() {
        try {
            _file.getAbsoluteFile().getParentFile().mkdirs();
            _file.createNewFile();
        } catch (IOException e) {
            throw new DorbeliaIOException("Cannot create " + _file, e);
        }
    }

    public boolean delete() {
        return _file.delete();
    }
}
