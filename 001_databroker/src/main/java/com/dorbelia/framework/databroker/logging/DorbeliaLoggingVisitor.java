package com.dorbelia.framework.databroker.logging;

/**
 * Visitor for DorbeliaLoggingVisitable objects
 */
public interface DorbeliaLoggingVisitor
{
    /**
     * Obtains useful information from the logging stream
     * 
     * @param stream the stream
     */
    public void visitStream(DorbeliaLoggerOutputStream stream);

    /**
     * Obtains useful information from the error listener
     * 
     * @param listener the listener
     */
    public void visitListener(DorbeliaLoggingErrorListener listener);
}
