package com.dorbelia.framework.databroker.workflowsql.definition;

import com.dorbelia.framework.xml.compilation.def.XMLElementAttributeDefinition;

/**
 * A parameter declared in a broker definition.
 */
public class ParameterDefinition implements XMLElementAttributeDefinition
{
	private static final long serialVersionUID = 0L;

	private final String _name;
	private final String _type;
	private final boolean _mandatory;
	private final String _defaultValue;

	private ParameterDefinition( final String name, final String type, final boolean mandatory, final String defaultValue )
	{
		_name = name;
		_type = type;
		_mandatory = mandatory;
		_defaultValue = defaultValue;
	}

	/**
	 * Takes the attribute strings, each of which may be null: the type is then "string", and only
	 * mandatory "true" makes the parameter mandatory.
	 */
	public static ParameterDefinition make( final String name, final String type, final String mandatory, final String defaultValue )
	{
		return new ParameterDefinition( name, null == type ? "string" : type, "true".equals( mandatory ), defaultValue );
	}

	public String getName()
	{
		return _name;
	}

	public String getType()
	{
		return _type;
	}

	public boolean isMandatory()
	{
		return _mandatory;
	}

	public String getDefaultValue()
	{
		return _defaultValue;
	}

	public boolean isDeprecated()
	{
		return false;
	}
}
