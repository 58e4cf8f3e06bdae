/*
 * Drives the monitoring module through the shared configuration store, the property wrapper and a
 * local ServerSocket that plays the Graphite server, then checks the effects on JMX MBeans,
 * Graphite lines and the Prometheus and CREST settings. All tests share one store, one manager and
 * one socket, so each test that changes the configuration calls baseline at its end to put it back
 * for the others. setupServer writes the baseline before running the setup listeners, so the
 * module starts with a complete configuration.
 */
package org.braledex.openam.monitoring.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.codahale.metrics.MetricRegistry;
import com.iplanet.am.util.SystemPropertiesWrapper;
import com.sun.identity.setup.SetupListener;
import com.sun.identity.sm.ServiceConfigManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.util.thread.listener.ShutdownManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the module as the server does: the setup listener found by ServiceLoader, then changes to
 * the configuration store and the system properties.
 */
class MonitoringManagerTest {

    private static final String PREFIX_PROPERTY = "monitoring.reporters.graphite.metric.prefix";
    private static final ServiceConfigManager STORE = ServiceConfigManager.forService("iPlanetAMMonitoringService");
    private static final SystemPropertiesWrapper PROPERTIES = InjectorHolder.getInstance(SystemPropertiesWrapper.class);
    private static final MonitoringManager MANAGER = InjectorHolder.getInstance(MonitoringManager.class);
    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();
    private static ServerSocket graphite;
    private static ObjectName counterMBean;
    private static List<SetupListener> setupListeners;

    @BeforeAll
    static void setupServer() throws Exception {
        // Port 0 lets the operating system pick a free port; baseline writes that port into the
        // local definition, so the socket must be bound before baseline runs.
        graphite = new ServerSocket(0);
        // Each accept waits at most 10 seconds and then throws SocketTimeoutException, which fails
        // the test instead of hanging it.
        graphite.setSoTimeout(10000);
        // The single inc gives the counter a count of 1, which the first Graphite test expects.
        InjectorHolder.getInstance(MetricRegistry.class).counter("test.counter").inc();
        // The name JmxReporter's default naming gives a counter in the metrics domain; tests check
        // whether it is registered to tell whether JMX reporting runs.
        counterMBean = new ObjectName("metrics:name=test.counter,type=counters");
        baseline();
        setupListeners = ServiceLoader.load(SetupListener.class).stream()
                .map(ServiceLoader.Provider::get).collect(Collectors.toList());
        setupListeners.forEach(SetupListener::setupComplete);
    }

    private static void baseline() {
        // Drops any extra Graphite definition a test added, such as bad, before the one local
        // definition is written back.
        STORE.removeConfig("graphiteContainer");
        STORE.setAttribute("iplanet-am-monitoring-enabled", "true");
        STORE.setAttribute("iplanet-am-monitoring-rmi-enabled", "true");
        STORE.setAttribute("graphiteContainer/local/host", "localhost");
        STORE.setAttribute("graphiteContainer/local/port", String.valueOf(graphite.getLocalPort()));
        // One second, since getFrequency is in seconds, so a report arrives well inside the
        // 10-second wait.
        STORE.setAttribute("graphiteContainer/local/frequency", "1");
        STORE.setAttribute("prometheusContainer/prometheus/enabled", "true");
        STORE.setAttribute("prometheusContainer/prometheus/username", "metrics");
        STORE.setAttribute("prometheusContainer/prometheus/password", "secret");
        STORE.setAttribute("crestContainer/crest/enabled", "true");
    }

    /**
     * Accepts Graphite connections for up to 10 seconds until one sends a line with the prefix;
     * older reporters' lines, such as the last report each sends when stopped, may wait before it.
     */
    private static String awaitGraphiteLine(String prefix) throws Exception {
        // The deadline is checked only between connections; an accept that blocks is ended by the
        // socket timeout instead.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            try (Socket client = graphite.accept()) {
                // Only the first line of each connection is compared with the prefix.
                String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("no Graphite line starts with " + prefix);
    }

    @Test
    void setupListenerFoundByServiceLoaderStartsJmxReporting() throws Exception {
        assertEquals(1, setupListeners.size());
        assertTrue(setupListeners.get(0) instanceof MonitoringSetupListener);
        assertTrue(MANAGER.isMonitoringServiceEnabled());
        // The MBean exists because setupServer ran setupComplete with JMX reporting enabled in the
        // baseline.
        assertTrue(MBEANS.isRegistered(counterMBean));
    }

