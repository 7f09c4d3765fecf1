/*
 * Names the configuration keys of a SOAP client datasource as string constants. It declares no
 * methods, and constants in an interface are implicitly public, static and final. The keys fall
 * into groups for the endpoint, HTTP basic authentication, the proxy, the trust store, the
 * WS-Security username token and the SOAP action.
 */
package com.dorbelia.framework.databroker.soap.definition;

public interface SoapClientDatasource
{
	/**
	 * Key strings are lower-case and separated by hyphens; many begin with their group's name,
	 * such as endpoint-, proxy- and truststore-.
	 */
	public static final String KEY_ENDPOINTURL									= "endpoint-url";
	public static final String KEY_ENDPOINTCONNECTIONTIMEOUT					= "endpoint-connection-timeout";
	public static final String KEY_ENDPOINTSOCKETTIMEOUT                        = "endpoint-socket-timeout";
	public static final String KEY_SOAPVERSION									= "soap-version";
	
	public static final String KEY_BASICAUTH									= "basic-authentication";
	public static final String KEY_USERNAME										= "username";
	public static final String KEY_PASSWORD										= "password";
	
	public static final String KEY_PROXYHOST									= "proxy-host";
    public static final String KEY_PROXYPORT									= "proxy-port";
	
    public static final String KEY_TRUSTSTORELOCATION                           = "truststore-location";
    public static final String KEY_TRUSTSTOREPASSWORD                           = "truststore-password";
    
    /**
     * All WS-Security keys share the "wss" prefix, and the username token keys extend it to
     * "wss-username-token-".
     */
    public static final String KEY_WSS                                          = "wss";
	public static final String KEY_WSSUSERNAMETOKENUSERNAME                    	= "wss-username-token-username";
	public static final String KEY_WSSUSERNAMETOKENPASSWORD                    	= "wss-username-token-password";
	public static final String KEY_WSSUSERNAMETOKENPASSWORDDIGEST              	= "wss-username-token-password-digest";
	public static final String KEY_WSSUSERNAMETOKENNONCEREQUIRED              	= "wss-username-token-nonce-required";
	public static final String KEY_WSSUSERNAMETOKENCREATEDTIMESTAMP			= "wss-username-token-created-timestamp";
	public static final String KEY_WSSMUSTUNDERSTAND                            = "wss-must-understand";
	
	public static final String KEY_PREPENDSLASHTOSOAPACTION                     = "prepend-slash-to-soap-action";
	public static final String KEY_SOAP_ACTION                                  = "soap-action";
}
