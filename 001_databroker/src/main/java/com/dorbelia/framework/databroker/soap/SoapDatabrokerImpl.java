/*
 * Implements a data broker that fills and saves datasets by calling a SOAP web service described
 * by a broker definition. The constructor test-compiles the optional data rules file, builds each
 * named operation, the create, update and delete store operations and any referenced pre and post
 * workflows, and throws if any diagnostic is an error. populateDataset binds the caller's
 * parameters and runs the optional pre workflow. It then turns the parameters into XML, transforms
 * that into a SOAP envelope, sends it through a SoapClient configured from a KeyVal datasource,
 * and transforms the response into rows that replace or merge into the dataset before the optional
 * post workflow. storeDatasetChanges makes one such call per changed row and checks each response
 * for a reported error. Workflows run in a fresh state but share the bound parameter map with the
 * caller, so values they write to the 'parameters' dataset flow into later steps.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.InterfaceQuery;
import com.dorbelia.core.UnsupportedInterfaceException;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.application.ApplicationInstance;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.Field;
import com.dorbelia.core.dataset.NoSuchDatasetException;
import com.dorbelia.core.datasource.DorbeliaDataSource;
import com.dorbelia.core.datasource.binding.DataSourceRegistration;
import com.dorbelia.core.datatype.DorbeliaBoolean;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.exceptions.DorbeliaRuntimeException;
import com.dorbelia.core.exceptions.CannotCreateDataSourceException;
import com.dorbelia.core.exceptions.CannotCreateWorkflowException;
import com.dorbelia.core.exceptions.CommandException;
import com.dorbelia.core.execution.StackExecutor;
import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.state.ApplicationState;
import com.dorbelia.core.state.RequestState;
import com.dorbelia.core.state.State;
import com.dorbelia.core.statistics.StatisticsHub;
import com.dorbelia.core.statistics.StatisticsManager;
import com.dorbelia.core.timeline.CommandTimeline;
import com.dorbelia.core.util.ExceptionUtils;
import com.dorbelia.core.workflow.Workflow;
import com.dorbelia.core.workflow.WorkflowCreationRecord;
import com.dorbelia.framework.databroker.exception.SOAPDatabrokerConfigurationException;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggerOutputStream;
import com.dorbelia.framework.databroker.soap.client.SoapClient;
import com.dorbelia.framework.databroker.soap.definition.BasicAuthDefinition;
import com.dorbelia.framework.databroker.soap.definition.EndpointDefinition;
import com.dorbelia.framework.databroker.soap.definition.HttpProxyDefinition;
import com.dorbelia.framework.databroker.soap.definition.OperationDefinition;
import com.dorbelia.framework.databroker.soap.definition.SSLTrustStoreDefinition;
import com.dorbelia.framework.databroker.soap.definition.SoapClientDatasourceConfigurationDefinition;
import com.dorbelia.framework.databroker.soap.definition.SoapDatabrokerDefinition;
import com.dorbelia.framework.databroker.soap.definition.StoreDatasetChangesDefinition;
import com.dorbelia.framework.databroker.soap.definition.WSSecurityDefinition;
import com.dorbelia.framework.databroker.soap.definition.wss.WSSUsernameToken;
import com.dorbelia.framework.databroker.soap.operation.BoundParameter;
import com.dorbelia.framework.databroker.soap.operation.SoapDataBrokerStoreOperation;
import com.dorbelia.framework.databroker.soap.operation.SoapDatabrokerOperation;
import com.dorbelia.framework.databroker.sql.InvalidBrokerDefinitionException;
import com.dorbelia.framework.databroker.workflowsql.definition.ParameterDefinition;
import com.dorbelia.framework.datarule.DataRuleUtil;
import com.dorbelia.framework.datarule.xml.XMLDataRule;
import com.dorbelia.framework.dataset.DatasetOperations;
import com.dorbelia.framework.datasource.keyval.KeyValDataSource;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;
import com.dorbelia.framework.diagnostics.ResourceDiagnosticMask;
import com.dorbelia.framework.workflow.WorkflowCreator;
import com.dorbelia.framework.xml.compilation.DorbeliaXMLResourceCompilationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.DocumentBuilderFactoryImpl;
import net.sf.saxon.event.MessageEmitter;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All fields are set while the constructor runs. Populate and store calls only read them, apart
 * from reinstalling the logging message emitter on an operation's transformers during each
 * populate.
 */
public class SoapDatabrokerImpl implements DataBroker
{
	/**
	 * The only two values accepted for the datasource's soap-version key; SOAP_1_1 is also used
	 * when the key is absent or empty.
	 */
	private static final String SOAP_1_1 = "SOAP_1_1";
	private static final String SOAP_1_2 = "SOAP_1_2";
	
	/**
	 * One builder, created in the constructor, makes every empty DOM document used here: parameter
	 * XML, SOAP envelopes, transform results and error-check results.
	 */
	private DocumentBuilderFactory _documentBuilderFactory;
	private DocumentBuilder _documentBuilder;
	
	private Dorbelia _dorbelia;
	
	private Application _application;
	private WorkflowCreator _workflowCreator;
	private ClassLoader _classLoader;
	private DorbeliaLogger _log;
	private ResourceDirectory _resourceDirectory;
	private ResourceCompilationInfo _compilationInfo;
	/**
	 * Name of the KeyVal datasource looked up in the caller's application instance on every
	 * populate, store and workflow run; it supplies the endpoint and security settings and the
	 * values passed to stylesheets and workflows.
	 */
	private String _dataSourceName;
	/**
	 * Path of the data rules file inside the resource directory; null or empty means no rules are
	 * test-compiled or bound.
	 */
	private String _rules;
	private SoapDatabrokerDefinition _brokerDef;
	/**
	 * Store operations chosen by a row's commit action; each stays null when the definition has no
	 * matching entry, and storeDatasetChanges then fails on a row that needs it.
	 */
	private SoapDataBrokerStoreOperation _create;
	private SoapDataBrokerStoreOperation _update;
	private SoapDataBrokerStoreOperation _delete;
	/**
	 * Workflows run before and after each row's SOAP call in storeDatasetChanges; null when not
	 * named in the definition.
	 */
	private Workflow _storePreWorkflow;
	private Workflow _storePostWorkflow;
	/**
	 * Populate operations keyed by operation name and filled by buildOperations; populateDataset
	 * looks up the caller's operation name here.
	 */
	private Map<String,SoapDatabrokerOperation> _operations = new HashMap<String,SoapDatabrokerOperation>();
	
	/**
	 * Validates in a fixed order: first the rules file, then the operations and their workflows.
	 * All diagnostics collect in one ResourceCompilationInfo before a single hasErrors check at
	 * the end. When any error was recorded it throws InvalidBrokerDefinitionException carrying
	 * that info, so no broker is returned with a missing workflow or an unparsable rules file.
	 */
	public SoapDatabrokerImpl(
			ResourceDirectory resourceDir,
			SoapDatabrokerDefinition databrokerDefinition,
			Dorbelia dorbelia,
			Application application,
			ClassLoader classLoader
			) throws UnsupportedOperationException, InvalidBrokerDefinitionException,
			ParserConfigurationException, DataBrokerException, SOAPDatabrokerConfigurationException
	{
		_classLoader = classLoader;
		_log = LoggingHub.getGeneralLogger();
		_resourceDirectory = resourceDir;
		_compilationInfo = new ResourceCompilationInfo();
		_brokerDef = databrokerDefinition;
		_documentBuilderFactory = DocumentBuilderFactoryImpl.newInstance();
		_documentBuilder = _documentBuilderFactory.newDocumentBuilder();
		_dorbelia = dorbelia;
		_application = application;
		_dataSourceName = _brokerDef.getDatasourceName();
		_rules = _brokerDef.getRules();

		// A rules file that is named but does not exist is recorded as an error diagnostic instead
		// of being thrown at once, so the later checks still run and all problems are reported
		// together.
		if (_rules != null && _rules.length() > 0)
		{
			ResourceFile rulesFile = _resourceDirectory.getFile(_rules);

			if (rulesFile.exists())
			{
				testCompileRules(_application, rulesFile, _compilationInfo);
			}
			else
			{
				_compilationInfo.add(
						new SimpleResourceDiagnostic(
								ResourceDiagnostic.ResourceType.DATARULE,
								"definition.xml",
								"-",
								"Rules file '" + _rules + "' does not exist",
								true
								)
						);
			}
		}
		
		// Must run before the hasErrors check, because workflows that are missing or fail to
		// compile add their errors to _compilationInfo here.
		buildOperations();
		
		if (_compilationInfo.hasErrors())
			throw new InvalidBrokerDefinitionException(_compilationInfo);
	}
		
