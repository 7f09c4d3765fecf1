/*
 * Loads a SOAP data broker definition from XML into a tree of definition objects. makeFrom opens a
 * resource file and hands the stream to create. create validates the parsed document against a
 * schema stored beside this class, then reads the root attributes, every operation element and the
 * first store-dataset-changes element. makeOperationDef, makeParameterDef and makeStoreDef each
 * turn one DOM element into its definition object. Parsing, validation and building run in that
 * order, so nothing is built from a document that failed validation.
 */
package com.dorbelia.framework.databroker.soap.definition;

import com.dorbelia.core.exceptions.DorbeliaIOException;
import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.framework.databroker.exception.SOAPDatabrokerConfigurationException;
import com.dorbelia.framework.databroker.workflowsql.definition.ParameterDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import net.sf.saxon.dom.DocumentBuilderFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SoapDatabrokerDefinition
{
    /**
     * This static logger is used only by the validator's error handler, to report schema problems
     * before they are rethrown.
     */
    private static DorbeliaLogger LOG = LoggingHub.getGeneralLogger();

    private final String _name;
    private final String _rules;
    private final String _datasourceName;
    
    /**
     * These are the element names (operation, store-dataset-changes) and root attribute names
     * (datasource, datarules) that create looks up in the parsed document.
     */
    private static final String XSD_OPERATION = "operation";
    private static final String XSD_DATASOURCE = "datasource";
    private static final String XSD_DATARULES = "datarules";
    private static final String XSD_STOREDATASETCHANGES = "store-dataset-changes";
    
    private final List<OperationDefinition> _operations;
    private final StoreDatasetChangesDefinition _store;
    
    /**
     * Stores every argument as given. When create calls it, rules or datasourceName is null if its
     * root attribute was missing or empty.
     */
    public SoapDatabrokerDefinition(final String name, final String rules, final String datasourceName, final List<OperationDefinition> operations, final StoreDatasetChangesDefinition datasetChangesDefinition )
    {
        this._name = name;
        this._datasourceName = datasourceName;
        this._operations = operations;
        this._store = datasetChangesDefinition;
        this._rules = rules;
    }
    
    /**
     * Creates a new instance of the {@link SoapDatabrokerDefinition} class using the 
     * <code>definitionXMLFile</code> to obtain the information with which to initialise the structure.
     * 
     * 
     * @param name The name of the broker definition
     * 
     * @param definitionXMLFile The XML file for the Soap DataBroker definition
     * @return an instance of this class
     * @throws SOAPDatabrokerConfigurationException 
     */
    public static SoapDatabrokerDefinition makeFrom(final String name, final ResourceFile definitionXMLFile) throws SOAPDatabrokerConfigurationException
    {
        SoapDatabrokerDefinition brokerDefinition = null;
        InputStream inputStream = null;
        // Read failures and parse failures are both rewrapped with the resource file, so the
        // caller learns which definition failed. The stream is closed here rather than in create.
        // A failure to close is ignored, so it cannot replace the result or the original
        // exception.
        try
        {
            inputStream = definitionXMLFile.getInputStream();
            brokerDefinition = create( name, inputStream );
        }
        catch( DorbeliaIOException e )
        {
            throw new SOAPDatabrokerConfigurationException( definitionXMLFile, e );
        }
        catch( ParseException e )
        {
            throw new SOAPDatabrokerConfigurationException( definitionXMLFile, e );
        }
        finally
        {
            try
            {
                if ( inputStream != null )
                {
                    inputStream.close();
                }
            }
            catch( IOException e ){}
        }
        
        return brokerDefinition;
    }
    
    
    /**
     * Creates a new instance of the {@link SoapDatabrokerDefinition} class using the 
     * <code>InputStream</code> to obtain the information with which to initialise the structure.
     * <p>
     * <h3>Builds following data structures</h3>
     * <ul>
     * <li> operations
     * <li> store dataset changes
     * </ul>
     * 
     * @param name The name of the definition
     * @param inputStream The xml input stream to be processed
     * @return an instance of this class
     * @throws ParseException
     */
    public static SoapDatabrokerDefinition create( final String name, final InputStream inputStream ) throws ParseException
    {
        final Document definitionDoc;
        
        // Set validation
        try
        {
            SchemaFactory schemaFactory =  
                SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
              
            // getResourceAsStream with a relative name looks up definition-schema.xsd in this
            // class's own package on the classpath, so the schema must be packaged next to the
            // class.
            Source source = new StreamSource(SoapDatabrokerDefinition.class.getResourceAsStream( "definition-schema.xsd" ));
             
            Schema schema = schemaFactory.newSchema(source);
            
            final Validator validator = schema.newValidator();
            
            // Every callback rethrows, so even a schema warning stops validate. The rethrown
            // SAXParseException lands in the SAXException catch below and becomes a
            // ParseException.
            validator.setErrorHandler( new ErrorHandler()
            {
                public void warning( final SAXParseException e ) throws SAXException
                {
                    LOG.warn( e.getMessage() );
                    throw e;
                }

                public void fatalError( final SAXParseException e ) throws SAXException
                {
                    LOG.error( e.getMessage(), e );
                    throw e;
                }

                public void error( final SAXParseException e ) throws SAXException
                {
                    LOG.error( e.getMessage(), e );
                    throw e;
                }
            } );

            final DocumentBuilderFactory df = DocumentBuilderFactoryImpl.newInstance();
            // Namespace awareness gives the DOM the namespace information the schema validator
            // needs to match elements to their declarations.
            df.setNamespaceAware( true );
            
            final DocumentBuilder db = df.newDocumentBuilder();
            // The stream is parsed into a DOM first and validated afterwards; malformed XML fails
            // here with a SAXException before validation begins.
            definitionDoc = db.parse( inputStream );
            
            final DOMSource domSource = new DOMSource(definitionDoc);
            final DOMResult result = new DOMResult();
            // The DOMResult is not read afterwards. Validation acts only as a gate, and the rest
            // of create reads definitionDoc as it was parsed.
            validator.validate( domSource, result );
        }
        catch( ParserConfigurationException ex )
        {
            // All three failure kinds get the same message prefix; only the appended text from the
            // cause tells them apart.
            throw new ParseException( "Error opening definition file: " + ex.getLocalizedMessage() );
        }
        catch( SAXException ex )
        {
            throw new ParseException( "Error opening definition file: " + ex.getLocalizedMessage() );
        }
        catch( IOException ex )
        {
            throw new ParseException( "Error opening definition file: " + ex.getLocalizedMessage() );
        }
        
        // Initialize the dataRules and dataSource member variables
        final Element documentElement = definitionDoc.getDocumentElement();
        
        // getAttribute returns an empty string when the attribute is missing, so a missing and an
        // empty datarules both become null. The value is not trimmed, so a single space is kept as
        // it is.
        String rules = documentElement.getAttribute( XSD_DATARULES );
        if( null != rules && rules.equals( "" ) )
        {
            rules = null;
        }
        
        // The datarules rule applies here too: datasource="" or no attribute at all gives a null
        // datasourceName.
        String datasourceName = documentElement.getAttribute( XSD_DATASOURCE );
        if( null != datasourceName && datasourceName.equals( "" ) )
        {
            datasourceName = null;
        }
        
        // Initialize the operations member variable
        final List<OperationDefinition> operations = new ArrayList<OperationDefinition>();
        // getElementsByTagName on the document matches operation elements at any depth and in
        // document order, so nested ones are collected as well and the list follows the file's
        // order.
        NodeList operationList = definitionDoc.getElementsByTagName( XSD_OPERATION );
        for( int i = 0; i < operationList.getLength(); i++ )
        {
            final Element e = (Element)operationList.item( i );
            operations.add( makeOperationDef(e));
        }
        
        // Retrieve the StoreDatasetChangesDefinition for associated workflow names
        StoreDatasetChangesDefinition store = makeStoreDef(definitionDoc.getElementsByTagName( XSD_STOREDATASETCHANGES ));
        
        // makeStoreDef always returns an object, so a StoreDatasetChangesDefinition is supplied
        // even when the file has no store-dataset-changes element.
        return new SoapDatabrokerDefinition(name, rules, datasourceName, operations, store);
    }

    
    /**
     * Builds one operation from its element. The name is read untrimmed, while the transforms,
     * merge key and workflow names are trimmed. A missing attribute yields an empty string, never
     * null, because getAttribute returns "" for it.
     */
    private static OperationDefinition makeOperationDef(final Element e)
    {
        final String name = e.getAttribute( "name" );
        final String inputTransform = e.getAttribute( "input-transform" ).trim();
        final String outputTransform = e.getAttribute( "output-transform" ).trim();
    	final String mergeKeyField = e.getAttribute( "merge-key-field" ).trim();
        final String preWorkflow = e.getAttribute( "pre-workflow" ).trim();
        final String postWorkflow = e.getAttribute( "post-workflow" ).trim();
        
        final List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
        
        // getElementsByTagName searches all descendants, so parameter elements nested deeper
        // inside the operation are collected too, in document order.
        final NodeList parameterList = e.getElementsByTagName( "parameter" );
        for( int i = 0; i < parameterList.getLength(); i++ )
        {
            final Element parameterElement = (Element)parameterList.item( i );
            
            parameters.add( makeParameterDef( parameterElement ) );
        }

        return new OperationDefinition(name, inputTransform, outputTransform, parameters, mergeKeyField,
        		preWorkflow, postWorkflow);
    }
    
    private static ParameterDefinition makeParameterDef( final Element parameter )
    {
        return ParameterDefinition.make( parameter.getAttribute("name"),
                parameter.hasAttribute( "type" ) ? parameter.getAttribute( "type" ) : null,
                parameter.hasAttribute( "mandatory" ) ? parameter.getAttribute( "mandatory" ) : null,
                parameter.hasAttribute( "default" ) ? parameter.getAttribute( "default" ) : null );
    }
    
    /**
     * Builds the store definition from the first matching element only; any later matches are
     * ignored. A workflow name stays null when its attribute is missing or empty. A value made
     * only of spaces passes the empty check and is then trimmed to an empty string.
     */
    private static StoreDatasetChangesDefinition makeStoreDef(final NodeList nl) 
    {
        StoreOperationDefinition create = null;
        StoreOperationDefinition update = null;
        StoreOperationDefinition delete = null;
        String preWorkflow = null;
        String postWorkflow = null;
        List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
        
        if( nl != null && nl.getLength() > 0 )
        {
            // We just use the first one found
            final Element store = (Element)nl.item( 0 );

    		if( null != store.getAttribute( "pre-workflow" ) && !store.getAttribute( "pre-workflow" ).equals( "" ) )
            {
                preWorkflow = store.getAttribute( "pre-workflow" ).trim();
            }

            if( null != store.getAttribute( "post-workflow" ) && !store.getAttribute( "post-workflow" ).equals( "" ) )
            {
                postWorkflow = store.getAttribute( "post-workflow" ).trim();
            }

            // getChildNodes covers direct children only, including text and comment nodes, which
            // the ELEMENT_NODE test skips. An element with an unknown name is ignored, and a
            // repeated create, update or delete element replaces the earlier one.
            final NodeList commands = store.getChildNodes();

            for( int i = 0; i < commands.getLength(); i++ )
            {
                final Node n = commands.item( i );
                if( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    final Element e = (Element)n;

                    // Because the parser is namespace-aware, getNodeName returns the qualified
                    // name. An element written with a prefix, such as x:create, therefore matches
                    // none of the names below.
                    final String name = n.getNodeName();
                    if( "create".equals( name ) )
                    {
                        create = new StoreOperationDefinition( name, e.getAttribute( "operation" ).trim(), 
                                e.getAttribute( "transform" ).trim(), e.getAttribute( "error-transform" ).trim() );
                    }
                    else if( "update".equals( name ) )
                    {
                        update = new StoreOperationDefinition( name, e.getAttribute( "operation" ).trim(), 
                                e.getAttribute( "transform" ).trim(), e.getAttribute( "error-transform" ).trim() );
                    }
                    else if( "delete".equals( name ) )
                    { 
                        delete = new StoreOperationDefinition( name, e.getAttribute( "operation" ).trim(), 
                                e.getAttribute( "transform" ).trim(), e.getAttribute( "error-transform" ).trim() );
                    }
                    else if( "parameters".equals( name ) )
                    { 
                        // Unlike the create, update and delete elements, parameters are gathered
                        // from all descendants of the parameters element, and several parameters
                        // elements add to one shared list.
                        final NodeList parameterList = e.getElementsByTagName( "parameter" );
                        for( int j = 0; j < parameterList.getLength(); j++ )
                        {
                            final Element parameterElement = (Element)parameterList.item( j );

                            parameters.add( makeParameterDef( parameterElement ) );
                        }
                    }
                }
            }
        }
        
        return new StoreDatasetChangesDefinition( create, update, delete, parameters, preWorkflow, postWorkflow );
    }
    
	public String getName()
	{
		return this._name;
	}

	public String getRules()
	{
		return this._rules;
	}

	public String getDatasourceName()
	{
		return this._datasourceName;
	}

	/**
	 * Returns the list passed to the constructor, not a copy; when built by create it holds the
	 * operations in document order.
	 */
	public List<OperationDefinition> getOperations()
	{
		return this._operations;
	}

	public StoreDatasetChangesDefinition getStoreOperations()
	{
		return this._store;
	}

}
