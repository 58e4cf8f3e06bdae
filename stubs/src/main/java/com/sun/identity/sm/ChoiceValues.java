package com.sun.identity.sm;

import java.util.Map;

/**
 * Stand-in for the server's source of the choices that its console shows for an attribute.
 */
public abstract class ChoiceValues {

    public abstract Map<String, String> getChoiceValues();

}
