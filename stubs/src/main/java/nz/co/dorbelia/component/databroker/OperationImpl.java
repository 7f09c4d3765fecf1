/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.databroker;

import com.dorbelia.component.databroker.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named operation of a contract and its parameters.
 */
public abstract class OperationImpl {
    private final String _name;
    private final List<Parameter> _parameters = new ArrayList<Parameter>();

    protected OperationImpl(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void addParameter(Parameter parameter) {
        _parameters.add(parameter);
    }

    public List<Parameter> getParameters() {
        return _parameters;
    }
}
