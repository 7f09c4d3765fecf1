/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.databroker;

import com.dorbelia.component.databroker.Parameter;

import javax.xml.stream.XMLStreamReader;

public class ParameterImpl implements Parameter {
    private final String _name;
    private final String _type;
    private final boolean _mandatory;
    private final String _defaultValue;

    public ParameterImpl(String name, String type, boolean mandatory, String defaultValue) {
        _name = name;
        _type = type;
        _mandatory = mandatory;
        _defaultValue = defaultValue;
    }

    /**
     * Reads the &lt;parameter name type mandatory default/&gt; element the reader is on; the type
     * defaults to "string".
     */
    public static ParameterImpl makeFrom(XMLStreamReader reader) {
        String type = reader.getAttributeValue(null, "type");
        return new ParameterImpl(
                reader.getAttributeValue(null, "name"),
                type == null ? "string" : type,
                Boolean.parseBoolean(reader.getAttributeValue(null, "mandatory")),
                reader.getAttributeValue(null, "default"));
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    public boolean isMandatory() {
        return _mandatory;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }
}
