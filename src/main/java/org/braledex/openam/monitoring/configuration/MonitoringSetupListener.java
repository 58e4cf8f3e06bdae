/*
 * When product setup finishes, fetches the injected singleton MonitoringManager and starts its
 * monitoring, reload and shutdown wiring.
 */
package org.braledex.openam.monitoring.configuration;

import com.sun.identity.setup.SetupListener;

import org.braledex.guice.core.InjectorHolder;

public class MonitoringSetupListener implements SetupListener {
    
    @Override
    public void setupComplete() {
        InjectorHolder.getInstance(MonitoringManager.class).setupComplete();
    }
}
