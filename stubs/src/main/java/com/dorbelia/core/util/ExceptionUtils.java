/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.util;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The messages of the exception and its causes, joined by ": ".
     */
    public static String chainedExceptionsToString(Throwable throwable) {
        StringBuilder text = new StringBuilder(String.valueOf(throwable));
        for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause);
        }
        return text.toString();
    }
}
