/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.databroker;

import com.dorbelia.core.dataset.CommitAction;

public class CommitActionImpl {
    private final CommitAction _commitAction;

    public CommitActionImpl(CommitAction commitAction) {
        _commitAction = commitAction;
    }

    public CommitAction getCommitAction() {
        return _commitAction;
    }
}
