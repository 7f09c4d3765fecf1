/*
 * Sends SOAP envelopes by HTTP POST to one configured endpoint and parses the replies into DOM
 * documents. The constructor fixes the SOAP version and builds one pooled Apache HttpClient with
 * timeouts, an optional proxy and either an SSL or a plain-HTTP scheme. It also records the
 * optional WS-Security and Basic-auth settings, and every later call reuses all of this.
 * makeSoap(Document) adds the security headers, serialises the message with soapMessageToString,
 * posts it through executeHttp, reads the body with processHttpResponse and parses it with
 * createResponseDocument. The second makeSoap skips the header and statistics steps and posts a
 * string the caller supplies.
 */
package com.dorbelia.framework.databroker.soap.client;

import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;
import com.dorbelia.core.statistics.StatisticsHub;
import com.dorbelia.core.statistics.StatisticsManager;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggingErrorListener;
import com.dorbelia.framework.databroker.soap.definition.BasicAuthDefinition;
import com.dorbelia.framework.databroker.soap.definition.EndpointDefinition;
import com.dorbelia.framework.databroker.soap.definition.HttpProxyDefinition;
import com.dorbelia.framework.databroker.soap.definition.SSLTrustStoreDefinition;
import com.dorbelia.framework.databroker.soap.definition.SoapClientDatasourceConfigurationDefinition;
import com.dorbelia.framework.databroker.soap.definition.WSSecurityDefinition;
import com.dorbelia.framework.databroker.soap.definition.wss.WSSUsernameToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SoapClient makes SOAP requests to a configured endpoint.
 */
public class SoapClient
{
    /**
     * Assigned last in the constructor, so nothing earlier in the constructor may log through it.
     */
    private final DorbeliaLogger _log;
    private final MessageFactory _messageFactory;
    private final DocumentBuilder _docBuilder;
    private final EndpointDefinition _endpointDefinition;
    private final URL _endPoint;
    private final Application _application;
    
    private final WSSecurityDefinition _wsSecurityDefinition;
    
    private final HttpProxyDefinition _httpProxyDefinition;
    
    private final SSLTrustStoreDefinition _sslTrustStoreDefinition;
  
    private final HttpClient httpClient;
    private final HttpHost httpTarget;
    /**
     * Optional Basic-auth credentials; when null, no Authorization header is added.
     */
    private BasicAuthDefinition authCreds;
    
