package org.braledex.openam.monitoring;

/**
 * A metric reporter that a {@link MonitoringService} starts and stops.
 */
public interface ManagedReporter {

    void start();

    void stop();

}
