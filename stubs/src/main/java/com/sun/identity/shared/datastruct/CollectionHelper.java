package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's attribute map helper.
 */
public final class CollectionHelper {

    /**
     * The attribute's first value, or null when it is absent or empty.
     */
    public static String getMapAttr(Map<String, Set<String>> attributes, String name) {
        Set<String> values = attributes.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

}
