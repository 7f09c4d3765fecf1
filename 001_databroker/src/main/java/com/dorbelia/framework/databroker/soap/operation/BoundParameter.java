/*
 * Pairs a string value with an optional attribute definition. The value can be replaced later, but
 * the definition is fixed when the object is built.
 */
package com.dorbelia.framework.databroker.soap.operation;

import com.dorbelia.framework.xml.compilation.def.XMLElementAttributeDefinition;

public class BoundParameter {
    private String _value;
    private XMLElementAttributeDefinition _definition;

    public BoundParameter(String value, XMLElementAttributeDefinition definition) {
        _value      = value;
        _definition = definition;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        this._value = value;
    }

    /**
     * Throws the checked NoParameterDefinitionException instead of returning null, so callers must
     * handle the case where the parameter was built without a definition.
     */
    public XMLElementAttributeDefinition getDefinition() throws NoParameterDefinitionException {
        if (_definition == null) {
            throw new NoParameterDefinitionException();
        }
        return _definition;
    }

    //
    // EXCEPTIONS
    //

    public static class NoParameterDefinitionException extends Exception {
        private static final long serialVersionUID = 0L;
    }


 }
