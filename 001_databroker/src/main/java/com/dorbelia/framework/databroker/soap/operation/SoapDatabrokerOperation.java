/*
 * Builds the runtime form of a SOAP data-broker operation from its definition. It compiles an
 * input and an output XSLT stylesheet, takes the parameter list and optional merge key, and keeps
 * the pre- and post-workflows passed in. Both compiles use one Saxon factory, and its error
 * listener is swapped before each one. That way, diagnostics from each stylesheet reach the
 * listener for that file and go with any configuration exception. Everything is fixed in the
 * constructor, and the getters only hand back what it stored.
 */
package com.dorbelia.framework.databroker.soap.operation;

import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.workflow.Workflow;
import com.dorbelia.framework.databroker.exception.SOAPDatabrokerConfigurationException;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggingErrorListener;
import com.dorbelia.framework.databroker.soap.definition.OperationDefinition;
import com.dorbelia.framework.databroker.workflowsql.definition.ParameterDefinition;

import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.IOUtils;

public class SoapDatabrokerOperation {
    private static final DorbeliaLogger LOG = LoggingHub.getGeneralLogger();

    private final String _name;
    private final String _soapOperation;

    private final TransformerFactory transformerFactory;

    private final Transformer _inputTransformer;
    private final Transformer _outputTransformer;

    /**
     * Stored as the reference the definition returns; this class makes no copy of the list.
     */
    private final List<ParameterDefinition> _parameters;
    /**
     * Null when the definition gives no merge key or an empty one, so callers only need a null
     * check; for example, "" becomes null.
     */
    private final String _mergeKeyField;

    private final Workflow _preWorkflow;
    private final Workflow _postWorkflow;

    public SoapDatabrokerOperation(OperationDefinition operationDefinition, ResourceDirectory resourceDirectory, Workflow preWorkflow, Workflow postWorkflow) throws SOAPDatabrokerConfigurationException {
        this._name = operationDefinition.getName();
        this._preWorkflow = preWorkflow;
        this._postWorkflow = postWorkflow;

        this.transformerFactory = new TransformerFactoryImpl();

        ResourceFile inputXsltSourceFile = resourceDirectory.getFile(operationDefinition.getInputTransform());
        StreamSource inputXsltSource = new StreamSource(inputXsltSourceFile.getInputStream());

        ResourceFile outputXsltSourceFile = resourceDirectory.getFile(operationDefinition.getOutputTransform());

        // One listener per stylesheet, each given that stylesheet's path, keeps the diagnostics
        // from the two compiles apart.
        DorbeliaLoggingErrorListener inputErrorListener = new DorbeliaLoggingErrorListener(operationDefinition.getInputTransform());
        DorbeliaLoggingErrorListener outputErrorListener = new DorbeliaLoggingErrorListener(operationDefinition.getOutputTransform());

        // Create the input transformer with an attached error listener to grab any 
        // messages raised while building it
        try {
            // The listener must be set before newTransformer, because the factory reports compile
            // errors to whatever listener it holds at that moment.
            this.transformerFactory.setErrorListener(inputErrorListener);
            this._inputTransformer = this.transformerFactory.newTransformer(inputXsltSource);
        } catch (TransformerConfigurationException e) {
            throw new SOAPDatabrokerConfigurationException(inputXsltSourceFile, inputErrorListener, e);
        } finally {
            IOUtils.closeQuietly(inputXsltSource.getInputStream());
        }

        // Now we do the same thing for the output transformations
        StreamSource outputXsltSource = new StreamSource(outputXsltSourceFile.getInputStream());
        try {
            // Swapping the listener here means outputErrorListener stays attached to the factory
            // after construction.
            this.transformerFactory.setErrorListener(outputErrorListener);
            this._outputTransformer = this.transformerFactory.newTransformer(outputXsltSource);
        } catch (TransformerConfigurationException e) {
            throw new SOAPDatabrokerConfigurationException(outputXsltSourceFile, outputErrorListener, e);
        } finally {
            IOUtils.closeQuietly(outputXsltSource.getInputStream());
        }

        this._parameters = operationDefinition.getParameters();
        // The SOAP operation string is taken from the definition's name, so getSoapOperation and
        // getName return the same value.
        this._soapOperation = operationDefinition.getName();
        // Note: mergeKeyField is optional.
        if (null != operationDefinition.getMergeKeyField() && !operationDefinition.getMergeKeyField().equals(""))
            _mergeKeyField = operationDefinition.getMergeKeyField();
        else
            _mergeKeyField = null;
    }
    
    public String getName() {
        return _name;
    }
    
    public Transformer getInputTransformer() {
        return _inputTransformer;
    }
    
    public Transformer getOutputTransformer() {
        return _outputTransformer;
    }

    public List<ParameterDefinition> getParameters() {
        return _parameters;
    }

    public String getSoapOperation() {
        return _soapOperation;
    }

    public String getMergeKeyField() {
        return _mergeKeyField;
    }
    
    /**
     * Returns the workflow passed to the constructor unchanged; the constructor makes no null
     * check, so this is null if the caller passed null.
     */
    public Workflow getPreWorkflow()
    {
    	return _preWorkflow;
    }
    
    /**
     * Like getPreWorkflow, hands back the constructor argument as given, null included.
     */
    public Workflow getPostWorkflow()
    {
    	return _postWorkflow;
    }
}
