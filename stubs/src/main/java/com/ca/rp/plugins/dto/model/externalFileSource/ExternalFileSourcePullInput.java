// STAND-IN for a DTO of the host server that loads this plug-in (see README: stubs/).
package com.ca.rp.plugins.dto.model.externalFileSource;

import java.util.Map;

/**
 * Stand-in for the host server's file-source pull DTO. Only the members the plug-in calls.
 */
public class ExternalFileSourcePullInput {
    private final Map<String, String> endpointProperties;
    private final Map<String, String> fileSourceProperties;
    private final String branchName;

    public ExternalFileSourcePullInput(Map<String, String> endpointProperties, Map<String, String> fileSourceProperties,
                                       String branchName) {
        this.endpointProperties = endpointProperties;
        this.fileSourceProperties = fileSourceProperties;
        this.branchName = branchName;
    }

    public Map<String, String> getEndpointProperties() {
        return endpointProperties;
    }

    public Map<String, String> getFileSourceProperties() {
        return fileSourceProperties;
    }

    public String getBranchName() {
        return branchName;
    }
}
