package org.braledex.openam.monitoring.graphite;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;

import java.util.concurrent.TimeUnit;

import org.braledex.openam.monitoring.ManagedReporter;

/**
 * Sends the registry's metrics, under the config's prefix, to a Graphite server over TCP every
 * frequency seconds while it runs.
 */
public class GraphiteManagedReporter implements ManagedReporter {

    private final GraphiteReporter reporter;
    private final long frequency;

    public GraphiteManagedReporter(MetricRegistry metricRegistry, GraphiteReporterConfig config) {
        this.reporter = GraphiteReporter.forRegistry(metricRegistry)
                .prefixedWith(config.getPrefix())
                .build(new Graphite(config.getHost(), config.getPort()));
        this.frequency = config.getFrequency();
    }

    @Override
    public void start() {
        reporter.start(frequency, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        reporter.stop();
    }

}
