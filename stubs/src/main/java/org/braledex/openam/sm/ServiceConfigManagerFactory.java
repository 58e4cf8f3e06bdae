package org.braledex.openam.sm;

import com.sun.identity.sm.ServiceConfigManager;

/**
 * Stand-in for the server's factory of configuration managers. The stand-in store keeps one
 * version of each service.
 */
public class ServiceConfigManagerFactory {

    public ServiceConfigManager create(String serviceName, String version) {
        return ServiceConfigManager.forService(serviceName);
    }

}
