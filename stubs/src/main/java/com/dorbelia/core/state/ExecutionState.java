/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.state;

import com.dorbelia.core.timeline.CommandTimeline;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The stack of timelines still to run.
 */
public class ExecutionState {
    private final Deque<CommandTimeline> _timelines = new ArrayDeque<CommandTimeline>();

    public void pushTimeline(CommandTimeline timeline) {
        _timelines.push(timeline);
    }

    public CommandTimeline popTimeline() {
        return _timelines.poll();
    }
}
