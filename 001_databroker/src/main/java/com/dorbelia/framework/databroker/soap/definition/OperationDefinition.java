/*
 * Immutable description of one operation read from a broker definition file: its name, its input
 * and output transform names, a merge key field, pre- and post-workflow names and a parameter
 * list. SoapDatabrokerDefinition.makeOperationDef builds these and trims every string except the
 * name. A missing attribute therefore arrives as an empty string, not as null.
 */
package com.dorbelia.framework.databroker.soap.definition;

import com.dorbelia.framework.databroker.workflowsql.definition.ParameterDefinition;

import java.util.List;

public class OperationDefinition
{
	private final String                     _name;
	private final String                     _inputTransform;
	private final String                     _outputTransform;
	private final List<ParameterDefinition>  _parameters;
	private final String	                 _mergeKeyField;
	private final String      				 _preWorkflow;
    private final String                     _postWorkflow;

    public OperationDefinition( final String name, final String inputTransform,
            final String outputTransform, final List<ParameterDefinition>parameters, final String mergeKeyField,
            final String preWorkflow, final String postWorkflow )
    {
    	_name               = name;
    	_inputTransform     = inputTransform;
    	_outputTransform    = outputTransform;
    	// The list is stored by reference and not copied, so later changes the caller makes to it
    	// show through getParameters.
    	_parameters         = parameters;
    	_mergeKeyField      = mergeKeyField;
    	_preWorkflow        = preWorkflow;
    	_postWorkflow       = postWorkflow;
    }

    public String getName()
	{
		return this._name;
	}
    
    public String getInputTransform()
	{
		return this._inputTransform;
	}
    
    public String getOutputTransform()
	{
		return this._outputTransform;
	}
    
    public List<ParameterDefinition> getParameters()
	{
		return this._parameters;
	}
    
    public String getMergeKeyField()
    {
    	return this._mergeKeyField;
    }
    
    public String getPreWorkflow()
    {
    	return this._preWorkflow;
    }
    
    public String getPostWorkflow()
    {
    	return this._postWorkflow;
    }

}
