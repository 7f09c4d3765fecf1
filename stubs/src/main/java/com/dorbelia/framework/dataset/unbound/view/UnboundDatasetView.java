/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.dataset.unbound.view;

import com.dorbelia.core.dataset.unbound.UnboundDataset;

/**
 * A dataset whose rows are those of its parent's current row.
 */
public interface UnboundDatasetView extends UnboundDataset {
}
