/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.datatype;

public final class DorbeliaBoolean {
    private DorbeliaBoolean() {
    }

    /**
     * "true" in any case is true; anything else, null included, is false.
     */
    public static Boolean valueOf(String value) {
        return Boolean.valueOf(value);
    }
}
