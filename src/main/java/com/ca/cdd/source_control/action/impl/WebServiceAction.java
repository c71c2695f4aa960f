/*
 * Connects the source control actions to a web service backend by delegating file fetching and
 * connection tests to WebServiceUtils, using the endpoint properties handed to the superclass
 * constructor. getFileObject and innerGetFile return the same stream from
 * WebServiceUtils.getFileFromWebService. The first turns checked failures into
 * SourceControlPluginException; the second lets them propagate. Connection testing and input
 * logging both read the webServiceApiUrl and webServiceUsername properties.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.WebServiceUtils;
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

public class WebServiceAction extends SourceControlAction {
    private static final Logger logger = LoggerFactory.getLogger(WebServiceAction.class);

    public WebServiceAction(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        try {
            return WebServiceUtils.getFileFromWebService(manipulateTaskInputs);
        } catch (CommunicationException | URISyntaxException | IOException e) {
            logger.error("An error occurred while Web Service trying to process file update: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException{
        return WebServiceUtils.getFileFromWebService(taskInputs);
    }

    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException, IOException, URISyntaxException {
        return null;
    }

    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        // endpointProperties is the inherited field, and a key that is missing is logged as null.
        logger.info("Start connectivity test parameter, Web Service API URL: [{}], Username: [{}]", endpointProperties.get("webServiceApiUrl"), endpointProperties.get("webServiceUsername"));
        WebServiceUtils.testConnection(endpointProperties);
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        return null;
    }

    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        // String concatenation turns absent keys into the text null, so the result is never null.
        return "Web Service API URL: [" + endPointProperties.get("webServiceApiUrl") + "], Web Service Username: [" + endPointProperties.get("webServiceUsername") + "]";
    }

    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap)
            throws CommunicationException, IOException, URISyntaxException {
    }
}
