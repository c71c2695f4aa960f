// STAND-IN for a DTO of the host server that loads this plug-in (see README: stubs/).
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * Stand-in for the host server's dynamic-values DTO (branch, repository and project listing).
 * The plug-in service context maps a map name to that map's values.
 */
public class DynamicValuesInput {
    private final Map<String, String> endPointProperties;
    private final Map<String, Object> pluginServiceContext;

    public DynamicValuesInput(Map<String, String> endPointProperties, Map<String, Object> pluginServiceContext) {
        this.endPointProperties = endPointProperties;
        this.pluginServiceContext = pluginServiceContext;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, Object> getPluginServiceContext() {
        return pluginServiceContext;
    }
}
