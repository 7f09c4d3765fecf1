/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core;

public final class InterfaceQuery {
    private InterfaceQuery() {
    }

    /**
     * The object itself when it is of the type, else what it answers as an InterfaceQueryable.
     */
    public static <T> T queryInterface(Object object, Class<T> clazz) throws UnsupportedInterfaceException {
        if (clazz.isInstance(object)) {
            return clazz.cast(object);
        }
        if (object instanceof InterfaceQueryable) {
            return ((InterfaceQueryable) object).queryInterface(clazz);
        }
        throw new UnsupportedInterfaceException(object, clazz);
    }
}
