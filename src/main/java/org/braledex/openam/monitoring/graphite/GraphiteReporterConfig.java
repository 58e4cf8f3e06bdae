/*
 * Reads one Graphite reporter's host, port and frequency from a configuration attribute map
 * through CollectionHelper.getMapAttr and keeps the metric prefix the caller passes; all four
 * values are fixed once the object is built.
 */
package org.braledex.openam.monitoring.graphite;

import com.sun.identity.shared.datastruct.CollectionHelper;

import java.util.Map;
import java.util.Set;

/**
 * One Graphite reporter's definition. A missing host, or a port or frequency that is not a number,
 * throws.
 */
public class GraphiteReporterConfig {

    private static final String GRAPHITE_HOST = "host";
    private static final String GRAPHITE_PORT = "port";
    private static final String GRAPHITE_FREQUENCY = "frequency";

    private final String host;
    private final int port;
    private final long frequency;
    private final String prefix;

    /**
     * The name is used only in the error message for a missing host.
     */
    public GraphiteReporterConfig(String name, Map<String, Set<String>> attributes, String metricPrefix) {
        this.host = CollectionHelper.getMapAttr(attributes, GRAPHITE_HOST);
        if (host == null) {
            throw new IllegalArgumentException("Graphite reporter " + name + " has no host");
        }
        // An absent port or frequency reaches parseInt or parseLong as null, which throws
        // NumberFormatException just like text such as "not a number", so every failure here is an
        // IllegalArgumentException or a subclass of it.
        this.port = Integer.parseInt(CollectionHelper.getMapAttr(attributes, GRAPHITE_PORT));
        this.frequency = Long.parseLong(CollectionHelper.getMapAttr(attributes, GRAPHITE_FREQUENCY));
        this.prefix = metricPrefix;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * In seconds.
     */
    public long getFrequency() {
        return frequency;
    }

    public String getPrefix() {
        return prefix;
    }

}
