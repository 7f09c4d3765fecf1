/*
 * Compiles the two XSLT stylesheets a store operation needs, one for input and one for errors, and
 * keeps them with the operation's name and SOAP operation string. All work happens in the
 * constructor. Each stylesheet is found in the resource directory by the path the definition
 * gives, compiled with a Saxon factory, and its stream closed whether compilation succeeds or not.
 * A compile failure stops construction with a configuration exception that names the file that
 * failed, so no instance exists with a transformer missing.
 */
package com.dorbelia.framework.databroker.soap.operation;

import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.framework.databroker.exception.SOAPDatabrokerConfigurationException;
import com.dorbelia.framework.databroker.soap.definition.StoreOperationDefinition;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.IOUtils;

public class SoapDataBrokerStoreOperation {

    private final String _name;
    private final Transformer _inputTransformer;
    private final Transformer _errorTransformer;
    private final String _soapOperation;

    private final TransformerFactory transformerFactory;

    public SoapDataBrokerStoreOperation(StoreOperationDefinition operationDefinition, ResourceDirectory resourceDirectory) throws SOAPDatabrokerConfigurationException {
        this._name     = operationDefinition.getName();

        // The Saxon factory is created directly rather than looked up through
        // TransformerFactory.newInstance, so Saxon compiles the stylesheets whatever the JAXP
        // configuration.
        this.transformerFactory = new TransformerFactoryImpl();

        ResourceFile    inputXsltSourceFile = resourceDirectory.getFile(operationDefinition.getTransform());
        StreamSource      inputXsltSource   = new StreamSource(inputXsltSourceFile.getInputStream());

        ResourceFile    errorXsltSourceFile = resourceDirectory.getFile(operationDefinition.getErrorTransform());

        try {
            this._inputTransformer  = this.transformerFactory.newTransformer(inputXsltSource);
        } catch (TransformerConfigurationException e) {
            throw new SOAPDatabrokerConfigurationException(inputXsltSourceFile, e);
        } finally {
            // Closing in finally releases the stylesheet stream on both the success and the
            // failure path; the compiled Transformer no longer reads from it.
            IOUtils.closeQuietly(inputXsltSource.getInputStream());
        }

        // This stream is opened only after the input transformer has compiled, so a failure in the
        // block above never leaves it open.
        StreamSource      errorXsltSource   = new StreamSource(errorXsltSourceFile.getInputStream());
        try {
            this._errorTransformer  = this.transformerFactory.newTransformer(errorXsltSource);
        } catch (TransformerConfigurationException e) {
            throw new SOAPDatabrokerConfigurationException(errorXsltSourceFile, e);
        } finally {
            IOUtils.closeQuietly(errorXsltSource.getInputStream());
        }

        this._soapOperation = operationDefinition.getOperation();
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the same Transformer instance on every call. JAXP Transformer objects are not meant
     * for concurrent use, and this one is not copied.
     */
    public Transformer getInputTransformer() {
        return _inputTransformer;
    }

    public String getSoapOperation() {
        return _soapOperation;
    }

    public Transformer getErrorTransformer() {
        return _errorTransformer;
    }

}