	/**
	 * Compiles the rules file with an empty parameter map only to collect its diagnostics; the
	 * compiled rules are not kept, and onDatasetBound binds rules from the file separately. A
	 * parse failure becomes a single error diagnostic naming the file path instead of an
	 * exception.
	 */
	private static void testCompileRules(
			Application application,
			ResourceFile rulesFile,
			ResourceCompilationInfo compilationInfo
			)
	{
		Map<String, String> emptyParams = Collections.emptyMap();
		ResourceCompilationResult<XMLDataRule> result;
		
		try
		{
			result = DataRuleUtil.getDataRules(application, emptyParams, rulesFile);
			compilationInfo.addAll(result.getResourceCompilationInfo());
		}
		catch (DorbeliaXMLResourceCompilationException e)
		{
			compilationInfo.add(
					new SimpleResourceDiagnostic(
							ResourceDiagnostic.ResourceType.DATARULE,
							rulesFile.getPath().toString(),
							"-",
							"Unable to parse rules file: " + e.getMessage(),
							true
							)
					);
		}
	}
	
	/**
	 * Builds one SoapDatabrokerOperation per operation definition, with its pre and post workflows
	 * when they are named, then the store workflows and the store operations. A null or empty
	 * workflow name means no workflow. A named workflow that fails to build yields null plus an
	 * error diagnostic, which makes the constructor throw. Two definitions with the same name
	 * leave only the later one in _operations. The definition must supply a store-operations
	 * section, since its value is used without a null check.
	 */
	private void buildOperations() throws SOAPDatabrokerConfigurationException
	{
		for (OperationDefinition o : _brokerDef.getOperations())
		{
			Workflow preWorkflow = null;
			Workflow postWorkflow = null;
			
			if (null!=o.getPostWorkflow() && !o.getPostWorkflow().equals(""))
				postWorkflow = buildBrokerWorkflow(o.getPostWorkflow(), getCompilationInfo());
			if (null!=o.getPreWorkflow() && !o.getPreWorkflow().equals(""))
				preWorkflow = buildBrokerWorkflow(o.getPreWorkflow(), getCompilationInfo());
				
			_operations.put(o.getName(), new SoapDatabrokerOperation(o, _resourceDirectory, preWorkflow, postWorkflow));
		}
		
		
		StoreDatasetChangesDefinition changesDefinition = _brokerDef.getStoreOperations();
		
		if (null != changesDefinition.getPreWorkflow() && !changesDefinition.getPreWorkflow().equals(""))
			_storePreWorkflow = buildBrokerWorkflow(changesDefinition.getPreWorkflow(), getCompilationInfo());
		if (null != changesDefinition.getPostWorkflow() && !changesDefinition.getPostWorkflow().equals(""))
			_storePostWorkflow = buildBrokerWorkflow(changesDefinition.getPostWorkflow(), getCompilationInfo());
		
		if (null != changesDefinition.getCreate())
			_create = new SoapDataBrokerStoreOperation(changesDefinition.getCreate(), _resourceDirectory);
		if (null != changesDefinition.getUpdate())
			_update = new SoapDataBrokerStoreOperation(changesDefinition.getUpdate(), _resourceDirectory);
		if (null != changesDefinition.getDelete())
			_delete = new SoapDataBrokerStoreOperation(changesDefinition.getDelete(), _resourceDirectory);
		
		
	}
	
    
	/**
	 * Loads '<workflowName>.xml' from the broker's resource directory, so 'audit' resolves to
	 * 'audit.xml'. Every failure path records an error diagnostic against this broker and returns
	 * null instead of throwing. The thread's context class loader is switched to this class's
	 * loader while compiling and restored in finally, also on failure.
	 */
	private Workflow buildBrokerWorkflow(String workflowName,
			ResourceCompilationInfo compilationInfo)
	{
		
		final String brokerName = _brokerDef.getName();
		
		ResourceFile workflowFile = _resourceDirectory.getFile(workflowName + ".xml");

		if (!workflowFile.exists())
		{
			compilationInfo.add(
					new SimpleResourceDiagnostic(
							ResourceDiagnostic.ResourceType.DATABROKER,
							_brokerDef.getName(),
							"definition.xml",
							"Referenced workflow '" + workflowName + "' does not exist in the broker metadata",
							true
							)
					);
			return null;
		}
		
		ClassLoader prior = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			WorkflowCreationRecord creationRecord = getWorkflowCreator().createWorkflow(workflowFile);
	
			// Report the workflow's diagnostics against this broker's definition.
			ResourceDiagnosticMask mask = new ResourceDiagnosticMask()
			{
				public String getResourceName(String currentResourceName)
				{
					return workflowName;
				}
	
				public ResourceDiagnostic.ResourceType getResourceType(ResourceDiagnostic.ResourceType currentResourceType)
				{
					return ResourceDiagnostic.ResourceType.DATABROKER;
				}
	
				public String getPosition(String currentPosition)
				{
					return "definition.xml";
				}
			};
			
			ResourceCompilationInfo workflowCompilationInfo = creationRecord.getCompilationInfo();
			// copyWithMask copies every workflow diagnostic into the broker's info with its name
			// replaced by the workflow name, its type by DATABROKER and its position by
			// definition.xml, so workflow problems surface as broker problems.
			mask.copyWithMask(workflowCompilationInfo, compilationInfo);
	
			// The masked errors are already copied; this adds one summary error so the broker
			// definition itself is flagged as unloadable.
			if (workflowCompilationInfo.hasErrors())
			{
				compilationInfo.add(
						new SimpleResourceDiagnostic(
								ResourceDiagnostic.ResourceType.DATABROKER,
								brokerName,
								"definition.xml",
								"Referenced workflow '" + workflowName + "' could not be loaded",
								true
								)
						);
				return null;
			}
			
			Workflow workflow;
			
			try
			{
				workflow = creationRecord.getWorkflow();
			}
			catch (CannotCreateWorkflowException e)
			{
				// unlikely, since the compiler should have picked up this error
				compilationInfo.add(
						new SimpleResourceDiagnostic(
								ResourceDiagnostic.ResourceType.DATABROKER,
								brokerName,
								"definition.xml",
								"Referenced workflow '" + workflowName + "' produced no compilation errors"
									+ " but could not be loaded: " + ExceptionUtils.chainedExceptionsToString(e),
								true
								)
						);
				return null;
			}
	
			return workflow;
		}finally{
			Thread.currentThread().setContextClassLoader(prior);
		}
	}
	
	/**
	 * Creates the WorkflowCreator on the first workflow build and reuses it afterwards; it is
	 * reached only through buildBrokerWorkflow while the constructor runs.
	 */
	private WorkflowCreator getWorkflowCreator()
	{
		if (_workflowCreator == null)
			_workflowCreator = new WorkflowCreator(_dorbelia, _application, _classLoader);
		
		return _workflowCreator;
	}
	
	/**
	 * Runs a workflow in a new entry-point state from the caller's application instance. Its
	 * request state wraps the current request and authenticated user, but reports into a private
	 * BrokerWorkflowResponse. After the command timeline runs to termination, any error recorded
	 * in that response is rethrown. Only on success are the workflow's parameter values copied
	 * back into the caller's map.
	 */
	private void runWorkflow(
			Workflow workflow,
			Dataset dataset,
			PopulateDatasetContext context,
			Map<String,BoundParameter> parameters
			) throws DataBrokerException
	{
		RequestState currentRequestState = context.getCurrentState().getRequestState();
		BrokerWorkflowResponse response = new BrokerWorkflowResponse();
		RequestState executionRequestState =
			new BrokerWorkflowRequestState(
					new BrokerWorkflowRequest(currentRequestState.getCurrentRequest()),
					response,
					currentRequestState.getAuthenticatedUser());

		State workflowExecutionState =
			context.getCurrentState().getCurrentApplicationInstance().getEntryPointStateFactory().
				createApplicationEntryPointState(executionRequestState);

		// The datasets must be seeded before the timeline is pushed, because the workflow reads
		// context, parameters and datasource from the new state's dataset stack.
		initializePopulateState(workflowExecutionState, dataset, context,parameters);

		workflowExecutionState.getExecutionState().pushTimeline(
				new CommandTimeline(workflow.getCommand()));

		StackExecutor.runUntilTerminated(workflowExecutionState);

		// Errors the workflow recorded in the private response surface here through rethrow, and
		// in that case the parameters are not copied back.
		if (response.hasError())
			response.getErrorDetails().rethrow();
		
		// Mutates the caller's map, so in populateDataset the parameter XML and the post workflow
		// see values that the pre workflow wrote.
		updateBoundParametersFromState(workflowExecutionState, parameters);
	}
	
	
	/**
	 * Reads the current row of the 'parameters' dataset in the workflow's state and writes each
	 * field back. An existing bound parameter takes the new value, and an unknown field name
	 * becomes a new parameter with no definition. Nothing is removed from the map. For example,
	 * map {id=1} and row {id=2, page=3} give id=2 plus a new undefined page=3.
	 */
	private void updateBoundParametersFromState(State state, Map<String,BoundParameter> parameters)
	{
		Dataset parametersDs =
			state.getApplicationState().getDatasetStack().findDataset("parameters");
		
		for (Field field : parametersDs.getCurrentRow())
		{
			BoundParameter p = parameters.get(field.getName());
			if (p == null)
			{
				parameters.put(field.getName(), new BoundParameter(field.getValue(),null));
			}else
			{
				p.setValue(field.getValue());
			}
		}
	}

	/**
	 * Seeds the workflow state's dataset stack in this order: a 'context' dataset holding
	 * populate-dataset-name, the target dataset itself, 'parameters' with one field per bound
	 * parameter, and 'datasource' with the non-empty datasource keys. Every dataset named by a
	 * 'dataset'-typed parameter is then looked up in the caller's state and added. A dataset
	 * parameter that names a dataset the caller lacks fails with DataBrokerException.
	 */
	private void initializePopulateState(
			State workflowExecutionState,
			Dataset dataset,
			PopulateDatasetContext context,
			Map<String,BoundParameter> parameters
			) throws DataBrokerException
	{
		ApplicationState appState = workflowExecutionState.getApplicationState();
		Dataset contextDs =
			appState.getDatasetStack().createDataset("context", null);
		DatasetRow contextDsRow = contextDs.createRow();
		contextDsRow.setField("populate-dataset-name",
			dataset.getName());

		appState.getDatasetStack().addDataset(dataset);
		
		Dataset params =
				appState.getDatasetStack().createDataset("parameters", null);
		DatasetRow paramsRow = params.createRow();
		// Writes the string value of every bound parameter, including dataset-typed ones, whose
		// value is the name of the referenced dataset.
		for (Map.Entry<String,BoundParameter> e : parameters.entrySet())
		{
			paramsRow.setField(e.getKey(), e.getValue().getValue());
		}
		
		Map<String,String> datasourceData = collectDatasourceConfigurationPropertiesAsMap(
				_dataSourceName,
				workflowExecutionState);

		Dataset datasource =
			appState.getDatasetStack().createDataset("datasource", null);
		DatasetRow datasourceRow = datasource.createRow();
		
		// Null or empty values are skipped, so settings the datasource lacks do not appear as
		// fields of the 'datasource' dataset.
		for (Map.Entry<String,String> e : datasourceData.entrySet())
		{
			if (e.getValue() == null || "".equals(e.getValue()))
				continue;
			else
				datasourceRow.setField(e.getKey(), e.getValue());
		}
		
		for (Map.Entry<String,BoundParameter> e : parameters.entrySet())
		{
			try
			{
				// getDefinition throws for parameters bound without a definition, which is why the
				// outer catch exists.
				if (e.getValue().getDefinition().getType().equals("dataset"))
				{

					try
					{
						Dataset d =	context.getCurrentState().getApplicationState()
							.getDatasetStack().findDataset(e.getValue().getValue());
						appState.getDatasetStack().addDataset(d);
					}
					catch (NoSuchDatasetException nsd)
					{
						throw new DataBrokerException(
								"The '"+e.getKey()+"' parameter of type 'dataset' refers to dataset '"+
								e.getValue().getValue()+"' which does not exist");
					}
				}	
			}
			catch (BoundParameter.NoParameterDefinitionException e1)
			{
				// parameters without a definition are not datasets
			}
		}
	}
	
	/**
	 * Follows the same sequence as runWorkflow but is seeded by initializeCommitState, so the
	 * workflow sees the whole dataset being stored under commit-dataset-name. It runs once per
	 * changed row, and the parameter changes it writes come back into the map used for that row's
	 * store XML.
	 */
	private void runCommitWorkflow(Workflow workflow, Dataset commitDataset,
			StoreDatasetChangesContext storeDatasetChangesContext,
			Map<String, BoundParameter> parameters) throws DataBrokerException
	{
		RequestState currentRequestState = storeDatasetChangesContext.getCurrentState().getRequestState();
		BrokerWorkflowResponse response = new BrokerWorkflowResponse();
		RequestState executionRequestState =
			new BrokerWorkflowRequestState(
					new BrokerWorkflowRequest(currentRequestState.getCurrentRequest()),
					response,
					currentRequestState.getAuthenticatedUser());

		State workflowExecutionState =
			storeDatasetChangesContext.getCurrentState().getCurrentApplicationInstance().getEntryPointStateFactory().
				createApplicationEntryPointState(executionRequestState);

		initializeCommitState(workflowExecutionState, commitDataset, storeDatasetChangesContext, parameters);

		workflowExecutionState.getExecutionState().pushTimeline(
				new CommandTimeline(workflow.getCommand()));

		StackExecutor.runUntilTerminated(workflowExecutionState);

		if (response.hasError())
			response.getErrorDetails().rethrow();
		
		updateBoundParametersFromState(workflowExecutionState, parameters);
	}

	/**
	 * Mirrors initializePopulateState. It differs only in the context field name,
	 * commit-dataset-name, and in resolving dataset-typed parameters from the store context's
	 * state.
	 */
	private void initializeCommitState(State workflowExecutionState, Dataset commitDataset,
			StoreDatasetChangesContext commitContext,
			Map<String, BoundParameter> parameters) throws DataBrokerException
	{
		ApplicationState appState = workflowExecutionState.getApplicationState();
		Dataset contextDs =
			appState.getDatasetStack().createDataset("context", null);
		DatasetRow contextDsRow = contextDs.createRow();
		contextDsRow.setField("commit-dataset-name",
			commitDataset.getName());

		appState.getDatasetStack().addDataset(commitDataset);
		
		Dataset params =
				appState.getDatasetStack().createDataset("parameters", null);
		DatasetRow paramsRow = params.createRow();
		for (Map.Entry<String,BoundParameter> e : parameters.entrySet())
		{
			paramsRow.setField(e.getKey(), e.getValue().getValue());
		}
		
		Map<String,String> datasourceData = collectDatasourceConfigurationPropertiesAsMap(
				_dataSourceName,
				workflowExecutionState);

		Dataset datasource =
			appState.getDatasetStack().createDataset("datasource", null);
		DatasetRow datasourceRow = datasource.createRow();
		
		for (Map.Entry<String,String> e : datasourceData.entrySet())
		{
			if (e.getValue() == null || "".equals(e.getValue()))
				continue;
			else
				datasourceRow.setField(e.getKey(), e.getValue());
		}
		
		for (Map.Entry<String,BoundParameter> e : parameters.entrySet())
		{
			try
			{
				if (e.getValue().getDefinition().getType().equals("dataset"))
				{

					try
					{
						Dataset d =	commitContext.getCurrentState().getApplicationState()
							.getDatasetStack().findDataset(e.getValue().getValue());
						appState.getDatasetStack().addDataset(d);
					}
					catch (NoSuchDatasetException nsd)
					{
						throw new DataBrokerException(
								"The '"+e.getKey()+"' parameter of type 'dataset' refers to dataset '"+
								e.getValue().getValue()+"' which does not exist");
					}
				}	
			}
			catch (BoundParameter.NoParameterDefinitionException e1)
			{
				// parameters without a definition are not datasets
			}
		}
	}
	
	/**
	 * Binds the supplied parameters against the definitions: a supplied value wins, then a
	 * non-null default. Otherwise a mandatory definition is recorded as missing and an optional
	 * one is left out. Supplied names with no definition are still bound, with a null definition.
	 * All missing names are gathered before throwing. Example: definitions x (mandatory), y
	 * (default 5) and z (optional) with supplied {x=1, w=2} give x=1, y=5, w=2 and no z.
	 */
	private Map<String,BoundParameter> makeBoundParams(
			Map<String,String> parameters,
			List<ParameterDefinition> definedParameters
			) throws MissingParametersException
	{
		// Works on a copy so that removing matched names leaves the caller's map unchanged; what
		// remains after the loop are the undefined extras.
		Map<String,String> paramCopy = new HashMap<String,String>(parameters);
		
		List<ParameterDefinition> missingParameters = new ArrayList<ParameterDefinition>();
		Map<String,BoundParameter> result = new HashMap<String,BoundParameter>();
		for (ParameterDefinition def : definedParameters)
		{
			if (paramCopy.containsKey(def.getName()))
			{
				result.put(def.getName(), new BoundParameter(paramCopy.get(def.getName()), def));
				paramCopy.remove(def.getName());
			}
			else if (def.getDefaultValue() != null)
			{
				result.put(def.getName(), new BoundParameter(def.getDefaultValue(), def));
			}
			else if (def.isMandatory())
			{
				missingParameters.add(def);
			}
		}
		
		if (missingParameters.size() > 0)
		{
			throw new MissingParametersException(missingParameters);
		}else
		{
			for (Map.Entry<String, String> e : paramCopy.entrySet())
			{
				result.put(e.getKey(), new BoundParameter(e.getValue(), null));
			}
			return result;
		}
	}
	

	/**
	 * Turns empty values into null, so callers test only for null to mean 'not configured'.
	 */
	private static String getKeyValue(KeyValDataSource datasource, String key)
	{
		String value = datasource.getProperty(key);

		if (value != null && value.length() != 0)
		{
			return value;
		}
		return null;
	}
	
	/**
	 * Returns a map with eighteen fixed configuration keys; each value is null when the datasource
	 * lacks the key or holds an empty string. It never returns null. A null or empty name, a
	 * failed lookup, a null registration, a datasource without the KeyVal interface or a null
	 * interface result all end in CommandException.
	 */
	private Map<String,String> collectDatasourceConfigurationPropertiesAsMap(String datasourceName, State s) 
	{
		if ((datasourceName != null) && (datasourceName.length() != 0))
		{
			// Get the datasource
			ApplicationInstance instance =
				s.getCurrentApplicationInstance();
			DataSourceRegistration dataSourceRegistration = null;
			try
			{
				dataSourceRegistration =
					instance.getDataSourceManager().getDataSourceRegistration(datasourceName);
			}
			catch (CannotCreateDataSourceException e)
			{
				_log.error("Datasource '" + datasourceName + "' was specified, but could not be created");
				throw new CommandException("Datasource '" + datasourceName + "' could not be created", e);
			}

			if (dataSourceRegistration != null)
			{
				// Extract the data from datasource.
				DorbeliaDataSource dorbeliaDataSource = (DorbeliaDataSource) dataSourceRegistration.getRegisteredItem();
				try
				{
					KeyValDataSource datasource =
						InterfaceQuery.queryInterface(dorbeliaDataSource, KeyValDataSource.class);
					
					if (datasource != null)
					{
						
						HashMap<String,String> retMap = new HashMap<String, String>();
						retMap.put("endpoint-url", getKeyValue(datasource, "endpoint-url"));
						retMap.put("endpoint-connection-timeout", getKeyValue(datasource, "endpoint-connection-timeout"));
						retMap.put("endpoint-socket-timeout", getKeyValue(datasource, "endpoint-socket-timeout"));
						retMap.put("soap-version", getKeyValue(datasource, "soap-version"));
						retMap.put("basic-authentication", getKeyValue(datasource, "basic-authentication"));
						retMap.put("username", getKeyValue(datasource, "username"));
						retMap.put("password", getKeyValue(datasource, "password"));
						retMap.put("proxy-host", getKeyValue(datasource, "proxy-host"));
						retMap.put("truststore-location", getKeyValue(datasource, "truststore-location"));
						retMap.put("wss", getKeyValue(datasource, "wss"));
						retMap.put("wss-username-token-username", getKeyValue(datasource, "wss-username-token-username"));
						retMap.put("wss-username-token-password", getKeyValue(datasource, "wss-username-token-password"));
						retMap.put("wss-username-token-password-digest", getKeyValue(datasource, "wss-username-token-password-digest"));
						retMap.put("wss-username-token-nonce-required", getKeyValue(datasource, "wss-username-token-nonce-required"));
						retMap.put("wss-username-token-created-timestamp", getKeyValue(datasource, "wss-username-token-created-timestamp"));
						retMap.put("wss-must-understand",getKeyValue(datasource, "wss-must-understand"));
						retMap.put("prepend-slash-to-soap-action",getKeyValue(datasource, "prepend-slash-to-soap-action"));
						retMap.put("soap-action",getKeyValue(datasource, "soap-action"));
						
						
						return retMap;
					}
				}
				catch (UnsupportedInterfaceException e)
				{
					_log.error("The datasource provider does not support the required interface");
					throw new CommandException("The datasource provider does not support the required interface", e);
				}
			}
			throw new CommandException(
				"The datasource " + datasourceName + " does not exist or could not be created for this application instance");
		}
		else
		{
			throw new CommandException(
				"No datasource registration for name " + datasourceName + " this application instance");
		}
	}
	
	/**
	 * Builds the SOAP client configuration from the named KeyVal datasource.
	 * 
	 * @param datasourceName  The name of the datasource in the current application instance
	 * @param s  The current state of the state machine
	 * @throws CommandException  If any of the datasource configuration fragments cannot be found
	 * or processed
	 */
	private SoapClientDatasourceConfigurationDefinition collectDatasourceConfigurationProperties(String datasourceName, State s) 
	{
		// The optional parts (basic auth, proxy, trust store and WS-Security) stay null unless the
		// datasource configures them, and they are passed on as null.
		String soapVersion = null;
		String soapAction = null;
		EndpointDefinition endpointDefinition = null;
		BasicAuthDefinition basicAuthCredsDef = null;
		HttpProxyDefinition httpProxyDefinition = null;
		WSSecurityDefinition wsSecurityDefinition = null; 
		SSLTrustStoreDefinition trustStoreDefinition = null;
		
		
		if ((datasourceName != null) && (datasourceName.length() != 0))
		{
			// Get the datasource
			ApplicationInstance instance = s.getCurrentApplicationInstance();
			DataSourceRegistration dataSourceRegistration = null;
			try
			{
				dataSourceRegistration =
					instance.getDataSourceManager().getDataSourceRegistration(datasourceName);
			}
			catch (CannotCreateDataSourceException e)
			{
				_log.error("Datasource '" + datasourceName + "' was specified, but could not be created");
				throw new CommandException("Datasource '" + datasourceName + "' could not be created", e);
			}

			if (dataSourceRegistration != null)
			{
				// Extract the data from datasource.
				DorbeliaDataSource dorbeliaDataSource = (DorbeliaDataSource) dataSourceRegistration.getRegisteredItem();
				try
				{
					KeyValDataSource datasource =
						InterfaceQuery.queryInterface(dorbeliaDataSource, KeyValDataSource.class);
					
					if (datasource != null)
					{
						// Endpoint configuration
						String endpoint = getKeyValue(datasource, "endpoint-url");
						String endpointConnectionTimeout = getKeyValue(datasource, "endpoint-connection-timeout");
						String endpointSocketTimeout = getKeyValue(datasource, "endpoint-socket-timeout");
						URL endpointUrl;
						// endpoint-url is the only required key. A value that is absent, empty or
						// not parseable by java.net.URL stops with CommandException.
						if(null==endpoint){
							throw new CommandException(
									"no endpoint-urldefined in datasource :" + datasourceName);
						}else{
							try{
								endpointUrl = new URL(endpoint);
							} 
							catch(MalformedURLException e){
								throw new CommandException(
										"endpoint-url defined in datasource :" + datasourceName + " is malformed",e);
							}
						}
						
						// An absent soap-version defaults to SOAP_1_1. Any other value must equal
						// one of the two constants exactly, case included, so 'soap_1_2' is
						// rejected.
						soapVersion = getKeyValue(datasource, "soap-version");
						if(null==soapVersion){
							soapVersion = SOAP_1_1;
						}else if(!soapVersion.equals(SOAP_1_1) && !soapVersion.equals(SOAP_1_2)){
							throw new CommandException(
									"soap-version defined in datasource :" + datasourceName + " must be either "+SOAP_1_1+" or "+SOAP_1_2);
						}

						boolean prependSlashToSOAPAction = DorbeliaBoolean.valueOf(getKeyValue(datasource,"prepend-slash-to-soap-action")).booleanValue();
						soapAction = getKeyValue(datasource,"soap-action");
						endpointDefinition = new EndpointDefinition(endpointUrl, soapVersion, endpointConnectionTimeout, endpointSocketTimeout, prependSlashToSOAPAction, soapAction);
						
						// Basic Auth Configuration
						String basicAuthentication = getKeyValue(datasource,"basic-authentication");
						
						// Basic authentication is enabled only when the value parses as true
						// ignoring case, for example 'TRUE'. Username and password may then still
						// be null if absent.
						if (basicAuthentication != null && Boolean.parseBoolean(basicAuthentication.toLowerCase()))
						{
							String username = getKeyValue(datasource,"username");
							String password = getKeyValue(datasource,"password");
							basicAuthCredsDef = new BasicAuthDefinition(username, password);
						}
						
						// HttpProxy Configuration
						String proxyHost = getKeyValue(datasource, "proxy-host");
						// A proxy is configured only when proxy-host is set; proxy-port falls back
						// to a fixed default string when it is absent or empty.
						if (proxyHost != null && !proxyHost.equals(""))
						{
							String proxyPort = getKeyValue(datasource, "proxy-port");
							if (proxyPort == null)
								proxyPort = "8080";
							httpProxyDefinition = new HttpProxyDefinition(proxyHost, proxyPort);
						}
						
						// SSL Trust Store Configuration
						String trustStoreLocation = getKeyValue(datasource, "truststore-location");
						// The trust store password is null when truststore-password is absent.
						if(null != trustStoreLocation && !trustStoreLocation.equals("")){
							String trustStorePassword = getKeyValue(datasource, "truststore-password");
							trustStoreDefinition = new SSLTrustStoreDefinition(trustStoreLocation,trustStorePassword);
						}
						// WS-Security configuration
						String wss = getKeyValue(datasource,"wss");
						// Boolean.parseBoolean returns false for null, so every absent WS-Security
						// flag reads as false; for example, a missing wss-must-understand leaves
						// mustUnderstand off.
						if(null!=wss && Boolean.parseBoolean(wss.toLowerCase())){
							boolean wssMustUnderstand = 
								Boolean.parseBoolean(getKeyValue(datasource,"wss-must-understand"));
							
							// Username token configuration
							String wssUsernameTokenUsername = getKeyValue(datasource,"wss-username-token-username");
							String wssUsernameTokenPassword = getKeyValue(datasource,"wss-username-token-password");
							boolean wssUsernameTokenPasswordDigest = 
								Boolean.parseBoolean(getKeyValue(datasource,"wss-username-token-password-digest"));
							boolean wssUsernameTokenNonceRequired = 
								Boolean.parseBoolean(getKeyValue(datasource,"wss-username-token-nonce-required"));
							boolean wssUsernameTokenCreatedTimestamp = 
								Boolean.parseBoolean(getKeyValue(datasource,"wss-username-token-created-timestamp"));
						
							wsSecurityDefinition = new WSSecurityDefinition();
							
							wsSecurityDefinition.setMustUnderstand(wssMustUnderstand);
							
							// A username token is added only when both username and password are
							// set; otherwise the WS-Security definition carries just the
							// mustUnderstand flag.
							if(null!=wssUsernameTokenUsername && null!=wssUsernameTokenPassword){
								WSSUsernameToken wssUsernameToken = new WSSUsernameToken();
								wssUsernameToken.setUsername(wssUsernameTokenUsername);
								wssUsernameToken.setPassword(wssUsernameTokenPassword);
								wssUsernameToken.setTimestamped(wssUsernameTokenCreatedTimestamp);
								wssUsernameToken.setNonceIncluded(wssUsernameTokenNonceRequired);
								// Without the digest flag, the token's password type is left as
								// WSSUsernameToken sets it.
								if(wssUsernameTokenPasswordDigest){
									wssUsernameToken.setPasswordType("PasswordDigest");
								}
								wsSecurityDefinition.setWssUsernameToken(wssUsernameToken);
							}
						}
						
						_log.debug("Configuration parameters loaded from a named KeyVal datasource (" + datasourceName +  ")");

						return new SoapClientDatasourceConfigurationDefinition(
								wsSecurityDefinition,
								httpProxyDefinition,
								endpointDefinition,
								basicAuthCredsDef,
								trustStoreDefinition);
					}
				}
				catch (UnsupportedInterfaceException e)
				{
					_log.error("The datasource provider does not support the required interface");
					throw new CommandException("The datasource provider does not support the required interface", e);
				}
			}
			throw new CommandException(
				"The datasource " + datasourceName + " does not exist or could not be created for this application instance");
		}
		else
		{
			throw new CommandException(
				"No datasource registration for name " + datasourceName + " this application instance");
		}
	}


	/**
	 * Fills the dataset from the service for the operation named in the context, building a new
	 * SoapClient from the datasource on every call. The context class loader is switched for the
	 * whole call and restored in the outer finally. The statistics exit event fires in the inner
	 * finally, so it pairs with the enter event on every path after it. Checked XML, SOAP and
	 * parser configuration failures are wrapped in DataBrokerException.
	 */
	public void populateDataset(Dataset dataset, PopulateDatasetContext context) throws DataBrokerException 
	{
		
		
		ClassLoader prior = Thread.currentThread().getContextClassLoader();
		try{
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			
			StatisticsManager stats = StatisticsHub.getStatisticsManager();
	
			stats.fireEnterEvent(
					"com/dorbelia/core/statistics/profiling/WebServiceDataBrokerPopulateCall",
					stats.getProfilingCategory("WebServiceDataBroker")
					);
			
			try
			{
				SoapClient soapClient = new SoapClient(
						collectDatasourceConfigurationProperties(_dataSourceName,context.getCurrentState()),
						_application);
				
				Document soapEnvelopeDocument = null;
				Document soapResponseDocument = null;
				
				
				// An unknown operation name fails before any workflow or SOAP call is made.
				SoapDatabrokerOperation targetOperation = _operations.get(context.getOperationName());
				if(null==targetOperation){
					throw new DataBrokerException("No Operation found by name :"+context.getOperationName());
				}
				
				Map<String,BoundParameter> boundParams;
				try
				{
					boundParams = makeBoundParams(context.getParameters(),targetOperation.getParameters());
				}
				catch (MissingParametersException ex)
				{
					throw new DataBrokerException("Operation '" + context.getOperationName() + "' called"
						+ " without required parameter(s) " + ex.makeCommaString());
				}
				
				// The pre workflow runs before the parameter XML is built, so the values it writes
				// into the 'parameters' dataset reach the request.
				Workflow preWorkflow = targetOperation.getPreWorkflow();
				
				if(preWorkflow!=null){
					runWorkflow(preWorkflow, dataset, context, boundParams);
				}
				
				// Transform input parameter Dataset into XML and send to the WS
				soapEnvelopeDocument = _documentBuilder.newDocument();
				DOMResult paramsXmlResult = new DOMResult(soapEnvelopeDocument);
				// Builds the <parameters> document from the bound parameters and the datasource
				// keys; the operation's input stylesheet then writes the SOAP envelope into
				// soapEnvelopeDocument.
				Document paramsXml = makeParamsXml(context, boundParams, context.getCurrentState());

				// Create a Transformer that writes to DorbeliaLogger
				Transformer inputTransformer =  createLoggedInputTransformer(targetOperation);
				
				try
				{				
					inputTransformer.transform(new DOMSource(paramsXml), paramsXmlResult);
					
				}
				catch (TransformerException e)
				{
					throw new DataBrokerException(e);
				}
				
				/**
				 * Here is where we add the SOAP invoke. Ultimately, we need a Document back.
				 */
				try
				{
					// Sends the envelope produced by the input transform and returns the response
					// as a DOM document, which the output stylesheet reads next.
					soapResponseDocument = soapClient.makeSoap(soapEnvelopeDocument);
				}
				catch (SOAPException e)
				{
					throw new DataBrokerException(e);
				}
				catch (TransformerException e)
				{
					throw new DataBrokerException(e);
				}
				
				// Get result set XML content
				Transformer outputTransformer = createLoggedOutputTransformer(targetOperation);
			    
				// The output stylesheet must produce a root element whose children are <row>
				// elements made of <field> and <view> elements, the shape that parseDataset and
				// mergeRowsToDatasetFromXml read.
				Document datasetXmlDoc = _documentBuilder.newDocument();
				DOMResult datasetXmlResult = new DOMResult(datasetXmlDoc);
				
				try
				{
					outputTransformer.transform(new DOMSource(soapResponseDocument), datasetXmlResult);
				}
				catch (TransformerException e)
				{
					throw new DataBrokerException(e);
				}
				
				// rebuild the dataset here - need to determine if we are adding or merging..
				if(null!=targetOperation.getMergeKeyField()){
					// With a merge key, rows matched by key are updated in place and the previous
					// current row is kept where it survives; without one, all rows are replaced.
					mergeRowsToDatasetFromXml(datasetXmlDoc,dataset,targetOperation.getMergeKeyField(),context.getCurrentState());
				}else{
					addRowsToDatasetFromXml(datasetXmlDoc,dataset,context.getCurrentState());
					// After a full replace the dataset is reset, whereas the merge path restores
					// the current row itself.
					dataset.reset();
				}
				
				Workflow postWorkflow = targetOperation.getPostWorkflow();
				
				// The post workflow sees the dataset already refilled and the parameters as the
				// pre workflow left them.
				if(postWorkflow!=null){
					runWorkflow(postWorkflow, dataset, context, boundParams);
				}
			}
			catch (UnsupportedOperationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (TransformerConfigurationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (SOAPException e)
			{
				throw new DataBrokerException(e);
			}
			catch (ParserConfigurationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (TransformerFactoryConfigurationError e) 
			{
				throw new DataBrokerException(e);
			}
			finally
			{
				stats.fireExitEvent(
						"com/dorbelia/core/statistics/profiling/WebServiceDataBrokerPopulateCall"
						);
			}
		}finally{
			Thread.currentThread().setContextClassLoader(prior);
		}
	}
	
	/**
	 * Sends one SOAP call per row whose commit action is CREATE, UPDATE or DELETE, in getAllRows
	 * order; rows with other actions are skipped. The first failure aborts the loop. Earlier rows
	 * are then already sent and cleared, while the failing row and later ones keep their commit
	 * actions. Class loader and statistics handling match populateDataset.
	 */
	public void storeDatasetChanges(Dataset dataset, StoreDatasetChangesContext storeDatasetChangesContext) 
		throws DataBrokerException
	  {
		
		ClassLoader prior = Thread.currentThread().getContextClassLoader();
		try{
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		
			StatisticsManager stats = StatisticsHub.getStatisticsManager();
	
			stats.fireEnterEvent(
					"com/dorbelia/core/statistics/profiling/WebServiceDataBrokerStoreDatasetChangesCall",
					stats.getProfilingCategory("WebServiceDataBroker")
					);
			
			try
			{
				SoapClient soapClient = new SoapClient(
						collectDatasourceConfigurationProperties(_dataSourceName,storeDatasetChangesContext.getCurrentState()),
						_application);
				
				for (DatasetRow row : dataset.getAllRows())
				{
					SoapDataBrokerStoreOperation storeOp = null;
					
					// Every row must be commit-aware; a plain row aborts the store at that point.
					if (!(row instanceof CommitAwareDatasetRow))
					{
						String msg = "SoapDatabroker expects to operate on rows of type '"+CommitAwareDatasetRow.class.getSimpleName()+"'.";
						throw new DataBrokerException(msg);
					}
	
					CommitAwareDatasetRow commitRow = (CommitAwareDatasetRow) row;
					// save the commit action key here because it may change below
					CommitAction action = commitRow.getCommitAction();
	
					switch (action)
					{
						case DELETE:
							storeOp = _delete;
							break;
							
						case CREATE:
							storeOp = _create;
							break;

						case UPDATE:
							storeOp = _update;
							break;
							
						// Rows with any other commit action get no call and their action is not
						// cleared.
						default:
							continue;
					}
					
					// A definition with no entry for this action leaves the field null, which is
					// reported here instead of skipping the row.
					if (storeOp == null)
					{
						throw new DataBrokerException("commit action "+action+" not found");
					
					}
	
					// Parameters are bound afresh for each row from the context's parameters, so
					// values a workflow wrote for one row do not carry into the next.
					Map<String, BoundParameter> boundParams;
					try
					{
						boundParams = makeBoundParams(
								storeDatasetChangesContext.getParameters(),
								_brokerDef.getStoreOperations().getParameters());
					}
					catch (MissingParametersException ex)
					{
						throw new DataBrokerException("Store Operation called"
							+ " without required parameter(s) " + ex.makeCommaString());
					}
	
					if (_storePreWorkflow != null)
					{
						// The workflow receives the whole dataset, not only the current row being
						// stored.
						runCommitWorkflow(
								_storePreWorkflow, dataset, storeDatasetChangesContext, boundParams);
					}
					
					// Built after the pre workflow, so its parameter changes are included.
					Document paramsXml = makeStoreParamsXml(boundParams, row, storeDatasetChangesContext.getCurrentState());
					
					Document soapEnvelopeDocument = _documentBuilder.newDocument();
					Document soapResponseDocument = null;
					
					DOMResult paramsXmlResult = new DOMResult(soapEnvelopeDocument);
					
					// Unlike in populateDataset, the store input transformer is used as the
					// operation returns it, without the logging message emitter.
					Transformer inputTransformer =  storeOp.getInputTransformer();
					
					try
					{				
						inputTransformer.transform(new DOMSource(paramsXml), paramsXmlResult);
						
					}
					catch (TransformerException e)
					{
						throw new DataBrokerException(e);
					}
					
					/**
					 * Here is where we add the SOAP invoke. Ultimately, we need a Document back.
					 */
					try
					{
						soapResponseDocument = soapClient.makeSoap(soapEnvelopeDocument);
					}
					catch (SOAPException e)
					{
						throw new DataBrokerException(e);
					}
					catch (TransformerException e)
					{
						throw new DataBrokerException(e);
					}
					
					// A failure that the service reports inside a successful SOAP response becomes
					// an exception here. This happens before the post workflow runs and before the
					// row's commit action is cleared.
					parseResponseForError(soapResponseDocument, storeOp.getErrorTransformer());
					
					if (_storePostWorkflow != null)
					{
						runCommitWorkflow(
							_storePostWorkflow, dataset, storeDatasetChangesContext, boundParams);
					}
					
					// Cleared only after the call and both workflows succeed, so a row that failed
					// still carries its action for a later store.
					commitRow.clearCommitAction();
				}
				
			}
			catch (UnsupportedOperationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (TransformerConfigurationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (SOAPException e)
			{
				throw new DataBrokerException(e);
			}
			catch (ParserConfigurationException e)
			{
				throw new DataBrokerException(e);
			}
			catch (TransformerFactoryConfigurationError e) 
			{
				throw new DataBrokerException(e);
			}
			finally
			{
			
				stats.fireExitEvent(
						"com/dorbelia/core/statistics/profiling/WebServiceDataBrokerStoreDatasetChangesCall"
						);
			}
		}finally{
			Thread.currentThread().setContextClassLoader(prior);
		}
	  }

	public void callOperation(CallOperationContext callOperationContext) throws DataBrokerException 
	{
		throw new DataBrokerException("Not Implemented");
	}

	private Document makeParamsXml(PopulateDatasetContext context,  Map<String,BoundParameter> sentParamsMap, State s) 
	{
		Document paramsXmlDoc = _documentBuilder.newDocument();
		
		Element root = paramsXmlDoc.createElement("parameters");

		for (String key : sentParamsMap.keySet())
		{
			try
			{
				BoundParameter boundParameter = sentParamsMap.get(key);
				if ("dataset".equals(boundParameter.getDefinition().getType()))
				{
					Dataset dataset = context
					.getCurrentState().getApplicationState().getDatasetStack()
					.findDataset(boundParameter.getValue());
					root.appendChild(makeDatasetXml(paramsXmlDoc, dataset));
				}
				else
				{
					Element param = paramsXmlDoc.createElement("parameter");
					
					param.setAttribute("name", key);
					param.setAttribute("value", boundParameter.getValue());
					
					root.appendChild(param);
					continue;
				}
			}
			catch (BoundParameter.NoParameterDefinitionException e)
			{
				// parameters without a definition are left out
			}
		}
		
		// Read again for each request; when the datasource cannot be read this throws
		// CommandException instead of leaving the element out.
		Map<String,String> datasourceData = collectDatasourceConfigurationPropertiesAsMap(_dataSourceName,s);
		
		if (!datasourceData.isEmpty())
		{
			Element datasourceEl = paramsXmlDoc.createElement("datasource");
			_log.debug("creating datasource element in parameters xml");
			for (Map.Entry<String,String> e : datasourceData.entrySet())
			{
				if (e.getValue() == null || "".equals(e.getValue()))
					continue;
				else{
					Element keyEl = paramsXmlDoc.createElement("key");
					_log.debug("creating key element in datasource xml name:"+e.getKey());
					keyEl.setAttribute("name", e.getKey());
					keyEl.setAttribute("value", e.getValue());
					datasourceEl.appendChild(keyEl);
				}
			}
			root.appendChild(datasourceEl);
		}else{
			_log.debug("datasource key value pair data is empty");
		}
		
		paramsXmlDoc.appendChild(root);
		
		return paramsXmlDoc;
	}

	/**
	 * Produces <dataset name=...> with nested rows. For example, a dataset 'orders' with one row
	 * {id=7} and a non-empty child view 'lines' gives <dataset name='orders'><row><field name='id'
	 * value='7'/><view name='lines'><row>...</row></view></row></dataset>.
	 */
	private Element makeDatasetXml(Document paramsXmlDoc, Dataset dataset) 
	{
		Element datasetElement = paramsXmlDoc.createElement("dataset");
		
		datasetElement.setAttribute("name", dataset.getName());
		return makeDatasetXmlHierarchy(paramsXmlDoc, datasetElement, dataset);
	}
	
	/**
	 * Walks the rows by moving the dataset's current row index, so a dataset with rows is left on
	 * its last row. Child views are fetched after each row is made current and are written only
	 * when they have rows, recursing with a <view> element in place of <dataset>.
	 */
	private Element makeDatasetXmlHierarchy(Document paramsXmlDoc, Element datasetElement, Dataset dataset)
	{
		List<String> childViewDatasetKeys = dataset.getAllChildViewDatasetKeys();
		
		for (int i = 0; i < dataset.getRowCount(); i++)
		{
			dataset.setCurrentRowIndex(i);
			DatasetRow row = dataset.getCurrentRow();
			
			Element rowElement = paramsXmlDoc.createElement("row");
			
			for (Field field :row)
			{
				Element fieldElement = paramsXmlDoc.createElement("field");
				
				fieldElement.setAttribute("name",field.getName());
				fieldElement.setAttribute("value",field.getValue());

				rowElement.appendChild(fieldElement);
			}
			
			for (String key : childViewDatasetKeys)
			{
				Dataset childDatasetView = dataset.getChildDatasetView(key);
				if (childDatasetView.getRowCount() > 0)
				{
					Element viewElement = paramsXmlDoc.createElement("view");
					viewElement.setAttribute("name", key);
					
					rowElement.appendChild(makeDatasetXmlHierarchy(paramsXmlDoc, viewElement, childDatasetView));
				}
			}

			datasetElement.appendChild(rowElement);
		}
		
		return datasetElement;
	}

	private Document makeStoreParamsXml(
			Map<String, BoundParameter> sentParamsMap,
			DatasetRow datasetRow,
			State s)
	{
		Document paramsXmlDoc = _documentBuilder.newDocument();
		
		Element root = paramsXmlDoc.createElement("store");

		Element params = paramsXmlDoc.createElement("parameters");
		Element row = paramsXmlDoc.createElement("row");
		
		for (String fieldName : datasetRow.getFieldNames()){
			Element field = paramsXmlDoc.createElement("field");
			field.setAttribute("name", fieldName);
			field.setAttribute("value", datasetRow.getField(fieldName));
			row.appendChild(field);
		}

		root.appendChild(row);

		for (String key : sentParamsMap.keySet())
		{
			Element param = paramsXmlDoc.createElement("parameter");
			
			param.setAttribute("name", key);
			param.setAttribute("value", sentParamsMap.get(key).getValue());
			
			params.appendChild(param);
		}
		
		root.appendChild(params);
		
		Map<String,String> datasourceData = collectDatasourceConfigurationPropertiesAsMap(_dataSourceName,s);
		
		if (!datasourceData.isEmpty())
		{
			Element datasourceEl = paramsXmlDoc.createElement("datasource");

			for (Map.Entry<String,String> e : datasourceData.entrySet())
			{
				if (e.getValue() == null || "".equals(e.getValue()))
					continue;
				else{
					Element keyEl = paramsXmlDoc.createElement("key");
					keyEl.setAttribute("name", e.getKey());
					keyEl.setAttribute("value", e.getValue());
					datasourceEl.appendChild(keyEl);
				}
			}
			root.appendChild(datasourceEl);
		}
		
		paramsXmlDoc.appendChild(root);
		
		return paramsXmlDoc;
	}
	
	/**
	 * Runs the store operation's error stylesheet over the SOAP response and reads the first
	 * <response> element it produces. If there is no such element it throws DataBrokerException. A
	 * success attribute ending in 'false' throws SoapDataBrokerException carrying the message
	 * attribute. Anything else, including a missing success attribute, which DOM returns as an
	 * empty string, counts as success.
	 */
	private void parseResponseForError(Document document, Transformer transformer) throws DataBrokerException 
	{
		Document result = _documentBuilder.newDocument();
		
		DOMResult domResult = new DOMResult(result);
		
		try
		{
			transformer.transform(new DOMSource(document), domResult);
		}
		catch (TransformerException e)
		{
			throw new DataBrokerException("Could not transform transform store operation response ", e);
		}
		
		NodeList response = result.getElementsByTagName("response");
		if(response.getLength()<1)
			throw new DataBrokerException("could not parse response to store operation");
		
		Element responseEl = (Element)response.item(0);
		if(responseEl.getAttribute("success").endsWith("false")){
			throw new SoapDataBrokerException(responseEl.getAttribute("message"));
		}
	}
	
	/**
	 * Full replace: existing rows are deleted before parsing, so rows absent from the response
	 * disappear.
	 */
	private void addRowsToDatasetFromXml(Document datasetXmlDoc, Dataset dataset, State state) throws DataBrokerException {
		dataset.deleteAllRows();
		Element docEl =  datasetXmlDoc.getDocumentElement();
		parseDataset(docEl,dataset,state);
	}
	

	/**
	 * Every child node is cast to Element, so the input must contain only element children: <row>
	 * elements, each holding <field name value> elements and nested <view name> elements parsed
	 * recursively into child datasets. Any other element name throws DataBrokerException.
	 */
	private void parseDataset(Element datasetElement,Dataset dataset, State state) throws DataBrokerException
	{
		NodeList rows = datasetElement.getChildNodes();
		
		for (int i = 0; i < rows.getLength(); i++)
		{
			Element rowElement = (Element) rows.item(i);
			
			if (!"row".equals(rowElement.getNodeName()))
			{
				throw new DataBrokerException("Expecting <row>, got: " + rowElement.getNodeName());
			}
			
			DatasetRow row = dataset.createRow();
			
			NodeList elements = rowElement.getChildNodes();
			for (int j = 0; j < elements.getLength(); j++)
			{
				Element element = (Element) elements.item(j);
				
				if ("field".equals(element.getNodeName()))
				{
					row.setField(element.getAttribute("name"), element.getAttribute("value"));
				}
				else if ("view".equals(element.getNodeName()))
				{
					Dataset childDataset = findOrCreateChildDatasetView(element,dataset,state); 
					parseDataset(element, childDataset, state);
				}
				else
				{
					throw new DataBrokerException("Expecting <field> or <view>, got: " + element.getNodeName());
				}
			}
		}
	}
	/**
	 * Reuses the existing child view with the view's name; otherwise creates a child dataset named
	 * '<parent>/<key>', so parent 'orders' and view 'lines' give 'orders/lines'.
	 */
	private Dataset findOrCreateChildDatasetView(Element element, Dataset dataset, State state){

		String childKey = element.getAttribute("name");
		String childName = dataset.getName() + "/" + childKey;

		if( dataset.getAllChildViewDatasetKeys().contains(childKey) ){
			return dataset.getChildDatasetView(childKey);
		}
		
		return DatasetOperations.createChildDatasetAndView(
					state, dataset,
					dataset, childKey, childName, null);
	}
	
	
	/**
	 * Merges the response rows into the dataset by a key field. The first pass maps each non-empty
	 * key to its row and marks keyless rows for deletion; a repeated key aborts. The second pass
	 * updates the row whose key matches, removing it from the map, and creates a new row
	 * otherwise. Rows still in the map and keyless rows are then deleted. Example: existing keys
	 * A, B and one blank, with response keys A and C, update A, create C, and delete B and the
	 * blank row.
	 */
	private void mergeRowsToDatasetFromXml(Document datasetXmlDoc,
			Dataset dataset, String mergeKeyField, State state) throws DataBrokerException
			{
		HashMap<String,DatasetRow> idMap = new HashMap<String,DatasetRow>();
		List<DatasetRow> rowsToDelete = new ArrayList<DatasetRow>();
		String currentRowId = "";
		// The current row is remembered by row ID so that it can be made current again after the
		// merge.
		if(null!=dataset.getCurrentRow()){
			currentRowId = dataset.getCurrentRow().getRowID();
		}
		String idResultValue = "";
		for(DatasetRow d : dataset.getAllRows()){
			String idFieldValue = d.getField(mergeKeyField);
			if(idFieldValue!=null && !idFieldValue.equals("")){
				if(idMap.containsKey(idFieldValue)){
					throw new DataBrokerException(
							"Merging on field: "+mergeKeyField+
							" - Second row encountered with value '"+idFieldValue+"'");
				}
				idMap.put(idFieldValue, d);
			}else{
				rowsToDelete.add(d);
			}
		}
		NodeList rows = datasetXmlDoc.getDocumentElement().getChildNodes();
	
		// for each row in the xml..
		for (int i = 0; i < rows.getLength(); i++)
		{
			Element rowElement = (Element) rows.item(i);
	
			if (!"row".equals(rowElement.getNodeName()))
			{
				throw new DataBrokerException("Expecting <row>, got: " + rowElement.getNodeName());
			}
	
			// this is the row to act upon
			DatasetRow row;
			
			NodeList elements = rowElement.getChildNodes();
			
			// determine if this is insert or merge
			// search for keyfield in children 
	
			idResultValue = getKeyFieldFromFieldNodes(mergeKeyField, elements);
			
			// A response row with no key field, or with an empty key, never matches because the
			// map holds only non-empty keys, so it becomes a new row.
			if(null!=idResultValue && idMap.containsKey(idResultValue))
			{
				row = idMap.get(idResultValue);
				row.makeCurrentRow();
				// remove this value from idMap later we will refer to it as the list of stuff that needs deleting
				idMap.remove(idResultValue);
			}
			else
			{
				// add a new row
				row = dataset.createRow();
			}
	
			for (int j = 0; j < elements.getLength(); j++)
			{
				Element element = (Element) elements.item(j);
				
				if ("field".equals(element.getNodeName()))
				{
					row.setField(element.getAttribute("name"), element.getAttribute("value"));
				}
	
				else if ("view".equals(element.getNodeName()))
				{
					Dataset childDataset = findOrCreateChildDatasetView(element, dataset, state);
					// Each view of a merged row is cleared and refilled from the response, not
					// merged by key.
					childDataset.deleteAllRows();
					
					parseDataset(element, childDataset, state);
				}
	
				else
				{
					throw new DataBrokerException("Expecting <field> or <view>, got: " + element.getNodeName());
				}
			}
		}
		// go ahead and delete the rows we haven't received merge data for in the second pass
		for(DatasetRow r : rowsToDelete)
		{
			dataset.deleteRow(r.getDatasetRowIndex());
		}
		
		for(DatasetRow r : idMap.values())
		{
			dataset.deleteRow(r.getDatasetRowIndex());
		}
		// If the remembered row survived the merge it becomes current again; otherwise the dataset
		// is reset.
		boolean currentRowStillExists = false;
		
		for(DatasetRow r : dataset.getAllRows())
		{
			if(r.getRowID().equals(currentRowId))
			{
				dataset.setCurrentRowIndex(r.getDatasetRowIndex());
				currentRowStillExists = true;
			}
		}
		
		if(!currentRowStillExists)
		{
			dataset.reset();
		}
		}
	/**
	 * Returns the value of the first <field> whose name equals the key field, or null when no
	 * field matches; like parseDataset, it casts every child node to Element.
	 */
	private String getKeyFieldFromFieldNodes(String keyField, NodeList elements)
	{
		for (int j = 0; j < elements.getLength(); j++)
		{
			Element element = (Element) elements.item(j);
			if ("field".equals(element.getNodeName()) && element.getAttribute("name").equals(keyField))
			{
				return element.getAttribute("value");
			}
		}
		return null;
	}
	/**
	 * Diagnostics gathered while building the broker; since the constructor throws on any error, a
	 * constructed broker holds only non-error diagnostics here.
	 */
	public ResourceCompilationInfo getCompilationInfo() {
		return _compilationInfo;
	}
	
	/**
	 * Carries every missing mandatory parameter definition, so that one message can name them all.
	 */
	private static class MissingParametersException extends Exception
	{
		private static final long serialVersionUID = 0L;
		
		public MissingParametersException(List<ParameterDefinition> missingParams)
		{
			this.missingParameters = missingParams;
		}
		
		private final List<ParameterDefinition> missingParameters;
		
		/**
		 * Joins the names with a bare comma, so a and b give 'a,b'; an empty list gives an empty
		 * string.
		 */
		public String makeCommaString()
		{
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (ParameterDefinition def : missingParameters)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					result.append(",");
				}
				result.append(def.getName());
			}
			return result.toString();
		}
	}
	public String getDataSourceName() {
		return _dataSourceName;
	}
	
	/**
	 * Installs the logging message emitter on the operation's own transformer and returns that
	 * same object, so the emitter stays on it for later calls.
	 */
	private Transformer createLoggedInputTransformer(SoapDatabrokerOperation operation)
	{
		Transformer transformer = operation.getInputTransformer();

		createLoggedTransformer(transformer, "input: ");
		
		return transformer;
	}
	
	private Transformer createLoggedOutputTransformer(SoapDatabrokerOperation operation)
	{
		Transformer transformer = operation.getOutputTransformer();
		createLoggedTransformer(transformer, "output: ");
		return transformer;
	}
	
	/**
	 * The cast to Saxon's Controller requires the transformer to be a Saxon one. Messages the
	 * stylesheet emits with xsl:message go to a logger stream tagged with the prefix, for example
	 * 'input: ', and are written without an XML declaration. A configuration failure is rethrown
	 * as DorbeliaRuntimeException.
	 */
	private void createLoggedTransformer(Transformer transformer, String prefix) {
		Controller controller = (Controller)transformer;
		MessageEmitter receiver = new MessageEmitter();
		
		try
		{
			receiver.setOutputStream(new DorbeliaLoggerOutputStream(prefix));

			Properties outputProperties = receiver.getOutputProperties();
			if (outputProperties == null)
				outputProperties = new Properties();
			outputProperties.put("omit-xml-declaration", "true");
			receiver.setOutputProperties(outputProperties);
		}
		catch (XPathException e)
		{
			throw new DorbeliaRuntimeException("Failed to configure transformer", e);
		}

		controller.setMessageEmitter(receiver);
	}
	
	/**
	 * Binds the rules file to each dataset bound to this broker, using the binding's state,
	 * parameters and binding ID; with no rules configured it does nothing. Rule failures are
	 * wrapped in DataBrokerException naming the dataset.
	 */
	@Override
	public void onDatasetBound(Dataset dataset, DatasetBindingContext context) throws DataBrokerException {
		
		if (_rules != null && _rules.length() > 0)
		{
			ResourceFile rulesFile = _resourceDirectory.getFile(_rules);

			try
			{
				DataRuleUtil.bindDataRules(
						dataset,
						context.getCurrentState(),
						context.getParameters(),
						rulesFile,
						context.getBindingID());
			}
			catch (DataRuleUtil.DataRuleException e)
			{
				throw new DataBrokerException("Unable to bind rules to Dataset: '" + dataset.getName() + "'", e);
			}
		}
	}
}
