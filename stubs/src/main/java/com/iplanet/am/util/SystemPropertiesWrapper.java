package com.iplanet.am.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server's system properties: reads the JVM's and tells observers of a change.
 */
public class SystemPropertiesWrapper {

    private final Map<String, List<Runnable>> observers = new ConcurrentHashMap<>();

    public String get(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public void observe(Runnable listener, String... names) {
        for (String name : names) {
            observers.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    /**
     * Server side: changes a property and runs the observers of that property.
     */
    public void put(String name, String value) {
        System.setProperty(name, value);
        observers.getOrDefault(name, List.of()).forEach(Runnable::run);
    }

}
