package org.braledex.openam.monitoring.example;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.iplanet.am.util.SystemPropertiesWrapper;
import com.sun.identity.setup.SetupListener;
import com.sun.identity.sm.ServiceConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.monitoring.configuration.AuthenticationTypeChoiceValues;
import org.braledex.openam.monitoring.configuration.CrestConfig;
import org.braledex.openam.monitoring.configuration.MonitoringManager;
import org.braledex.openam.monitoring.configuration.PrometheusConfig;
import org.braledex.util.thread.listener.ShutdownManager;

/**
 * An example that plays the server: it loads the monitoring configuration from the file named by
 * its argument, runs the setup listeners, then applies each line of standard input as a console
 * change ({@code path=value}) or a system property change ({@code -Dname=value}), and shuts down at
 * the end of input.
 */
public class ExampleServer {

    private static final ServiceConfigManager STORE = ServiceConfigManager.forService("iPlanetAMMonitoringService");

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            apply(line);
        }
        Counter linesRead = InjectorHolder.getInstance(MetricRegistry.class).counter("example.lines.read");
        ServiceLoader.load(SetupListener.class).forEach(SetupListener::setupComplete);
        printSettings();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            linesRead.inc();
            apply(line);
            printSettings();
        }
        InjectorHolder.getInstance(ShutdownManager.class).shutdown();
    }

    private static void apply(String line) {
        int equals = line.indexOf('=');
        if (equals < 0) {
            return;
        }
        String name = line.substring(0, equals).trim();
        String value = line.substring(equals + 1).trim();
        if (name.startsWith("-D")) {
            InjectorHolder.getInstance(SystemPropertiesWrapper.class).put(name.substring(2), value);
        } else {
            STORE.setAttribute(name, value);
        }
    }

    private static void printSettings() {
        MonitoringManager manager = InjectorHolder.getInstance(MonitoringManager.class);
        PrometheusConfig prometheus = manager.getPrometheusConfig();
        CrestConfig crest = manager.getCrestConfig();
        System.out.println("prometheus: " + (prometheus == null ? "none"
                : "enabled=" + prometheus.isEnabled() + " authenticationType=" + prometheus.getAuthenticationType())
                + ", crest: " + (crest == null ? "none" : "enabled=" + crest.isEnabled())
                + ", authentication types: " + new AuthenticationTypeChoiceValues().getChoiceValues());
    }

}
