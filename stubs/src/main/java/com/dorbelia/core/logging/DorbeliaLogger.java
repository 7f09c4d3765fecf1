/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to java.util.logging; debug is FINE.
 */
public class DorbeliaLogger {
    private final Logger _logger;

    public DorbeliaLogger(String name) {
        _logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        _logger.fine(message);
    }

    public void warn(String message) {
        _logger.warning(message);
    }

    public void error(String message) {
        _logger.severe(message);
    }

    public void error(String message, Throwable cause) {
        _logger.log(Level.SEVERE, message, cause);
    }
}
