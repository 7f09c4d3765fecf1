/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.diagnostics;

public class SimpleResourceDiagnostic implements ResourceDiagnostic {
    private final ResourceType _resourceType;
    private final String _resourceName;
    private final String _position;
    private final String _message;
    private final boolean _error;

    public SimpleResourceDiagnostic(ResourceType resourceType, String resourceName, String position, String message, boolean error) {
        _resourceType = resourceType;
        _resourceName = resourceName;
        _position = position;
        _message = message;
        _error = error;
    }

    /**
     * An error whose message ends with the cause's message.
     */
    public static SimpleResourceDiagnostic newError(ResourceType resourceType, String resourceName, String position, String message, Throwable cause) {
        return new SimpleResourceDiagnostic(resourceType, resourceName, position, message + ": " + cause.getMessage(), true);
    }

    public ResourceType getResourceType() {
        return _resourceType;
    }

    public String getResourceName() {
        return _resourceName;
    }

    public String getPosition() {
        return _position;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isError() {
        return _error;
    }

    @Override
    public String toString() {
        return (_error ? "error" : "warning") + " [" + _resourceType + " " + _resourceName + " " + _position + "] " + _message;
    }
}