	/**
	 * Shared by all instances; a fresh Transformer is taken from it on each call, because
	 * Transformer objects are not meant for concurrent use.
	 */
	private static final TransformerFactory rawTransformerFactory = TransformerFactory.newInstance();

    
    /**
     * Create the SoapClient for the provided web end point and prepare it for use.
     *
     * @throws TransformerFactoryConfigurationError 
     * @throws TransformerConfigurationException 
     */
    public SoapClient(SoapClientDatasourceConfigurationDefinition configuration, Application application) 
    		throws UnsupportedOperationException, SOAPException, ParserConfigurationException, 
    			TransformerConfigurationException, TransformerFactoryConfigurationError
    {    	
    	_endpointDefinition = configuration.getEndpointDefinition();
		ClassLoader prior = Thread.currentThread().getContextClassLoader();

		URL endPoint = _endpointDefinition.getEndpoint();
    	try
    	{
    		// MessageFactory and DocumentBuilderFactory are looked up with this class's loader as
    		// context loader so their implementations come from its classpath; the finally block
    		// restores the caller's loader.
    		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
	        // Only the exact string SOAP_1_2 selects SOAP 1.2; null or any other value gives the
	        // default protocol, SOAP 1.1.
	        if ("SOAP_1_2".equals(_endpointDefinition.getSoapVersion()))
	        {
	    		_messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
	        }
	        else
	        {
	    		_messageFactory = MessageFactory.newInstance(SOAPConstants.DEFAULT_SOAP_PROTOCOL);
	        }

	        // Not namespace-aware by default; its empty documents are only placeholders that
	        // createResponseDocument replaces.
	        _docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	        TransformerFactory transformerFactory = new TransformerFactoryImpl();
	        DorbeliaLoggingErrorListener inputErrorListener = new DorbeliaLoggingErrorListener(
	        		"Error configuring operation for " + endPoint.toExternalForm());
	        transformerFactory.setErrorListener(inputErrorListener);

	        _application = application;
	
	        _wsSecurityDefinition = configuration.getWsSecurityDefinition();
	        _httpProxyDefinition = configuration.getHttpProxyDefinition();
	        _sslTrustStoreDefinition = configuration.getTrustStoreDefinition();
	        
	        HttpParams param = new BasicHttpParams();
	        HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
	        // Expect: 100-continue makes the client send the headers first and wait for the
	        // server's go-ahead before sending the body.
	        HttpProtocolParams.setUseExpectContinue(param, true);
			// One thread-safe pool per client: getDefaultMaxPerRoute caps connections to a single
			// host and getMaxTotal caps them overall.
			ThreadSafeClientConnManager conman = new ThreadSafeClientConnManager(); 
			conman.setDefaultMaxPerRoute(_endpointDefinition.getDefaultMaxPerRoute());
			conman.setMaxTotal(_endpointDefinition.getMaxTotal());
			httpClient = new DefaultHttpClient(conman, param);	
			// Timeouts are set by parameter name on the client's params and are read in
			// milliseconds.
			httpClient.getParams().setParameter("http.connection.timeout", _endpointDefinition.getConnectionTimeout());
			httpClient.getParams().setParameter("http.socket.timeout", _endpointDefinition.getSocketTimeout());
	
			//add proxy to http client
			if(_httpProxyDefinition != null){
				// The proxy port is held as a string and parsed here, so a non-numeric value makes
				// construction fail with NumberFormatException.
				HttpHost proxy = new HttpHost(_httpProxyDefinition.getHost(), Integer.parseInt(_httpProxyDefinition.getPort()));
				this.httpClient.getParams().setParameter("http.route.default-proxy", proxy);
			}

	        // URL.getPort() returns -1 when the endpoint names no port, and the client then uses
	        // the registered scheme's default port.
	        httpTarget = new HttpHost(endPoint.getHost(), endPoint.getPort(),
	                endPoint.getProtocol());
    	}
    	finally
    	{
    		Thread.currentThread().setContextClassLoader(prior);
    	}
    	// The SSL setup runs after the loader has been restored, because SSLConfig.init switches
    	// and restores the loader itself.
    	if (null != this._sslTrustStoreDefinition)
    	{
    		try
    		{
	    		// obtain a context, then register with TM
	            SSLContext context = new SSLConfig(this._sslTrustStoreDefinition,
	            		application.getMetadataDirectory()).init();
 	  	       	SSLSocketFactory sslSocketFactory = new SSLSocketFactory(context);
	            // Registering under the name https replaces any existing https scheme in the
	            // manager's registry, so HTTPS connections use the configured key and trust
	            // stores; 443 applies when the URL names no port.
	            Scheme https = new Scheme("https", 443, sslSocketFactory);
		        httpClient.getConnectionManager().getSchemeRegistry().register(https);
    		}
    		catch (DataBrokerException e)
    		{
    			// Wrapped because SOAPException is among the constructor's declared exceptions and
    			// DataBrokerException is not.
    			throw new SOAPException(e);
    		}
    	}
    	else
    	{
	        //Otherwise register plain http with the default socket factory
		    Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		    // Register replaces any http scheme already present; only one of the two schemes is
		    // set by this constructor.
		    this.httpClient.getConnectionManager().getSchemeRegistry().register(http);
    	}

        _endPoint = endPoint;
        
        authCreds = configuration.getBasicAuthCredsDef();

        _log = LoggingHub.getGeneralLogger();
        if(_httpProxyDefinition !=null) _log.debug("proxy definition - Host:" + _httpProxyDefinition.getHost() + " Port:" + _httpProxyDefinition.getPort());
        _log.debug("SoapClient built with endpoint " + endPoint.toString());
    }
 
