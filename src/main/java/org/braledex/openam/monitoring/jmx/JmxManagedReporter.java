package org.braledex.openam.monitoring.jmx;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

import org.braledex.openam.monitoring.ManagedReporter;

/**
 * Exposes the registry's metrics as MBeans on the platform MBean server while it runs.
 */
public class JmxManagedReporter implements ManagedReporter {

    private final JmxReporter reporter;

    public JmxManagedReporter(MetricRegistry metricRegistry) {
        this.reporter = JmxReporter.forRegistry(metricRegistry).build();
    }

    @Override
    public void start() {
        reporter.start();
    }

    @Override
    public void stop() {
        reporter.stop();
    }

}
