/*
 * Gathers written bytes into lines, logs each kept line at debug level and remembers the last 20
 * so a visitor can read them back through toString. Every line starts with the prefix given at
 * construction. Write and flush are synchronized because both replace or extend the shared buffer.
 */
package com.dorbelia.framework.databroker.logging;

import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * OutputStream that lines/buffers and immediately logs to the Dorbelia Application Logger all XSLT Transformer log
 * messages.
 */
public final class DorbeliaLoggerOutputStream extends OutputStream implements DorbeliaLoggingVisitable
{
    private final DorbeliaLogger logger = LoggingHub.getGeneralLogger();
    private StringBuilder buffer;
    private final String prefix;
    private final List<String> transformerMessages = new BoundedList<String>(20);

    public DorbeliaLoggerOutputStream(final String prefix)
    {
        this.prefix = prefix;
        buffer = new StringBuilder(prefix);
    }

    @Override
    public synchronized void write(final int b) throws IOException
    {
        if (b == '\n') {
            flush();
        }
        else {
            // Each byte is cast straight to a char, so a character encoded as several bytes
            // arrives as several separate chars.
            buffer.append((char) b);
        }
    }

    @Override
    public synchronized void flush() throws IOException
    {
        final String message = buffer.toString().trim();
        // The trimmed text includes the prefix, so a line is skipped only when the prefix and the
        // written characters are all whitespace.
        if (message.length() > 0) {
            logger.debug(String.format("%s: %s", this.getClass().getSimpleName(), message));
            transformerMessages.add(message);
        }
        // The buffer is reset even when nothing was logged, so each line starts again from the
        // prefix.
        buffer = new StringBuilder(prefix);
    }

    public void accept(DorbeliaLoggingVisitor v)
    {
        v.visitStream(this);
    }

    /**
     * Returns the list of messages logged to Dorbelia logger.
     */
    public String toString()
    {
        return transformerMessages.toString();
    }
}
