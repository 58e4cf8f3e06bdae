/*
 * Calls start or stop on each reporter in list order; an exception from one leaves the reporters
 * after it in the list untouched.
 */
package org.braledex.openam.monitoring;

import java.util.List;

/**
 * Starts and stops a set of reporters together.
 */
public class MonitoringService {

    private final List<ManagedReporter> reporters;

    public MonitoringService(List<ManagedReporter> reporters) {
        this.reporters = reporters;
    }

    public void start() {
        reporters.forEach(ManagedReporter::start);
    }

    public void stop() {
        reporters.forEach(ManagedReporter::stop);
    }

}
