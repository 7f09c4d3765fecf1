/*
 * Holds the settings for one SOAP endpoint: URL, SOAP version, SOAP action, the slash flag, two
 * timeouts and two fixed limits. Only the constructor does any work, turning the timeout strings
 * into integers; the other members just return what it stored.
 */
package com.dorbelia.framework.databroker.soap.definition;

import java.net.URL;

public class EndpointDefinition
{
    private final URL endpoint;
    private final String soapVersion;
    private final String soapAction;
    private final Integer connectionTimeout;
    private final Integer socketTimeout;
    private boolean prependSlashToSOAPAction;
    
    /**
     * These two limits are fixed at 2 and 20 for every instance; no constructor argument or setter
     * changes them.
     */
    private final Integer defaultMaxPerRoute = 2;
    private final Integer maxTotal = 20;

    public EndpointDefinition( final URL endpoint, final String soapVersion,
            final String connectionTimeout, final String socketTimeout, boolean prependSlashToSOAPAction, String soapAction )
    {
        this.endpoint = endpoint;
        this.soapVersion = soapVersion;

        // A null timeout falls back to 10000. Any other value must be a decimal integer string, so
        // "" or "abc" makes the constructor throw NumberFormatException.
        if( null != connectionTimeout )
        {
            this.connectionTimeout = Integer.parseInt( connectionTimeout );
        }
        else
        {
            this.connectionTimeout = 10000;
        }
        
        // The connection timeout rule applies here too: "30000" gives 30000 and null gives 10000.
        if( null != socketTimeout )
        {
            this.socketTimeout = Integer.parseInt( socketTimeout );
        }
        else
        {
            this.socketTimeout = 10000;
        }

        this.prependSlashToSOAPAction = prependSlashToSOAPAction;
        this.soapAction = soapAction;
    }

    public URL getEndpoint()
    {
        return this.endpoint;
    }
    
    public Integer getConnectionTimeout()
    {
        return this.connectionTimeout;
    }
    
    public Integer getSocketTimeout()
    {
        return this.socketTimeout;
    }
    
    public Integer getDefaultMaxPerRoute()
    {
        return this.defaultMaxPerRoute;
    }
    
    public Integer getMaxTotal()
    {
        return this.maxTotal;
    }

	public String getSoapVersion() {
		return this.soapVersion;
	}
	
	public boolean getPrependSlashToSOAPAction()
	{
	    return this.prependSlashToSOAPAction;
	}
	
	public String getSOAPAction()
    {
        return this.soapAction;
    }
}
