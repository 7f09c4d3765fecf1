package com.dorbelia.framework.databroker.logging;

/**
 * Exposes information about the state of a logging object
 */
public interface DorbeliaLoggingVisitable
{
    /**
     * Expose information about the state of the object for exception messages
     * 
     * @param visitor the visitor that requests the information
     */
    public void accept(DorbeliaLoggingVisitor visitor);
}
