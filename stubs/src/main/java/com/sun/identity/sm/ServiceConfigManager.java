package com.sun.identity.sm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server's configuration store: one tree per service name, in memory, shared by
 * the whole JVM. Each change runs the service's global-change listeners.
 */
public class ServiceConfigManager {

    private static final Map<String, ServiceConfigManager> SERVICES = new ConcurrentHashMap<>();

    private final ServiceConfig globalConfig = new ServiceConfig();
    private final List<Runnable> globalChangeListeners = new CopyOnWriteArrayList<>();

    public static ServiceConfigManager forService(String serviceName) {
        return SERVICES.computeIfAbsent(serviceName, name -> new ServiceConfigManager());
    }

    /**
     * The stand-in holds one global group, whatever its name.
     */
    public ServiceConfig getGlobalConfig(String groupName) {
        return globalConfig;
    }

    public void addGlobalChangeListener(Runnable listener) {
        globalChangeListeners.add(listener);
    }

    /**
     * Server side: sets one attribute at a path such as graphiteContainer/local/port; a name
     * without a slash is a global attribute.
     */
    public void setAttribute(String path, String value) {
        globalConfig.set(path, value);
        globalChangeListeners.forEach(Runnable::run);
    }

    /**
     * Server side: removes the node at a path such as graphiteContainer/local.
     */
    public void removeConfig(String path) {
        globalConfig.remove(path);
        globalChangeListeners.forEach(Runnable::run);
    }

}
