/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.databroker;

import com.dorbelia.component.databroker.Parameter;
import com.dorbelia.core.dataset.CommitAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters and commit actions of storing dataset changes.
 */
public class PersistenceOperationsImpl {
    private final List<Parameter> _parameters = new ArrayList<Parameter>();
    private final Map<CommitAction, CommitActionImpl> _commitActions = new LinkedHashMap<CommitAction, CommitActionImpl>();

    public void addParameter(Parameter parameter) {
        _parameters.add(parameter);
    }

    public void addCommitAction(CommitAction action, CommitActionImpl commitAction) {
        _commitActions.put(action, commitAction);
    }

    public List<Parameter> getParameters() {
        return _parameters;
    }

    public Map<CommitAction, CommitActionImpl> getCommitActions() {
        return _commitActions;
    }
}
