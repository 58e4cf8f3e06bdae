package com.sun.identity.sm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a node of the server's configuration store, in memory: attributes and named
 * subconfigurations.
 */
public class ServiceConfig {

    private final Map<String, Set<String>> attributes = new ConcurrentHashMap<>();
    private final Map<String, ServiceConfig> subConfigs = new ConcurrentHashMap<>();

    public Map<String, Set<String>> getAttributes() {
        return new HashMap<>(attributes);
    }

    /**
     * Null when there is no subconfiguration of that name.
     */
    public ServiceConfig getSubConfig(String name) {
        return subConfigs.get(name);
    }

    public Set<String> getSubConfigNames() {
        return new TreeSet<>(subConfigs.keySet());
    }

    /**
     * Server side: sets the attribute that ends the path, making the nodes before it.
     */
    void set(String path, String value) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            attributes.put(path, Set.of(value));
        } else {
            subConfigs.computeIfAbsent(path.substring(0, slash), name -> new ServiceConfig())
                    .set(path.substring(slash + 1), value);
        }
    }

    /**
     * Server side: removes the node at the path.
     */
    void remove(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            subConfigs.remove(path);
            return;
        }
        ServiceConfig subConfig = subConfigs.get(path.substring(0, slash));
        if (subConfig != null) {
            subConfig.remove(path.substring(slash + 1));
        }
    }

}
