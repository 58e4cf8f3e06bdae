package com.iplanet.services.naming;

import com.sun.identity.sm.ServiceConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server's registry of configuration change listeners.
 */
public class ServiceListeners {

    public Builder forService(String serviceName) {
        return new Builder(serviceName);
    }

    public static class Builder {

        private final String serviceName;
        private final List<Runnable> globalChangeListeners = new ArrayList<>();

        private Builder(String serviceName) {
            this.serviceName = serviceName;
        }

        public Builder onGlobalChange(Runnable listener) {
            globalChangeListeners.add(listener);
            return this;
        }

        /**
         * From now on the store runs the listeners on each change to the service.
         */
        public void listen() {
            globalChangeListeners.forEach(ServiceConfigManager.forService(serviceName)::addGlobalChangeListener);
        }

    }

}
