/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.diagnostics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The diagnostics of compiling a resource, in the order they were added.
 */
public class ResourceCompilationInfo implements Iterable<ResourceDiagnostic> {
    private final List<ResourceDiagnostic> _diagnostics = new ArrayList<ResourceDiagnostic>();

    public void add(ResourceDiagnostic diagnostic) {
        _diagnostics.add(diagnostic);
    }

    public void addAll(ResourceCompilationInfo other) {
        for (ResourceDiagnostic diagnostic : other) {
            add(diagnostic);
        }
    }

    public boolean hasErrors() {
        for (ResourceDiagnostic diagnostic : _diagnostics) {
            if (diagnostic.isError()) {
                return true;
            }
        }
        return false;
    }

    public Iterator<ResourceDiagnostic> iterator() {
        return _diagnostics.iterator();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ResourceDiagnostic diagnostic : _diagnostics) {
            text.append(diagnostic).append('\n');
        }
        return text.toString();
    }
}
