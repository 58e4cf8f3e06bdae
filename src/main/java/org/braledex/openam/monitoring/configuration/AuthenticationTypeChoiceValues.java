/*
 * Offers every AuthenticationType as a selectable choice, mapping the constant name, which
 * PrometheusConfig later parses with valueOf, to its label key.
 */
package org.braledex.openam.monitoring.configuration;

import com.sun.identity.sm.ChoiceValues;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class AuthenticationTypeChoiceValues extends ChoiceValues {

    @Override
    public Map<String, String> getChoiceValues() {
        // Enum constant names are unique, so toMap never meets a duplicate key here.
        return Arrays.stream(AuthenticationType.values())
                .collect(Collectors.toMap(Enum::name, AuthenticationType::getI18NKey));
    }
    
}
