// STAND-IN for a DTO of the host server that loads this plug-in (see README: stubs/).
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * Stand-in for the host server's task input DTO, which the host hands to the plug-in. Only the
 * members the plug-in calls.
 */
public class ExternalTaskInputs {
    private final Map<String, String> taskProperties;
    private final Map<String, String> endPointProperties;
    private final Map<String, String> executionContext;

    public ExternalTaskInputs(Map<String, String> taskProperties, Map<String, String> endPointProperties,
                              Map<String, String> executionContext) {
        this.taskProperties = taskProperties;
        this.endPointProperties = endPointProperties;
        this.executionContext = executionContext;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
