/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.diagnostics;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;

/**
 * A compiled resource together with the diagnostics of compiling it.
 */
public class ResourceCompilationResult<T> {
    private final T _result;
    private final ResourceCompilationInfo _info;

    public ResourceCompilationResult(T result, ResourceCompilationInfo info) {
        _result = result;
        _info = info;
    }

    public T getResult() {
        return _result;
    }

    public ResourceCompilationInfo getResourceCompilationInfo() {
        return _info;
    }

    /**
     * Adds the diagnostics to the given info, then throws when they hold an error.
     */
    public T addTo(ResourceCompilationInfo info) throws ResourceCompilationInfoHasErrors {
        info.addAll(_info);
        if (_info.hasErrors()) {
            throw new ResourceCompilationInfoHasErrors(_info);
        }
        return _result;
    }

    public T addToAndIgnoreErrors(ResourceCompilationInfo info) {
        info.addAll(_info);
        return _result;
    }

    public static class ResourceCompilationInfoHasErrors extends Exception {
        private static final long serialVersionUID = 0L;

        public ResourceCompilationInfoHasErrors(ResourceCompilationInfo info) {
            super(info.toString().trim());
        }
    }
}
