/*
 * Lists the two authentication modes for the Prometheus endpoint, each tied to a resource key that
 * labels it for display.
 */
package org.braledex.openam.monitoring.configuration;

public enum AuthenticationType {

    NONE("monitoring.reporters.prometheus.authentication.type.none"),
    BASIC("monitoring.reporters.prometheus.authentication.type.http.basic");

    private final String i18NKey;

    AuthenticationType(String i18NKey) {
        this.i18NKey = i18NKey;
    }

    public String getI18NKey() {
        return i18NKey;
    }

}
