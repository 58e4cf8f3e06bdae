/*
 * Builds, runs and rebuilds the monitoring service from its service configuration. Once setup
 * completes it loads the configuration, starts the JMX and Graphite reporters it enables, and
 * records the Prometheus and CREST settings that other code reads through the getters. A change to
 * the global configuration or to the Graphite prefix system property triggers a synchronized
 * reload that stops the old service before starting the new one. Shutdown stops whatever service
 * is current.
 */
package org.braledex.openam.monitoring.configuration;

import com.codahale.metrics.MetricRegistry;
import com.iplanet.am.util.SystemPropertiesWrapper;
import com.iplanet.services.naming.ServiceListeners;
import com.iplanet.sso.SSOException;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.monitoring.ManagedReporter;
import org.braledex.openam.monitoring.MonitoringService;
import org.braledex.openam.monitoring.graphite.GraphiteManagedReporter;
import org.braledex.openam.monitoring.graphite.GraphiteReporterConfig;
import org.braledex.openam.monitoring.jmx.JmxManagedReporter;
import org.braledex.openam.sm.ServiceConfigManagerFactory;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.thread.listener.ShutdownManager;

@Singleton
public class MonitoringManager {

    private static final String AM_MONITORING_SERVICE_NAME = "iPlanetAMMonitoringService";
    private static final String AM_MONITORING_SERVICE_VERSION = "1.0";
    private static final String AM_MONITORING_ENABLED_ATTRIBUTE = "iplanet-am-monitoring-enabled";
    private static final String AM_MONITORING_RMI_ENABLED_ATTRIBUTE = "iplanet-am-monitoring-rmi-enabled";
    private static final String AM_MONITORING_GRAPHITE_CONTAINER_SUB_SCHEMA = "graphiteContainer";
    private static final String AM_MONITORING_PROMETHEUS_CONTAINER_SUBSCHEMA = "prometheusContainer";
    private static final String AM_MONITORING_PROMETHEUS_SUBSCHEMA = "prometheus";
    private static final String AM_MONITORING_CREST_CONTAINER_SUBSCHEMA = "crestContainer";
    private static final String AM_MONITORING_CREST_SUBSCHEMA = "crest";
    private static final String GRAPHITE_METRIC_PREFIX_SYSTEM_PROPERTY = "monitoring.reporters.graphite.metric.prefix";
    /**
     * Derived name: monitoring.reporters.graphite.metric.prefix becomes
     * MONITORING_REPORTERS_GRAPHITE_METRIC_PREFIX.
     */
    private static final String GRAPHITE_METRIC_PREFIX_ENVIRONMENT_VARIABLE = GRAPHITE_METRIC_PREFIX_SYSTEM_PROPERTY
            .toUpperCase()
            .replace(".", "_");
    private static final Debug DEBUG = Debug.getInstance("amMonitoring");

    private final MetricRegistry metricRegistry;
    private final ServiceListeners serviceListeners;
    private final ShutdownManager shutdownManager;
    private final ServiceConfigManagerFactory serviceConfigManagerFactory;
    private final SystemPropertiesWrapper systemPropertiesWrapper;
    /**
     * Null when monitoring is disabled or the configuration could not be read; start and stop then
     * do nothing. Volatile so reloads and shutdown on other threads see the latest value.
     */
    private volatile MonitoringService service = null;
    /**
     * Set only by a load that finds monitoring enabled, so it stays null until the first such load
     * and keeps its previous value while monitoring is disabled.
     */
    private volatile PrometheusConfig prometheusConfig;
    /**
     * Follows the same update rule as prometheusConfig.
     */
    private volatile CrestConfig crestConfig;

    @Inject
    public MonitoringManager(MetricRegistry metricRegistry,
            ShutdownManager shutdownManager, ServiceListeners serviceListeners,
            ServiceConfigManagerFactory serviceConfigManagerFactory, SystemPropertiesWrapper systemPropertiesWrapper) {
        this.metricRegistry = metricRegistry;
        this.serviceListeners = serviceListeners;
        this.shutdownManager = shutdownManager;
        this.serviceConfigManagerFactory = serviceConfigManagerFactory;
        this.systemPropertiesWrapper = systemPropertiesWrapper;
    }

