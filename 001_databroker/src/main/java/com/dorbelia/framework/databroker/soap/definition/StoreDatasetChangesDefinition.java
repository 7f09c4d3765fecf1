/*
 * Immutable description of how dataset changes are stored: one StoreOperationDefinition each for
 * create, update and delete, a shared parameter list, and optional pre- and post-workflow names.
 * SoapDatabrokerDefinition.makeStoreDef builds it even when the definition has no store element.
 * In that case all three operations and both workflow names are null and the parameter list is
 * empty.
 */
package com.dorbelia.framework.databroker.soap.definition;

import com.dorbelia.framework.databroker.workflowsql.definition.ParameterDefinition;

import java.util.List;

public class StoreDatasetChangesDefinition
{
	private final StoreOperationDefinition    _create;
	private final StoreOperationDefinition    _update;
	private final StoreOperationDefinition    _delete;
    private final String                     _preWorkflow;
    private final String                     _postWorkflow;
	private final List<ParameterDefinition>  _parameters;
	
	/**
	 * Here the parameter list comes before the two workflow names, which differs from the field
	 * order.
	 */
	public StoreDatasetChangesDefinition( final StoreOperationDefinition create, final StoreOperationDefinition update, final StoreOperationDefinition delete,
			final List<ParameterDefinition> parameters, final String preWorkflow, final String postWorkflow )
    {
		this._create          = create;
		this._update          = update;
		this._delete          = delete;
		this._parameters      = parameters;
        this._preWorkflow     = preWorkflow;
        this._postWorkflow    = postWorkflow;
    }

	public StoreOperationDefinition getCreate()
	{
		return this._create;
	}

	public StoreOperationDefinition getUpdate()
	{
		return this._update;
	}

	public StoreOperationDefinition getDelete()
	{
		return this._delete;
	}

	public List<ParameterDefinition> getParameters()
	{
		return this._parameters;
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
