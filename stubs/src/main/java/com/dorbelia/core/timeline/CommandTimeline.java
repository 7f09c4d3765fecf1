/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.timeline;

import com.dorbelia.core.command.Command;

public class CommandTimeline {
    private final Command _command;

    public CommandTimeline(Command command) {
        _command = command;
    }

    public Command getCommand() {
        return _command;
    }
}
