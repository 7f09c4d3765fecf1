/*
 * Groups the five parts of a SOAP client datasource configuration in one immutable holder:
 * WS-Security, HTTP proxy, endpoint, basic authentication and trust store. The constructor stores
 * each reference as given with no checks. A part passed as null is therefore returned as null by
 * its getter, and callers must test for that.
 */
package com.dorbelia.framework.databroker.soap.definition;

public class SoapClientDatasourceConfigurationDefinition
{
    private final WSSecurityDefinition _wsSecurityDefinition;
    private final HttpProxyDefinition _httpProxyDefinition;
    private final EndpointDefinition _endpointDefinition;
    private final BasicAuthDefinition _basicAuthCredsDef;
    private final SSLTrustStoreDefinition _trustStoreDefinition;

    /**
     * The argument order differs from the field order: the endpoint comes third, basic
     * authentication fourth and the trust store last.
     */
    public SoapClientDatasourceConfigurationDefinition( WSSecurityDefinition wsSecurityDefinition,
            HttpProxyDefinition httpProxyDefinition, EndpointDefinition endpointDefinition,
            BasicAuthDefinition basicAuthCredsDef, SSLTrustStoreDefinition trustStoreDefinition )
    {
        this._wsSecurityDefinition = wsSecurityDefinition;
        this._httpProxyDefinition = httpProxyDefinition;
        this._endpointDefinition = endpointDefinition;
        this._basicAuthCredsDef = basicAuthCredsDef;
        this._trustStoreDefinition = trustStoreDefinition;
    }

    public WSSecurityDefinition getWsSecurityDefinition()
    {
        return this._wsSecurityDefinition;
    }

    public HttpProxyDefinition getHttpProxyDefinition()
    {
        return this._httpProxyDefinition;
    }
    
    public BasicAuthDefinition getBasicAuthCredsDef()
    {
        return this._basicAuthCredsDef;
    }

    public SSLTrustStoreDefinition getTrustStoreDefinition()
    {
        return _trustStoreDefinition;
    }

    public EndpointDefinition getEndpointDefinition()
    {
        return this._endpointDefinition;
    }
}
