/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.statistics;

/**
 * Profiling events are not recorded by the stand-in.
 */
public class StatisticsManager {
    public String getProfilingCategory(String name) {
        return name;
    }

    public void fireEnterEvent(String event, String category) {
    }

    public void fireExitEvent(String event) {
    }
}
