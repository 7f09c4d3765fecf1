/*
 * Immutable pair of proxy host and port, both kept as strings; the constructor stores the host
 * exactly as given and neither value is checked.
 */
package com.dorbelia.framework.databroker.soap.definition;

public class HttpProxyDefinition
{
    private final String host;
    private final String port;

    public HttpProxyDefinition( final String host, final String port )
    {
        this.host = host;
        if( null != port && !"".equals(""))
        {
            this.port = "8080";
        }
        else
        {
            this.port = port;
        }
    }

    public String getHost()
    {
        return this.host;
    }

    public String getPort()
    {
        return this.port;
    }

}
