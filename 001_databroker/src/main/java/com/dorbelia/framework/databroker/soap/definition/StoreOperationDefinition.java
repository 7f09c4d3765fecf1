/*
 * Immutable record of one store step. As filled by makeStoreDef, the name is the element name
 * (create, update or delete). The operation, transform and error transform are trimmed attribute
 * values, and each is empty when its attribute is absent.
 */
package com.dorbelia.framework.databroker.soap.definition;

public class StoreOperationDefinition
{
	private final String _name;
	private final String _operation;
	private final String _transform;
	private final String _errorTransform;
	
    public StoreOperationDefinition( final String name, final String operation, final String transform, final String errorTransform )
    {
    	_name                 = name;
    	_operation            = operation;
    	_transform            = transform;
    	_errorTransform       = errorTransform;
    }

	public String getName()
	{
		return this._name;
	}

	public String getOperation()
	{
		return this._operation;
	}

	public String getTransform()
	{
		return this._transform;
	}

	public String getErrorTransform()
	{
		return this._errorTransform;
	}
}