    public PrometheusConfig getPrometheusConfig() {
        return prometheusConfig;
    }

    public CrestConfig getCrestConfig() {
        return crestConfig;
    }

    /**
     * Reads the global attributes afresh on each call; a missing attribute counts as disabled.
     */
    public boolean isMonitoringServiceEnabled() throws SMSException, SSOException {
        Map<String, Set<String>> attributes = getGlobalConfig().getAttributes();

        return Boolean.valueOf(CollectionHelper.getMapAttr(attributes, AM_MONITORING_ENABLED_ATTRIBUTE));
    }

    /**
     * Package-private entry point called by MonitoringSetupListener. The first load happens here,
     * before any listener is registered; later loads come only from configuration or property
     * changes.
     */
    void setupComplete() {
        setupMonitoringService();
        registerServiceListener();
        registerShutdownListener();
    }

    private void registerServiceListener() {
        serviceListeners.forService(AM_MONITORING_SERVICE_NAME)
                .onGlobalChange(this::setupMonitoringService).listen();

        // Changing the prefix property also rebuilds the service, because each Graphite reporter
        // receives the prefix when its configuration is created.
        systemPropertiesWrapper.observe(this::setupMonitoringService, GRAPHITE_METRIC_PREFIX_SYSTEM_PROPERTY);
    }

    private void registerShutdownListener() {
        // The field is read when the listener fires, so this stops whichever service is current at
        // shutdown, not the one present at registration.
        shutdownManager.addShutdownListener(this::stopMonitoringService);
    }

    /**
     * Synchronized so overlapping triggers from the configuration listener and the property
     * observer rebuild one at a time instead of interleaving stop, swap and start.
     */
    private synchronized void setupMonitoringService() {
        setMonitoringService(loadMonitoringService());
    }

    private void setMonitoringService(MonitoringService newService) {
        // The old service is stopped before the field is replaced, so within a reload the two
        // never run together.
        stopMonitoringService();
        service = newService;
        startMonitoringService();
    }

    private void startMonitoringService() {
        if (service != null) {
            service.start();
        }
    }

