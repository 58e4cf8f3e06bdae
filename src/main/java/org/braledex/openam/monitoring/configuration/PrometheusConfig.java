/*
 * Reads the Prometheus endpoint settings from service attributes (an on/off switch, an
 * authentication mode and one username and password) and checks supplied credentials against them.
 * Instances are immutable; disabled() gives an off configuration with no credentials.
 */
package org.braledex.openam.monitoring.configuration;

import com.sun.identity.shared.datastruct.CollectionHelper;

import java.util.Map;
import java.util.Set;

public class PrometheusConfig {

    private static final String PROMETHEUS_ENDPOINT_ENABLED = "enabled";
    private static final String PROMETHEUS_AUTH_TYPE = "authenticationType";
    private static final String PROMETHEUS_ENDPOINT_USERNAME = "username";
    private static final String PROMETHEUS_ENDPOINT_PASSWORD = "password";

    private final AuthenticationType authType;
    private final boolean enabled;
    private final String username;
    private final String password;

    public static PrometheusConfig fromAttributes(Map<String, Set<String>> attributes) {
        final boolean enabled = Boolean.valueOf(CollectionHelper.getMapAttr(attributes, PROMETHEUS_ENDPOINT_ENABLED));

        String authTypeValue = CollectionHelper.getMapAttr(attributes, PROMETHEUS_AUTH_TYPE);
        // A missing authenticationType defaults to BASIC; a present value must match a constant
        // name exactly, e.g. "NONE", or valueOf throws IllegalArgumentException.
        AuthenticationType authType = authTypeValue != null ? AuthenticationType.valueOf(authTypeValue) : AuthenticationType.BASIC;
        String username = CollectionHelper.getMapAttr(attributes, PROMETHEUS_ENDPOINT_USERNAME);
        String password = CollectionHelper.getMapAttr(attributes, PROMETHEUS_ENDPOINT_PASSWORD);

        return new PrometheusConfig(enabled, authType, username, password);
    }

    public static PrometheusConfig disabled() {
        // Null credentials do no harm here because isValidUsernameAndPassword stops at isEnabled()
        // before touching them.
        return new PrometheusConfig(false, AuthenticationType.NONE, null, null);
    }

    public PrometheusConfig(boolean enabled, AuthenticationType authType, String username, String password) {
        this.enabled = enabled;
        this.authType = authType;
        this.username = username;
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AuthenticationType getAuthenticationType() {
        return authType;
    }

    public boolean isValidUsernameAndPassword(String username, String password) {
        // Requires the endpoint to be enabled and both values to match exactly, case included; the
        // authentication type is not consulted here.
        return isEnabled()
                && this.username.equals(username)
                && this.password.equals(password);
    }

}
