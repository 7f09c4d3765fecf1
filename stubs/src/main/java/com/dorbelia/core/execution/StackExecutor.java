/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.execution;

import com.dorbelia.core.execution.error.ErrorDetails;
import com.dorbelia.core.state.State;
import com.dorbelia.core.timeline.CommandTimeline;

public final class StackExecutor {
    private StackExecutor() {
    }

    /**
     * Runs the pushed timelines. A command that throws is handed to the current response's
     * handleError, and nothing more runs.
     */
    public static TerminationReason runUntilTerminated(State state) {
        CommandTimeline timeline;
        while ((timeline = state.getExecutionState().popTimeline()) != null) {
            try {
                timeline.getCommand().execute(state);
            } catch (RuntimeException e) {
                state.getRequestState().getCurrentResponse().handleError(state, new ErrorDetails(e));
                return TerminationReason.ERROR_HANDLED;
            }
        }
        return TerminationReason.TIMELINE_STACK_EMPTY;
    }
}