    private void stopMonitoringService() {
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Returns null, leaving no service running, when monitoring is disabled or the configuration
     * cannot be read; the Prometheus and CREST settings are refreshed only on the enabled path.
     */
    private MonitoringService loadMonitoringService() {
        try {
            if (!isMonitoringServiceEnabled()) {
                return null;
            }
            initialisePrometheusConfig();
            initialiseCrestConfig();

            return new MonitoringService(createManagedReporters());
        } catch (SMSException | SSOException e) {
            DEBUG.error("Error accessing service {}", AM_MONITORING_SERVICE_NAME, e);
            return null;
        }
    }

    private ServiceConfig getGlobalConfig() throws SSOException, SMSException {
        ServiceConfigManager serviceConfigManager =
                serviceConfigManagerFactory.create(AM_MONITORING_SERVICE_NAME, AM_MONITORING_SERVICE_VERSION);

        // Uses the global configuration instance named "default".
        return serviceConfigManager.getGlobalConfig("default");
    }

    /**
     * JMX reporters come first, then Graphite; the list is empty when neither kind is enabled or
     * configured.
     */
    private List<ManagedReporter> createManagedReporters() throws SMSException, SSOException {
        List<ManagedReporter> reporters = new ArrayList<>();
        ServiceConfig globalConfig = getGlobalConfig();

        reporters.addAll(createJmxManagedReporters(globalConfig));
        reporters.addAll(createGraphiteManagedReporters(
                globalConfig.getSubConfig(AM_MONITORING_GRAPHITE_CONTAINER_SUB_SCHEMA)));

        return reporters;
    }

    private List<JmxManagedReporter> createJmxManagedReporters(ServiceConfig globalConfig) {
        List<JmxManagedReporter> reporters = new ArrayList<>();

        Map<String, Set<String>> attributes = globalConfig.getAttributes();
        // The RMI enabled attribute switches JMX reporting; at most one JMX reporter is created,
        // sharing the common metric registry.
        boolean jmxEnabled = Boolean.valueOf(CollectionHelper.getMapAttr(attributes, AM_MONITORING_RMI_ENABLED_ATTRIBUTE));

        if (jmxEnabled) {
            reporters.add(new JmxManagedReporter(metricRegistry));
        }

        return reporters;
    }

    private List<GraphiteManagedReporter> createGraphiteManagedReporters(ServiceConfig graphiteContainerConfig)
            throws SMSException, SSOException {
        // A missing Graphite container is logged and yields no Graphite reporters instead of
        // failing the whole load.
        if (graphiteContainerConfig == null) {
            DEBUG.error("Unable to locate Graphite monitoring reporter SMS configurations");
            return Collections.emptyList();
        }
        List<GraphiteManagedReporter> reporters = new ArrayList<>();
        // One prefix is resolved per load and shared by every Graphite reporter built in it.
        String metricPrefix = getGraphiteMetricKeyPrefix();

        for (String name : graphiteContainerConfig.getSubConfigNames()) {
            Map<String, Set<String>> attributes = graphiteContainerConfig.getSubConfig(name).getAttributes();
            // Each reporter is built in its own try block, so one invalid sub-configuration is
            // logged and skipped while the others are still created.
            try {
                GraphiteReporterConfig config = new GraphiteReporterConfig(name, attributes, metricPrefix);
                reporters.add(new GraphiteManagedReporter(metricRegistry, config));
            } catch (Exception e) {
                DEBUG.error("Unable to create Graphite monitoring reporter called {}", name, e);
            }
        }

        return reporters;
    }

    /**
     * Resolution order: system property, then environment variable, then a host-derived default;
     * an empty value at any step falls through to the next.
     */
    private String getGraphiteMetricKeyPrefix() {
        String metricPrefix = systemPropertiesWrapper.get(GRAPHITE_METRIC_PREFIX_SYSTEM_PROPERTY, null);

        if (StringUtils.isEmpty(metricPrefix)) {
            metricPrefix = System.getenv(GRAPHITE_METRIC_PREFIX_ENVIRONMENT_VARIABLE);
        }

        if (StringUtils.isEmpty(metricPrefix)) {
            metricPrefix = getDefaultGraphiteMetricKeyPrefix();
        }

        return metricPrefix;
    }

    private String getDefaultGraphiteMetricKeyPrefix() {
        String hostName = null;

        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // falls back to "unknown-host" below
        }

        if (StringUtils.isEmpty(hostName)) {
            hostName = "unknown-host";
        } else {
            // Dots become dashes so the host name forms a single Graphite path segment; e.g.
            // am1.example.com gives am1-example-com.am, and an unresolvable host gives
            // unknown-host.am.
            hostName = hostName.replaceAll("\\.", "-");
        }

        return hostName + ".am";
    }

    private void initialisePrometheusConfig() throws SMSException, SSOException {
        ServiceConfig containerConfig =
                getGlobalConfig().getSubConfig(AM_MONITORING_PROMETHEUS_CONTAINER_SUBSCHEMA);
        // Without the container the Prometheus endpoint is treated as disabled; with it, the
        // nested prometheus sub-configuration supplies the attributes.
        if (containerConfig != null) {
            ServiceConfig prometheusConfig = containerConfig.getSubConfig(AM_MONITORING_PROMETHEUS_SUBSCHEMA);
            Map<String, Set<String>> attributes = prometheusConfig.getAttributes();
            this.prometheusConfig = PrometheusConfig.fromAttributes(attributes);
        } else {
            DEBUG.error("Unable to locate Prometheus monitoring reporter SMS configurations");
            this.prometheusConfig = PrometheusConfig.disabled();
        }
    }

    private void initialiseCrestConfig() throws SMSException, SSOException {
        ServiceConfig containerConfig =
                getGlobalConfig().getSubConfig(AM_MONITORING_CREST_CONTAINER_SUBSCHEMA);
        // Same lookup as for Prometheus: a missing container yields a disabled CREST
        // configuration.
        if (containerConfig != null) {
            ServiceConfig crestConfig = containerConfig.getSubConfig(AM_MONITORING_CREST_SUBSCHEMA);
            Map<String, Set<String>> attributes = crestConfig.getAttributes();
            this.crestConfig = CrestConfig.fromAttributes(attributes);
        } else {
            DEBUG.error("Unable to locate CREST monitoring reporter SMS configurations");
            this.crestConfig = CrestConfig.disabled();
        }
    }

}
