/*
 * Implements the source-control action for a Helm chart repository, configured by helmChartRepoUrl
 * and helmChartRepoUsername in the endpoint properties. The connectivity test logs both values and
 * then leaves the check to HelmChartRepoUtils.testConnection, and logInputFields prints the same
 * two values.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.HelmChartRepoUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelmChartRepoAction extends SourceControlAction {

    private static final Logger logger = LoggerFactory.getLogger(HelmChartRepoAction.class);

    public HelmChartRepoAction(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException {
        return null;
    }

    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException, IOException, URISyntaxException {
        return null;
    }

    /**
     * Any exception from testConnection propagates unchanged to the caller.
     */
    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        logger.info("Start connectivity test parameter, Helm Chart Repo URL: [{}], Username: [{}]", endpointProperties.get("helmChartRepoUrl"), endpointProperties.get("helmChartRepoUsername"));
        HelmChartRepoUtils.testConnection(endpointProperties);
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        return null;
    }

    /**
     * Only the URL and username are printed; no other endpoint property is included, and absent
     * keys print as null.
     */
    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        return "Helm Chart Repo API URL: [" + endPointProperties.get("helmChartRepoUrl") +
                "], Helm Chart Repo Username: [" + endPointProperties.get("helmChartRepoUsername") + "]";
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        return null;
    }


    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {

    }
}
