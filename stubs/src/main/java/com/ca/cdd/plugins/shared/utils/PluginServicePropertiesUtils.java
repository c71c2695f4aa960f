// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.utils;

import java.util.Map;

/**
 * Stand-in for the shared plug-in library's context helper: reads a key from one named map of the
 * plug-in service context.
 */
public class PluginServicePropertiesUtils {

    public static Object getContextValue(Map<String, Object> context, String mapName, String key) {
        Object map = context == null ? null : context.get(mapName);
        return map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
    }
}
