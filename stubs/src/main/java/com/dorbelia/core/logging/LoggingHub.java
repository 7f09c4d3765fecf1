/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.logging;

public final class LoggingHub {
    private static final DorbeliaLogger GENERAL = new DorbeliaLogger("com.dorbelia.general");

    private LoggingHub() {
    }

    public static DorbeliaLogger getGeneralLogger() {
        return GENERAL;
    }
}
