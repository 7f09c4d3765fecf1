/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.workflow;

import com.dorbelia.core.command.Command;

public class Workflow {
    private final String _name;
    private final Command _command;

    public Workflow(String name, Command command) {
        _name = name;
        _command = command;
    }

    public String getName() {
        return _name;
    }

    public Command getCommand() {
        return _command;
    }
}
