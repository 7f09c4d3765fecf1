/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.xml.compilation.def;

import java.io.Serializable;

/**
 * A declared attribute (a parameter): its name, type, whether it is mandatory and its default.
 */
public interface XMLElementAttributeDefinition extends Serializable {
    String getName();

    String getType();

    boolean isMandatory();

    String getDefaultValue();

    boolean isDeprecated();
}
