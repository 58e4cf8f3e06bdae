package org.braledex.guice.core;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.iplanet.am.util.SystemPropertiesWrapper;

import org.braledex.util.thread.listener.ShutdownManager;

/**
 * Stand-in for the server's holder of its one Guice injector.
 */
public final class InjectorHolder {

    private static final Injector INJECTOR = Guice.createInjector(binder -> {
        binder.bind(MetricRegistry.class).in(Scopes.SINGLETON);
        binder.bind(ShutdownManager.class).in(Scopes.SINGLETON);
        binder.bind(SystemPropertiesWrapper.class).in(Scopes.SINGLETON);
    });

    public static <T> T getInstance(Class<T> type) {
        return INJECTOR.getInstance(type);
    }

}
