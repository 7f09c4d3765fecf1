/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.datarule.workflow;

import com.dorbelia.core.request.DorbeliaRequest;

/**
 * The request under which a data rule runs a workflow.
 */
public interface DorbeliaDataRuleRequest extends DorbeliaRequest {
}
