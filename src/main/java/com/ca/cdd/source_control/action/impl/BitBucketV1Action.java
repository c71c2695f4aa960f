/*
 * Bitbucket API v1 backend for the base class. On each call it reads the server URL, repository,
 * account name, credentials and certificate trust flag from the endpoint properties. It hands them
 * to BitBucketV1Utils to fetch a file, list branches or test the connection. The base-class
 * wrappers add logging, the clamped result count and exception translation around these calls.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.BitBucketV1Utils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

public class BitBucketV1Action extends SourceControlAction {

    public BitBucketV1Action(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs externalTaskInputs) throws CommunicationException, IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String repository = endpointProperties.get("bitbucketRepoName");
        // The account name setting is passed in the project-key position of the v1 utility calls.
        String projectKey = endpointProperties.get("bitbucketAccountName");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        // A non-blank task "branch" overrides the endpoint's default "bitbucketBranch".
        String branch = getBranch(endpointProperties.get("bitbucketBranch"), externalTaskInputs.getTaskProperties().get("branch"));
        String filePath = externalTaskInputs.getTaskProperties().get("filename");
        // parseBoolean yields true only for "true" in any letter case; a missing key or any other
        // text means false.
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        // The argument order here is URL, project key, repository, then credentials, which differs
        // from the v2 utility, so keep it in step with BitBucketV1Utils.
        return BitBucketV1Utils.getFileAsInputStream(apiUrl, projectKey, repository, username, password, branch, filePath, trustAnySSLCertificate);
    }

    @Override
    protected List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter,
                                            int maxResult) throws CommunicationException, IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String repository = endpointProperties.get("bitbucketRepoName");
        String projectKey = endpointProperties.get("bitbucketAccountName");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        // Filter and maxResult arrive from the base class, which has already turned a non-positive
        // count into 10.
        return BitBucketV1Utils.getBranches(apiUrl, projectKey, repository, username, password, trustAnySSLCertificate,
                filter, maxResult);
    }

    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String repository = endpointProperties.get("bitbucketRepoName");
        String projectKey = endpointProperties.get("bitbucketAccountName");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        // Any exception thrown here is handled by testConnection in the base class, which rethrows
        // or wraps it.
        BitBucketV1Utils.testConnection(apiUrl, projectKey, repository, username, password, trustAnySSLCertificate);
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        return null;
    }

    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        return null;
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        return null;
    }

    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {

    }
}