    @Test
    void graphiteSendsUnderThePrefixAndRebuildsWhenThePropertyChanges() throws Exception {
        // The default prefix the test expects is the host name with dots turned into dashes plus
        // ".am.", so host a.b gives "a-b.am.".
        String hostPrefix = InetAddress.getLocalHost().getHostName().replace('.', '-') + ".am.";
        // A Graphite line is "name value timestamp", so the trailing space pins the value to
        // exactly 1.
        awaitGraphiteLine(hostPrefix + "test.counter.count 1 ");
        // put runs the property's observers before it returns; the test expects the reporter to be
        // rebuilt with the new prefix, and lines from the old one are skipped by
        // awaitGraphiteLine.
        PROPERTIES.put(PREFIX_PROPERTY, "changed");
        awaitGraphiteLine("changed.test.counter.count");
        // An empty value brings back the host-based prefix.
        PROPERTIES.put(PREFIX_PROPERTY, "");
        awaitGraphiteLine(hostPrefix + "test.counter.count");
    }

    @Test
    void badGraphiteDefinitionIsSkippedAndTheOthersRun() throws Exception {
        STORE.setAttribute("graphiteContainer/bad/host", "localhost");
        // GraphiteReporterConfig throws NumberFormatException for this port.
        STORE.setAttribute("graphiteContainer/bad/port", "not a number");
        // Only a line under the new prefix, sent after the bad definition was added, shows the
        // local reporter still runs.
        PROPERTIES.put(PREFIX_PROPERTY, "withbad");
        awaitGraphiteLine("withbad.test.counter.count");
        PROPERTIES.put(PREFIX_PROPERTY, "");
        baseline();
    }

    @Test
    void configurationChangesRebuildTheReporters() throws Exception {
        // The assertions right after each store change rely on the reporters being rebuilt before
        // setAttribute returns.
        STORE.setAttribute("iplanet-am-monitoring-rmi-enabled", "false");
        assertFalse(MBEANS.isRegistered(counterMBean));
        STORE.setAttribute("iplanet-am-monitoring-rmi-enabled", "true");
        STORE.removeConfig("graphiteContainer");
        // With no Graphite definitions left, JMX reporting still runs.
        assertTrue(MBEANS.isRegistered(counterMBean));

        STORE.setAttribute("prometheusContainer/prometheus/enabled", "false");
        STORE.setAttribute("iplanet-am-monitoring-enabled", "false");
        assertFalse(MANAGER.isMonitoringServiceEnabled());
        assertFalse(MBEANS.isRegistered(counterMBean));
        STORE.setAttribute("prometheusContainer/prometheus/enabled", "true");
        // The reporter's own flag is back on, yet it reads as disabled while monitoring as a whole
        // is off.
        assertFalse(MANAGER.getPrometheusConfig().isEnabled());
        baseline();
        assertTrue(MBEANS.isRegistered(counterMBean));
    }

    @Test
    void shutdownStopsTheReporters() {
        // The MBean going away shows a shutdown listener stops the reporters; baseline then fires
        // the change listeners again for later tests.
        InjectorHolder.getInstance(ShutdownManager.class).shutdown();
        assertFalse(MBEANS.isRegistered(counterMBean));
        baseline();
    }

    @Test
    void prometheusSettingsCheckCredentialsWhileEnabled() {
        PrometheusConfig config = MANAGER.getPrometheusConfig();
        // baseline never writes authenticationType, so BASIC is what the config holds when that
        // attribute is absent.
        assertEquals(AuthenticationType.BASIC, config.getAuthenticationType());
        assertTrue(config.isValidUsernameAndPassword("metrics", "secret"));
        // The password comparison is case-sensitive.
        assertFalse(config.isValidUsernameAndPassword("metrics", "Secret"));
        assertFalse(config.isValidUsernameAndPassword("other", "secret"));

        STORE.setAttribute("prometheusContainer/prometheus/authenticationType", "NONE");
        STORE.setAttribute("prometheusContainer/prometheus/enabled", "false");
        config = MANAGER.getPrometheusConfig();
        assertEquals(AuthenticationType.NONE, config.getAuthenticationType());
        // After these two changes no pair is accepted, not even the stored one.
        assertFalse(config.isValidUsernameAndPassword("metrics", "secret"));

        // Removing the whole container also removes the NONE setting, so the next baseline gives
        // BASIC again.
        STORE.removeConfig("prometheusContainer");
        assertFalse(MANAGER.getPrometheusConfig().isEnabled());
        baseline();
    }

    @Test
    void unknownAuthenticationTypeIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> PrometheusConfig.fromAttributes(Map.of("authenticationType", Set.of("DIGEST"))));
    }

    @Test
    void crestSettingsFollowTheConfiguration() {
        assertTrue(MANAGER.getCrestConfig().isEnabled());
        // A missing container reads as disabled rather than failing.
        STORE.removeConfig("crestContainer");
        assertFalse(MANAGER.getCrestConfig().isEnabled());
        baseline();
    }

    @Test
    void authenticationTypeChoicesMapToTheirKeys() {
        // Each enum name maps to the message key shown for it as a console choice.
        assertEquals(Map.of("NONE", "monitoring.reporters.prometheus.authentication.type.none",
                        "BASIC", "monitoring.reporters.prometheus.authentication.type.http.basic"),
                new AuthenticationTypeChoiceValues().getChoiceValues());
    }

}
