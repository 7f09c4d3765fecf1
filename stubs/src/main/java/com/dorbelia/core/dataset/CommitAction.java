/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.dataset;

public enum CommitAction {
    CREATE("create"), UPDATE("update"), DELETE("delete"), NONE("");

    private final String _actionString;

    CommitAction(String actionString) {
        _actionString = actionString;
    }

    public String getActionString() {
        return _actionString;
    }

    /**
     * "create", "update" or "delete" in any case.
     */
    public static CommitAction fromString(String actionString) {
        for (CommitAction action : values()) {
            if (action != NONE && action._actionString.equalsIgnoreCase(actionString)) {
                return action;
            }
        }
        throw new IllegalArgumentException("Unknown commit action '" + actionString + "'");
    }
}
