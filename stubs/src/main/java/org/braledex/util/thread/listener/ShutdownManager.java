package org.braledex.util.thread.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server's shutdown manager.
 */
public class ShutdownManager {

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addShutdownListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Server side: runs every shutdown listener.
     */
    public void shutdown() {
        listeners.forEach(Runnable::run);
    }

}