    /**
     * Perform a makeSoap to the SoapClient's end point.
     * If WS-Security is set, the document is also secured.
     *
     * @param soapEnvelope the SOAP Envelope to send with a body for the provided method.
     * @return The results of the SOAP call parsed to an XML doc.
     * @throws TransformerException
     */
    public Document makeSoap(Document soapEnvelope) throws SOAPException,
    		TransformerException
    {
		StatisticsManager stats = StatisticsHub.getStatisticsManager();
        SOAPMessage message = _messageFactory.createMessage();
    	// The security header is inserted into the caller's own envelope Document, which is
    	// therefore changed in place; this has to happen before the envelope becomes the message
    	// content.
    	if (null != _wsSecurityDefinition)
    	{
	        WSSecHeader secHeader = new WSSecHeader();
	        secHeader.setMustUnderstand(_wsSecurityDefinition.isMustUnderstand());
	        secHeader.insertSecurityHeader(soapEnvelope);
	        if (null != _wsSecurityDefinition.getWssUsernameToken())
	        {
	        	WSSecUsernameToken builder = new WSSecUsernameToken();
	        	WSSUsernameToken wssUsernameToken = _wsSecurityDefinition.getWssUsernameToken();
	        	if (wssUsernameToken.isNonceIncluded())
	        		builder.addNonce();
	        	if (wssUsernameToken.isTimestamped())
	        		builder.addCreated();
	
	        	// Only the exact values PasswordText and PasswordDigest set a password type and
	        	// user info; for any other value the token is built with the builder's defaults
	        	// and without setUserInfo being called.
	        	if (wssUsernameToken.getPasswordType().equals("PasswordText"))
	            {
	                // build will replace an existing provided password, but the string will be kept in memory
	        		builder.setPasswordType("PasswordText");
	        		builder.setUserInfo(wssUsernameToken.getUsername(), wssUsernameToken.getPassword());
	            }
	        	else if (wssUsernameToken.getPasswordType().equals("PasswordDigest"))
	            {
	        		builder.setPasswordType(WSConstants.PASSWORD_DIGEST);
	        		builder.setUserInfo(wssUsernameToken.getUsername(), wssUsernameToken.getPassword());
	            }
	        	// Adds the UsernameToken, with nonce and creation time when they were chosen, into
	        	// secHeader inside soapEnvelope.
	        	builder.build(soapEnvelope, secHeader);
	        }
    	}

    	//Add security
        if (null != authCreds){
           // For example, username user and password pw give user:pw, which encodes to
           // dXNlcjpwdw== and is sent as Basic dXNlcjpwdw== on the message's MIME headers, which
           // executeHttp later copies onto the POST.
           String authString = authCreds.getUsername() + ":" + authCreds.getPassword();
           String authorisation=new String(Base64.encodeBase64(authString.getBytes()));
           message.getMimeHeaders().addHeader("Authorization", "Basic "+authorisation);
        }
        //End security

        message.getSOAPPart().setContent(new DOMSource(soapEnvelope));
        // saveChanges settles the MIME headers, Content-Type included, from the finished content;
        // executeHttp copies those headers onto the request.
        message.saveChanges();

		Document responseDocument = _docBuilder.newDocument();

        try
        {
        	// Enter and exit events are paired: the finally block fires the exit event whether the
        	// call returns or throws.
        	stats.fireEnterEvent("com/dorbelia/core/statistics/profiling/WebServiceDataBrokerSOAPCall",
        			stats.getProfilingCategory("WebServiceDataBroker"));
        	// executeHttp (Apache http) solution
        	HttpResponse httpResponse = executeHttp(message);

        	StringWriter writer = processHttpResponse(httpResponse);
    		// Now process the result of the executeHttp() method.
        	logDebug(writer.toString());
        	// The response passes through a String; it is handed on as UTF-8, which is what
        	// createResponseDocument reads, whatever the platform's charset.
        	responseDocument = createResponseDocument(responseDocument, IOUtils.toInputStream(writer.toString(), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // Connection and body-reading IOExceptions are logged and rethrown as SOAPException; a
            // non-200 status already arrives as a SOAPException from processHttpResponse.
            _log.error(e.getMessage(), e);
            throw new SOAPException(e);
        }
        finally
        {
        	stats.fireExitEvent("com/dorbelia/core/statistics/profiling/WebServiceDataBrokerSOAPCall");
        }

        return responseDocument;
    }
    
	/**
	 * Copies the SOAP part into a new DOM with an identity transform, then pretty-prints it with
	 * two-space indentation and 180-column lines. This indented text, not the original markup, is
	 * what gets posted, so whitespace between elements can differ.
	 */
	private String soapMessageToString(SOAPMessage message) throws SOAPException
	{
		DOMResult raw = new DOMResult();
		StringWriter writer = new StringWriter();
		try
		{
			rawTransformerFactory.newTransformer().transform(message.getSOAPPart().getContent(), raw);
			Document doc = (Document) raw.getNode();
			
			OutputFormat format = new OutputFormat(doc);
			format.setLineWidth(180);
		    format.setIndenting(true);
		    format.setIndent(2);
			XMLSerializer serializer = new XMLSerializer(writer, format);
		    serializer.serialize(doc);

		}
		catch (IOException e)
		{
			throw new SOAPException(e);
		}
		catch (TransformerConfigurationException e)
		{
			throw new SOAPException(e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
			throw new SOAPException(e);
		}
		catch (TransformerException e)
		{
			throw new SOAPException(e);
		}
		return writer.toString();
	}
	

	/**
	 * Message bodies and the status line are logged only when an Application is set and runs in
	 * DEVELOPMENT mode, while header lines go straight to _log.debug in any mode.
	 */
	private void logDebug(String message) 
	{
		if ((_application != null && _application.getMode().equals(Application.Mode.DEVELOPMENT)))
		{
			_log.debug(message);
		}
	}    
	

    //Apache HttpClient
	private HttpResponse executeHttp(SOAPMessage message) 
		throws IOException, SOAPException 
	{
		String soapMessageString = soapMessageToString(message);
		logDebug(soapMessageString);
		return executeHttp(soapMessageString, message);
	}
	
	private HttpResponse executeHttp(String soapMessageString, SOAPMessage message) 
			throws IOException, SOAPException 
	{
		HttpResponse httpResponse = null;
		// Only the endpoint's path plus any query string becomes the request URI; host, port and
		// scheme come from httpTarget when the request is executed.
		HttpPost httpPost = new HttpPost(_endPoint.getFile());
		
		//encode the entity with the message's character set, or when that is unset with UTF-8, which
		//its Content-Type declares
		final String charset = (String) message.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
		StringEntity se = new StringEntity(soapMessageString, charset == null ? "UTF-8" : charset);
		
		Iterator<?> it = message.getMimeHeaders().getAllHeaders();
		while (it.hasNext())
		{
			MimeHeader mimeHeader = (MimeHeader) it.next();
			// Content-Length is skipped because HttpClient derives it from the entity and rejects
			// a request that already carries one.
			if (!mimeHeader.getName().equals("Content-Length"))
			{
				httpPost.setHeader(mimeHeader.getName(), mimeHeader.getValue());
			}
		}
		String soapAction = _endpointDefinition.getSOAPAction();
		if (soapAction == null)
		{
	        // default behaviour - use the path of the endpoint as the soap action
			soapAction = _endPoint.getFile();
			if (!_endpointDefinition.getPrependSlashToSOAPAction())
			{
				// With no configured action the endpoint path is used, and dropping the first
				// character turns /svc/Order into svc/Order.
				soapAction = soapAction.substring(1);
			}
		}
        httpPost.setHeader("SOAPAction", soapAction);
        
        if ("SOAP_1_2".equals(_endpointDefinition.getSoapVersion()))
        {
        	// TODO confirm formatting of Content-Type header, must end with ;
        	// TODO remove this call to getHeader(), see if a raw get will do
                
		    String[] contentTypeHeaderValues = message.getMimeHeaders().getHeader("Content-Type");
	    	if (contentTypeHeaderValues == null || contentTypeHeaderValues.length == 0)
	    	{
	    		// With no Content-Type on the message, a SOAP 1.2 type is built, e.g.
	    		// application/soap+xml; charset=UTF-8; action="svc/Order".
	    		httpPost.setHeader("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + soapAction + "\"");
	    	}
	    	else if (contentTypeHeaderValues.length == 1)
	    	{
	    		String currentValue = contentTypeHeaderValues[0];
	    		// text/xml becomes text/xml; action="A", while a value already ending in a
	    		// semicolon gets the action appended without a space.
	    		if (!currentValue.endsWith(";"))
	    		{
	    			currentValue = currentValue + "; ";
	    		}
	    		httpPost.setHeader("Content-Type", currentValue + "action=\"" + soapAction + "\"");
	    	}
	    	else
	    	{
	    		// Each value is prefixed with a semicolon and the first one is cut off, so values
	    		// a and b give a;b; action="A".
	    		final StringBuilder values = new StringBuilder();
	    		for (int i = 0, size = contentTypeHeaderValues.length; i < size ; i++)
	    		{
	    			values
	    				.append(";")
	    				.append(contentTypeHeaderValues[i]);
	    		}
	    		values.append("; ")
	    			.append("action=\"").append(soapAction).append("\"");
	    		
	    		httpPost.setHeader("Content-Type", values.toString().substring(1));
	    	}
        }
        
		// Request headers are logged at debug level whatever the application mode.
		for (Header httpHeader : httpPost.getAllHeaders())
		{
			// credentials must not end up in the log
			String headerValue = "Authorization".equalsIgnoreCase(httpHeader.getName()) ? "****" : httpHeader.getValue();
			_log.debug("Header [" + httpHeader.getName() + "] [" + headerValue + "]");
		}
		httpPost.setEntity(se);

		//Use the shared httpClient
		httpResponse = httpClient.execute(httpTarget, httpPost);
		
		for (Header httpHeader : httpResponse.getAllHeaders())
		{
			_log.debug("Response Header [" + httpHeader.getName() + "] [" + httpHeader.getValue() + "]");
		}
		return httpResponse;
	}

	private StringWriter processHttpResponse(HttpResponse httpResponse) throws IOException, SOAPException 
	{
		StringWriter writer = new StringWriter();
		// A null response yields an empty writer, which then fails to parse in
		// createResponseDocument and surfaces as TransformerException.
		if (null != httpResponse)
		{

			logDebug("HTTPStatus: " + httpResponse.getStatusLine().toString());
	    	// Any status other than 200 is treated as an error, other 2xx codes included; the body
	    	// is consumed first so the pooled connection can be released before the exception.
	    	if (httpResponse.getStatusLine().getStatusCode() != 200)
	    	{
	    		EntityUtils.consume(httpResponse.getEntity());
	            throw new SOAPException("HTTPStatus: " + httpResponse.getStatusLine().toString());
	            // could also be a SOAP Fault. How can we distinguish them?
	    	}
	    	else
	    	{
				HttpEntity entity = httpResponse.getEntity();
				InputStream inStream = null;
				try
				{
					inStream = entity.getContent();
					// The charset of the response's Content-Type; UTF-8 when it names none.
					ContentType contentType = ContentType.get(entity);
					IOUtils.copy(inStream, writer, contentType == null || contentType.getCharset() == null ? StandardCharsets.UTF_8 : contentType.getCharset());
				}
				finally
				{
					// Closing the entity's content stream also lets the connection go back to the
					// pool.
					inStream.close();
				}
			}
		}
		return writer;
	}

	/**
	 * The passed document is always replaced by the parsed one on success; any failure surfaces as
	 * TransformerException. The stream is read as UTF-8 text, whatever encoding its XML declaration
	 * names.
	 */
	private Document createResponseDocument(Document responseDocument, InputStream inStream) throws TransformerException 
	{
		// A new factory is made on each call, so the feature set below applies only to this parse;
		// the factory is not namespace-aware by default.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try
		{
		    // SOAP responses carry no DTD; refuse one so no external entities get resolved
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    responseDocument = builder.parse(new InputSource(new InputStreamReader(inStream, StandardCharsets.UTF_8)));
	    } 
		catch (ParserConfigurationException pce)
	    {
	        throw new TransformerException(pce);
	    }
	    catch (SAXException se)
	    {
	        throw new TransformerException(se);                     
	    }
	    catch (IOException ioe)
	    {
	        throw new TransformerException(ioe);                                            
	    }
		return responseDocument;
	}

	/**
	 * Posts soapMessageString exactly as given, with message supplying only the MIME headers and
	 * charset. No WS-Security, Basic auth or statistics events are added, and IOExceptions
	 * propagate unwrapped.
	 */
	public Document makeSoap(String soapMessageString, SOAPMessage message) throws Exception 
	{
		// Placeholder only; createResponseDocument returns a new parsed document or throws.
		Document responseDocument = _docBuilder.newDocument();
    	HttpResponse httpResponse = executeHttp(soapMessageString, message);

    	StringWriter writer = processHttpResponse(httpResponse);
		// Now process the result of the executeHttp() method.
    	logDebug(writer.toString());
    	
    	responseDocument = createResponseDocument(responseDocument, IOUtils.toInputStream(writer.toString(), StandardCharsets.UTF_8));
		return responseDocument;
	}
}
