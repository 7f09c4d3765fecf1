/*
 * Builds a javax.net.ssl SSLContext for SOAP client connections from a JKS store named by an
 * SSLTrustStoreDefinition. The constructor copies the definition's single path and password into
 * both the key-store and the trust-store fields, so one JKS file supplies both the client's key
 * managers and the trust managers that check the server. init() reads that file twice, through the
 * ResourceDirectory when one is given and from the file system otherwise. Each call returns a new
 * context, and each checked failure comes back as a DataBrokerException.
 */
package com.dorbelia.framework.databroker.soap.client;

import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.framework.databroker.soap.definition.SSLTrustStoreDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Configuration details for SSL
 *
 */
public class SSLConfig
{
    /**
     * Protocol name handed to SSLContext.getInstance; the installed JSSE provider decides which
     * protocol versions it enables.
     */
    private static final String PROTOCOL = "SSL";
    private static final String JKS_STORE_TYPE = "jks";

    /**
     * The key-store and trust-store pairs are filled from the same definition getters, so each
     * pair always holds equal values.
     */
    private final String _keyStorePassword; 
    private final String _trustStorePassword;
    private final String _keyStorePath;
    private final String _trustStorePath;
    private final ResourceDirectory _resourceDirectory;
    
    public SSLConfig(SSLTrustStoreDefinition trustStoreDefinition, ResourceDirectory resourceDirectory)
    {
    	_keyStorePassword = trustStoreDefinition.getTrustStorePassword();
    	_trustStorePassword = trustStoreDefinition.getTrustStorePassword();
    	_keyStorePath = trustStoreDefinition.getTrustStorePath();
    	_trustStorePath = trustStoreDefinition.getTrustStorePath();
    	_resourceDirectory = resourceDirectory;
    }

    /**
     * Create a SSL context that checks the server certificate and provide our
     * client certificate
     */
    public SSLContext init() throws DataBrokerException
    {
    	ClassLoader prior = Thread.currentThread().getContextClassLoader();

    	InputStream inKeyStore = null;
    	InputStream inTrustStore = null;
    	
    	try
    	{
    		// The context class loader is switched to this class's loader so the provider and
    		// factory lookups below resolve from it; the finally block puts the caller's loader
    		// back on success and on every exception path.
    		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    		
    		// load client private key - keyStore
    		KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(
    				KeyManagerFactory.getDefaultAlgorithm());
    		KeyStore ks = KeyStore.getInstance(JKS_STORE_TYPE);
   			// A null ResourceDirectory means the path is read as a plain file-system path;
   			// otherwise the path is resolved inside that directory.
   			if (_resourceDirectory == null)
   			{
   	    		inKeyStore = new FileInputStream(new File(_keyStorePath));
   			}
   			else
   			{
   				inKeyStore = _resourceDirectory.getFile(_keyStorePath).getInputStream();
   			}

    		// The store password unlocks the JKS file, and the key manager factory below reuses it
    		// to recover private keys, so every key entry must share the store's password or
    		// UnrecoverableKeyException is raised.
    		ks.load(inKeyStore, _keyStorePassword.toCharArray());
    		// Closed as soon as it is loaded; the close in the finally block only matters when a
    		// failure happens before this point.
    		inKeyStore.close();

    		kmFactory.init(ks, _keyStorePassword.toCharArray());
    		KeyManager[] kms = kmFactory.getKeyManagers();

    		// load server public key
    		TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(
    				TrustManagerFactory.getDefaultAlgorithm());
    		KeyStore ts = KeyStore.getInstance(JKS_STORE_TYPE);

    		if (_resourceDirectory == null)
   			{
   	    		inTrustStore = new FileInputStream(new File(_trustStorePath));
   			}
   			else
   			{
   				inTrustStore = _resourceDirectory.getFile(_trustStorePath).getInputStream();
   			}

    		ts.load(inTrustStore, _trustStorePassword.toCharArray());
    		inTrustStore.close();

   			// Each trusted certificate entry in the store becomes an anchor for checking the
   			// server's certificate chain.
   			tmFactory.init(ts);
   			TrustManager[] tms = tmFactory.getTrustManagers();

   			SSLContext context = SSLContext.getInstance(PROTOCOL);
   			// Passing null as the SecureRandom lets the provider pick its default source of
   			// randomness.
   			context.init(kms, tms, null);

    		return context;
    	}
    	catch (UnrecoverableKeyException e)
    	{
    		throw new DataBrokerException("could not recover key from keystore", e);
    	}
    	catch (KeyManagementException e)
    	{
    		throw new DataBrokerException("key management exception", e);
    	}
    	catch (NoSuchAlgorithmException e)
    	{
    		throw new DataBrokerException("SSL - Algorithm not available ", e);
    	}
    	catch (KeyStoreException e)
    	{
    		throw new DataBrokerException("key store exception", e);
    	}
    	catch (CertificateException e)
    	{
    		throw new DataBrokerException("SSL Cert Exception", e);
    	}
    	catch (IOException e)
    	{
    		throw new DataBrokerException("IO Exception when trying to load key or trust store", e);
    	}
    	finally
    	{
	    	Thread.currentThread().setContextClassLoader(prior);
	    	if (inTrustStore != null)
	    	{
	    		try
	    		{
	    			inTrustStore.close();
	    		}
	    		catch (IOException e)
	    		{
	    			// ignore - we're done with it anyway, we don't need to know
	    		}
	    	}
	    	// Close errors are swallowed so they cannot replace the exception or the context
	    	// already produced.
	    	if (inKeyStore != null)
	    	{
	    		try
	    		{
	    			inKeyStore.close();
	    		}
	    		catch (IOException e)
	    		{
	    			// ignore - we're done with it anyway, we don't need to know
	    		}
	    	}
    	}
    }
}
