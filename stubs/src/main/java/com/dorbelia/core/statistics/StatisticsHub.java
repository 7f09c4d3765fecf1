/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.statistics;

public final class StatisticsHub {
    private static final StatisticsManager MANAGER = new StatisticsManager();

    private StatisticsHub() {
    }

    public static StatisticsManager getStatisticsManager() {
        return MANAGER;
    }
}
