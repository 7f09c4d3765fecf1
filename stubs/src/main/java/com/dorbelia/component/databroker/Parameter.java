/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.component.databroker;

/**
 * A parameter of a broker operation, as the contract shows it.
 */
public interface Parameter {
    String getName();

    String getType();

    boolean isMandatory();

    String getDefaultValue();
}
