/*
 * Raised by SoapDatabrokerDefinition.create when the definition XML cannot be parsed or validated;
 * it carries only a message.
 */
package com.dorbelia.framework.databroker.soap.definition;

import com.dorbelia.core.exceptions.DorbeliaException;

public class ParseException extends DorbeliaException
{
	private static final long serialVersionUID = 0L;

	public ParseException(final String msg)
    {
        super(msg);
    }

}
