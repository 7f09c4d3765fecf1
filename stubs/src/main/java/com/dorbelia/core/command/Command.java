/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.command;

import com.dorbelia.core.state.State;

public interface Command {
    void execute(State state);
}
