/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

public interface CommitAwareDatasetRow extends DatasetRow {
    CommitAction getCommitAction();

    void setCommitAction(CommitAction commitAction);

    void clearCommitAction();
}
