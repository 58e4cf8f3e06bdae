/*
 * Holds whether the CREST monitoring endpoint is on, built either from service attributes or as a
 * fixed disabled value.
 */
package org.braledex.openam.monitoring.configuration;

import com.sun.identity.shared.datastruct.CollectionHelper;

import java.util.Map;
import java.util.Set;

public class CrestConfig {

    private static final String CREST_ENDPOINT_ENABLED = "enabled";

    private final boolean enabled;

    public static CrestConfig fromAttributes(Map<String, Set<String>> attributes) {
        // A missing value gives false; otherwise only "true", ignoring case, enables it, so "TRUE"
        // enables and "yes" does not.
        final boolean enabled = Boolean.valueOf(CollectionHelper.getMapAttr(attributes, CREST_ENDPOINT_ENABLED));

        return new CrestConfig(enabled);
    }

    public static CrestConfig disabled() {
        return new CrestConfig(false);
    }

    public CrestConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
