/*
 * Immutable pair of trust store path and password, kept as plain strings with no checks.
 */
package com.dorbelia.framework.databroker.soap.definition;

public class SSLTrustStoreDefinition
{
    private final String _trustStorePath;
    private final String _trustStorePassword;

    /**
     * These key names are exposed for callers; the class itself never reads them.
     */
    public static final String TRUST_STORE_PATH     = "trustStorePath";
    public static final String TRUST_STORE_PASSWORD = "trustStorePassword";

    public SSLTrustStoreDefinition( final String trustStorePath, final String trustStorePassword )
    {
        _trustStorePath     = trustStorePath;
        _trustStorePassword = trustStorePassword;
    }

    public String getTrustStorePath()
    {
       return _trustStorePath;
    }

    public String getTrustStorePassword()
    {
       return _trustStorePassword;
    }

}
