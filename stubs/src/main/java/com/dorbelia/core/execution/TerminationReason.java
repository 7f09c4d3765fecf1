/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.execution;

public enum TerminationReason { TIMELINE_STACK_EMPTY, ERROR_HANDLED }
