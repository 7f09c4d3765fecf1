/*
 * Runs a broker workflow in a fresh State built beside the caller's. WorkflowRunContext bundles
 * the caller's State, the named datasets, the bound parameters and the request. runWorkflow builds
 * a new entry-point state, copies the needed datasets and a parameters row into it, runs the
 * workflow command to completion, then copies the parameters row back into the bound parameters.
 * makeBoundParameters prepares those parameters from raw strings and their definitions, and
 * buildBrokerWorkflow compiles the workflow XML from the broker's resources, reporting problems as
 * diagnostics.
 */
package com.dorbelia.framework.databroker.datasetfile;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.DatasetStack;
import com.dorbelia.core.dataset.Field;
import com.dorbelia.core.dataset.NoSuchDatasetException;
import com.dorbelia.core.dataset.unbound.UnboundDataset;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.exceptions.CannotCreateWorkflowException;
import com.dorbelia.core.exceptions.CommandException;
import com.dorbelia.core.execution.StackExecutor;
import com.dorbelia.core.execution.TerminationReason;
import com.dorbelia.core.execution.error.ErrorDetails;
import com.dorbelia.core.request.DorbeliaRequest;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.state.ApplicationState;
import com.dorbelia.core.state.RequestState;
import com.dorbelia.core.state.State;
import com.dorbelia.core.timeline.CommandTimeline;
import com.dorbelia.core.workflow.Workflow;
import com.dorbelia.core.workflow.WorkflowCreationRecord;
import com.dorbelia.framework.databroker.soap.BrokerWorkflowRequest;
import com.dorbelia.framework.databroker.soap.BrokerWorkflowRequestState;
import com.dorbelia.framework.databroker.soap.BrokerWorkflowResponse;
import com.dorbelia.framework.databroker.soap.operation.BoundParameter;
import com.dorbelia.framework.datarule.workflow.DorbeliaDataRuleRequest;
import com.dorbelia.framework.dataset.unbound.RenamedUnboundDatasetView;
import com.dorbelia.framework.diagnostics.ResourceDiagnosticMask;
import com.dorbelia.framework.workflow.WorkflowCreator;
import com.dorbelia.framework.xml.compilation.def.XMLElementAttributeDefinition;
import com.dorbelia.framework.xml.workflow.XMLResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowExecutor {


  /**
   * Holder with no setters for everything one run needs; the first two public constructors default
   * the parameters dataset name to "parameters", the request to a BrokerWorkflowRequest wrapping
   * the caller's current request, and, where not given, the extra datasets to an empty list.
   */
  public static class WorkflowRunContext {
    private State _state;
    private Map<String, UnboundDataset> _datasets;
    private Workflow _workflow;
    private Map<String, BoundParameter> _parameters;
    /**
     * Name under which the parameters dataset is created in the new state and read back after the
     * run.
     */
    private String _parameterDataset;
    private DorbeliaRequest _request;
    private List<UnboundDataset> _additionalDatasets;

    public WorkflowRunContext(Workflow workflow, Map<String, UnboundDataset> datasets, State state, Map<String, BoundParameter> parameters) {
      this(workflow, datasets, state, parameters, "parameters", new BrokerWorkflowRequest(state.getRequestState().getCurrentRequest()), Collections.<UnboundDataset>emptyList());
    }

    public WorkflowRunContext(Workflow workflow, Map<String, UnboundDataset> datasets, State state, Map<String, BoundParameter> parameters,List<UnboundDataset> extraDatasets) {
      this(workflow, datasets, state, parameters, "parameters", new BrokerWorkflowRequest(state.getRequestState().getCurrentRequest()), extraDatasets);
    }

    public WorkflowRunContext(Workflow workflow, Map<String, UnboundDataset> datasets, State state, Map<String, BoundParameter> parameters,
        String parametersDataset, DorbeliaDataRuleRequest request) {
      this(workflow, datasets, state, parameters, parametersDataset, request, Collections.<UnboundDataset>emptyList());
    }

    private WorkflowRunContext(Workflow workflow, Map<String, UnboundDataset> datasets, State state, Map<String, BoundParameter> parameters,
        String parametersDataset, DorbeliaRequest request,List<UnboundDataset> additionalDatasets) {
      this._workflow = workflow;
      this._datasets = datasets;
      this._state = state;
      this._parameters = parameters;
      this._parameterDataset = parametersDataset;
      this._request = request;
      _additionalDatasets = additionalDatasets;
    }



    public State getState() {
      return _state;
    }

    public Map<String, UnboundDataset> getDatasets() {
      return _datasets;
    }

    public Workflow getWorkflow() {
      return _workflow;
    }

    public Map<String, BoundParameter> getParameters() {
      return _parameters;
    }

    public String getParameterDataset() {
      return _parameterDataset;
    }

    public DorbeliaRequest getRequest() {
      return _request;
    }

    public List<UnboundDataset> getAdditionalDatasets() {
      return _additionalDatasets;
    }
  }

  /**
   * Built once with the given class loader and reused by every buildBrokerWorkflow call.
   */
  private WorkflowCreator _workflowCreator;
  private Dorbelia _dorbelia;
  private Application _application;

  public WorkflowExecutor(Dorbelia dorbelia, Application application, ClassLoader classLoader) {
    _application = application;
    _dorbelia = dorbelia;
    _workflowCreator = new WorkflowCreator(_dorbelia, _application, classLoader);

  }

  /**
   * The new entry-point State gets a request state that pairs the context's request with a fresh
   * BrokerWorkflowResponse and keeps the caller's authenticated user. The run succeeds only when
   * it ends with TIMELINE_STACK_EMPTY and the response holds no error; only then are parameters
   * copied back and the new state returned. Any other outcome throws CommandException, wrapping
   * the response's throwable when there is one, else naming the termination reason.
   */
  public State runWorkflow(WorkflowRunContext context) {
    RequestState currentRequestState = context.getState().getRequestState();
    BrokerWorkflowResponse brokerResponse = new BrokerWorkflowResponse();
    RequestState executionRequestState = new BrokerWorkflowRequestState(context.getRequest(), brokerResponse, currentRequestState.getAuthenticatedUser());
    State workflowExecutionState = context.getState().getCurrentApplicationInstance().getEntryPointStateFactory().createApplicationEntryPointState(executionRequestState);
    initializePopulateState(workflowExecutionState, context);
    // Population comes first so the datasets and parameters row exist before the command's
    // timeline is pushed and run.
    workflowExecutionState.getExecutionState().pushTimeline(new CommandTimeline(context.getWorkflow().getCommand()));
    TerminationReason reason = StackExecutor.runUntilTerminated(workflowExecutionState);
    if (TerminationReason.TIMELINE_STACK_EMPTY.equals(reason)) {
      if (!brokerResponse.hasError()) {
        updateBoundParametersFromState(workflowExecutionState, context.getParameters(), context.getParameterDataset());
        return workflowExecutionState;
      }
    }
    ErrorDetails errorDetails = brokerResponse.getErrorDetails();
    if (errorDetails != null) {
      throw new CommandException("Error executing workflow '" + context.getWorkflow().getName() + "'", errorDetails.getThrowable());
    }
    else {
      throw new CommandException("Error executing workflow '" + context.getWorkflow().getName() + "': "
        + "stack execution terminated with unexpected reason " + reason);
    }
  }



  /**
   * Copies the current row of the named dataset back into parameters, so the caller's map is
   * changed in place and must be mutable. A field matching an existing key updates that
   * BoundParameter's value; any other field adds a new BoundParameter with a null definition.
   * Nothing changes when the lookup gives null or the dataset has no current row.
   */
  protected void updateBoundParametersFromState(State state, Map<String, BoundParameter> parameters, String parametersName) {
    Dataset parametersDs = state.getApplicationState().getDatasetStack().findDataset(parametersName);
    if (null != parametersDs && null != parametersDs.getCurrentRow()) {
      for (Field field : parametersDs.getCurrentRow()) {
        BoundParameter p = parameters.get(field.getName());
        if (p == null) {
          parameters.put(field.getName(), new BoundParameter(field.getValue(), null));
        }
        else {
          p.setValue(field.getValue());
        }
      }
    }
  }

  /**
   * For each definition a supplied value wins, else its default; a mandatory one with neither is
   * recorded as missing, and an optional one is left out. Supplied names with no definition are
   * kept with a null definition. Example: supplied {a=1, x=9} with definitions a, b (default 2)
   * and mandatory c gives a=1, b=2, x=9, then throws MissingParameterException listing c. All
   * missing ones are collected first, so one exception reports them all.
   */
  public HashMap<String, BoundParameter> makeBoundParameters(Map<String, String> parameters, Collection<? extends XMLElementAttributeDefinition> definedParameters)
      throws MissingParameterException {
    // Matched names are removed from this copy, leaving the caller's map untouched and only
    // undefined names for the loop below.
    Map<String, String> paramCopy = new HashMap<String,String>(parameters);
    List<XMLElementAttributeDefinition> missingParameters = new ArrayList<XMLElementAttributeDefinition>();
    HashMap<String,BoundParameter> result = new HashMap<String,BoundParameter>();
    for (XMLElementAttributeDefinition def : definedParameters) {
      if (paramCopy.containsKey(def.getName())) {
        result.put(def.getName(), new BoundParameter(paramCopy.get(def.getName()), def));
        paramCopy.remove(def.getName());
      }
      else if (def.getDefaultValue() != null) {
        result.put(def.getName(), new BoundParameter(def.getDefaultValue(), def));
      }
      else if (def.isMandatory()) {
        missingParameters.add(def);
      }
    }
    for (Map.Entry<String, String> e : paramCopy.entrySet()) {
      result.put(e.getKey(), new BoundParameter(e.getValue(), null));
    }
    if (missingParameters.size() > 0) {
      throw new MissingParameterException(missingParameters);
    }
    return result;
  }

  /**
   * Fills the new state in order: a "context" dataset whose single row maps each context key to
   * its dataset's name; copies of those datasets and the additional ones; the parameters dataset
   * with one row of values; datasets named by "dataset"-type parameters, under the parameter's
   * name; and the caller's "authentication" dataset if found. With null parameters the parameters
   * dataset still gets an empty row, but every later step, the authentication copy included, is
   * skipped.
   */
  protected void initializePopulateState(State workflowExecutionState, WorkflowRunContext context) {
    State currentState = context.getState();
    // create context dataset and rows
    ApplicationState appState = workflowExecutionState.getApplicationState();
    Dataset contextDs = appState.getDatasetStack().createDataset("context", null);
    DatasetRow contextDsRow = contextDs.createRow();
    for (Map.Entry<String, UnboundDataset> entry : context.getDatasets().entrySet()) {
      String datasetName = entry.getValue().getName();

      contextDsRow.setField(entry.getKey(), datasetName);
      UnboundDataset unboundDs = entry.getValue();
      addDatasetToNewState(currentState, workflowExecutionState, unboundDs);
    }
    for (UnboundDataset extraDataset:context.getAdditionalDatasets()){
      addDatasetToNewState(currentState, workflowExecutionState, extraDataset);
    }

    // add parameters as row and as bound params
    Dataset params = appState.getDatasetStack().createDataset(context.getParameterDataset(), null);
    DatasetRow paramsRow = params.createRow();
    if (null == context.getParameters())
      return;
    for (Map.Entry<String, BoundParameter> e : context.getParameters().entrySet()) {
      paramsRow.setField(e.getKey(), e.getValue().getValue());
    }
    // add datasets referenced by 'dataset' parameters under the parameter name
    for (Map.Entry<String, BoundParameter> e : context.getParameters().entrySet()) {
      try {
        // Parameters without a definition, such as the undefined names kept by
        // makeBoundParameters, raise NoParameterDefinitionException here and are skipped.
        if (e.getValue().getDefinition().getType().equals("dataset")) {

          try {
            addRenamedDatasetToNewState(currentState, e.getValue().getValue(), workflowExecutionState, e.getKey());
          }
          catch (NoSuchDatasetException nsd) {
            // Rethrown to name the parameter and the dataset it referred to; the original
            // exception is not attached.
            throw new NoSuchDatasetException("The '" + e.getKey() + "' parameter of type 'dataset' refers to dataset '" + e.getValue().getValue()
                + "' which does not exist");
          }
        }
      }
      catch (BoundParameter.NoParameterDefinitionException e1) {
        // no definition in fact so we don't have to worry about not finding the dataset
      }
    }
    // add the authentication dataset if there is one
    Dataset authDataset;
    try {
      // A caller state without an authentication dataset is not an error; the copy is simply
      // skipped.
      authDataset = currentState.getApplicationState().getDatasetStack().findDataset("authentication");
      addDatasetToNewState(currentState, workflowExecutionState, authDataset.getUnboundDataset());
    }
    catch (NoSuchDatasetException ex) {
    }

  }

  /**
   * Copies the dataset named originalDatasetName from the current state under newDatasetName
   * through a RenamedUnboundDatasetView, or as a plain copy when both names match. The renamed
   * dataset is added without checking for an existing one of that name, and only the original's
   * parent, not its children, follows it.
   */
  private void addRenamedDatasetToNewState(State currentState, String originalDatasetName, State brokerState, String newDatasetName) {
    Dataset originalDataset = currentState.getApplicationState().getDatasetStack().findDataset(originalDatasetName);
    UnboundDataset originalUnbound = originalDataset.getUnboundDataset();
    if (originalDatasetName.equals(newDatasetName)) {
      addDatasetToNewState(currentState, brokerState, originalUnbound);
      return;
    }
    RenamedUnboundDatasetView renamedUnboundDataset = new RenamedUnboundDatasetView(newDatasetName, originalUnbound);
    Dataset renamedDataset = renamedUnboundDataset.makeDataset(brokerState);
    brokerState.getApplicationState().getDatasetStack().addDataset(renamedDataset);
    Dataset parent = originalDataset.getParentDataset();
    if (parent != null) {
      addDatasetToNewState(currentState, brokerState, parent.getUnboundDataset());
    }
  }

  /**
   * Copies a dataset and, recursively, its parent, children and child views into the broker state,
   * resolving each related dataset by ID in the current state. The name check makes each dataset
   * copied once and ends parent-child loops: copying child C adds C, then its parent P, whose
   * child list leads back to C, already present.
   */
  private void addDatasetToNewState(State currentState, State brokerState, UnboundDataset dataset) {
    DatasetStack datasetStack = brokerState.getApplicationState().getDatasetStack();
    try {
      datasetStack.findDataset(dataset.getName());
      return;
    }
    catch (NoSuchDatasetException e) {
      // we just carry on
    }
    Dataset ds = dataset.makeDataset(brokerState);
    datasetStack.addDataset(ds);
    String parentID = dataset.getParentID();
    if (null != parentID) {
      addDatasetToNewState(currentState, brokerState, currentState.getApplicationState().getDatasetStack().findDatasetByID(parentID).getUnboundDataset());
    }
    for (String childDSName : dataset.getAllChildDatasetKeys()) {
      String childID = dataset.getChildDatasetID(childDSName);
      UnboundDataset childDataset = currentState.getApplicationState().getDatasetStack().findDatasetByID(childID).getUnboundDataset();
      addDatasetToNewState(currentState, brokerState, childDataset);
    }
    for (String childViewName : dataset.getAllChildViewDatasetKeys()) {
      String childID = dataset.getChildDatasetViewID(childViewName);
      UnboundDataset childDataset = currentState.getApplicationState().getDatasetStack().findDatasetByID(childID).getUnboundDataset();
      addDatasetToNewState(currentState, brokerState, childDataset);
    }
  }

  /**
   * Compiles workflowName.xml from the broker resources and returns the workflow, or null when the
   * file is missing, compilation reports errors or the workflow cannot be built, so callers must
   * read compilationInfo. The mask reports the workflow's own diagnostics as DATABROKER
   * diagnostics named after the workflow and positioned at definition.xml.
   */
  public Workflow buildBrokerWorkflow(String workflowName, ResourceCompilationInfo compilationInfo, XMLResourceManager resourceDir) {
    ResourceFile workflowFile = resourceDir.getFile(workflowName + ".xml");
    if (!workflowFile.exists()) {
      compilationInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.WORKFLOW, "Workflow Executor", "definition.xml", "Referenced workflow '" + workflowName
        + "' does not exist in the broker metadata", true));
      return null;
    }
    WorkflowCreationRecord creationRecord = _workflowCreator.createWorkflow(workflowFile);
    ResourceDiagnosticMask mask = new ResourceDiagnosticMask() {

      public String getResourceName(String currentResourceName) {
        return workflowName;
      }

      public ResourceDiagnostic.ResourceType getResourceType(ResourceDiagnostic.ResourceType currentResourceType) {
        return ResourceDiagnostic.ResourceType.DATABROKER;
      }

      public String getPosition(String currentPosition) {
        return "definition.xml";
      }
    };

    ResourceCompilationInfo workflowCompilationInfo = creationRecord.getCompilationInfo();
    mask.copyWithMask(workflowCompilationInfo, compilationInfo);
    // Diagnostics are copied before this check so they reach the caller whether or not loading
    // fails.
    if (workflowCompilationInfo.hasErrors()) {
      compilationInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, "Workflow Executor", "definition.xml", "Referenced workflow '" + workflowName
        + "' could not be loaded", true));
    }
    else {
      try {
        return creationRecord.getWorkflow();
      }
      catch (CannotCreateWorkflowException e) {
        // should already have been reported through the compilation info
      }
    }
    return null;
  }

  /**
   * Carries every mandatory parameter that had neither a supplied value nor a default.
   */
  public static class MissingParameterException extends Exception {
    private static final long serialVersionUID = 0L;
    private final List<XMLElementAttributeDefinition> missingParameters;

    public MissingParameterException(List<XMLElementAttributeDefinition> missingParams) {
      this.missingParameters = missingParams;
    }

    /**
     * Joins the missing names with commas and no spaces; for example, c and d give "c,d".
     */
    public String makeCommaString() {
      StringBuilder result = new StringBuilder();
      boolean first = true;
      for (XMLElementAttributeDefinition def : this.missingParameters) {
        if (first) {
          first = false;
        }
        else {
          result.append(",");
        }
        result.append(def.getName());
      }
      return result.toString();
    }

  }

}
