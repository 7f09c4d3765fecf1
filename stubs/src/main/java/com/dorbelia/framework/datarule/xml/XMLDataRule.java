/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.datarule.xml;

import java.util.Map;

/**
 * A compiled rules file: the field defaults of every new row.
 */
public class XMLDataRule {
    private final Map<String, String> _defaults;

    public XMLDataRule(Map<String, String> defaults) {
        _defaults = defaults;
    }

    public Map<String, String> getDefaults() {
        return _defaults;
    }
}
