/*
 * Implements the source-control action for TFS, adding lookups of repositories, projects and
 * single files beside the inherited branch listing. The repository and project lookups pass
 * maxResult through getMaxResults, and every list lookup turns the filter into a case-insensitive
 * substring regex before delegating to TFSUtils through a protected inner method.
 * ResourceNotFoundException is passed on unchanged by the repository and project lookups but
 * becomes FileNotFoundException for file reads; other exceptions are logged and rethrown as
 * RuntimeException carrying their localized message.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.TFSUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TFSAction extends SourceControlAction {

    private static final Logger logger = LoggerFactory.getLogger(TFSAction.class);

    public TFSAction(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs externalTaskInputs) throws IOException, URISyntaxException {
        //not implemented here, method innerGetFile is requiring ExternalTaskInputs and tfs uses ExternalFileSourcePullInput
        return null;
    }

    /**
     * ResourceNotFoundException is rethrown untouched; any other exception is logged with its
     * stack trace and replaced by a RuntimeException whose message embeds the cause's localized
     * message, without keeping the cause itself.
     */
    public List<String> getRepos(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        int maxResults = getMaxResults(maxResult);
        try {
            return innerGetRepos(dynamicValuesInput, filter, maxResults);
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (Exception ex) {
            logger.error("Failed to connect to source control server due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to get repositories due to :[" + ex.getLocalizedMessage() + "]");
        }
    }

    /**
     * Returns the String that TFSUtils.getFileFromTFS produces for filePath; a missing resource is
     * rethrown as this project's FileNotFoundException, not java.io's, with the original message
     * appended.
     */
    public String getFileSourceFile(ExternalFileSourcePullInput externalFileSourcePullInput, String filePath) {
        try {
            return innerGetFileSourceFile(externalFileSourcePullInput, filePath);
        } catch (ResourceNotFoundException ex) {
            logger.error("Failed to get file from source control due to '{}'", ex.getMessage(), ex);
            throw new FileNotFoundException("File not found in source control."+"Message :["+ ex.getLocalizedMessage() + "]");
        } catch (Exception ex) {
            logger.error("Failed to get files due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to get files due to :[" + ex.getLocalizedMessage() + "]");
        }
    }
    /**
     * Same error handling as getRepos, with the message naming projects.
     */
    public List<String> getProjects(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        int maxResults = getMaxResults(maxResult);
        try {
            return innerGetProjects(dynamicValuesInput, filter, maxResults);
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (Exception ex) {
            logger.error("Failed to connect to source control server due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to get projects due to :[" + ex.getLocalizedMessage() + "]");
        }
    }

    /**
     * No filter or limit applies here; the path goes to TFSUtils as given.
     */
    protected String innerGetFileSourceFile(ExternalFileSourcePullInput fileSourcePullInput, String filePath) throws IOException, URISyntaxException {
        return  TFSUtils.getFileFromTFS(fileSourcePullInput, filePath);
    }

    /**
     * Hands the whole DynamicValuesInput to TFSUtils together with the regex built from filter.
     */
    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws IOException, URISyntaxException {
        String regexFilter = getRegexFilter(filter);
        return TFSUtils.getBranchesFromTFS(dynamicValuesInput, regexFilter, maxResult);
    }

    protected List<String> innerGetRepos(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException, IOException, URISyntaxException {
        String regexFilter = getRegexFilter(filter);
        return TFSUtils.getReposFromTFS(dynamicValuesInput, regexFilter, maxResult);
    }

    protected List<String> innerGetProjects(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException, IOException, URISyntaxException {
        String regexFilter = getRegexFilter(filter);
        return TFSUtils.getProjectsFromTFS(dynamicValuesInput, regexFilter, maxResult);
    }

    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
    }

    /**
     * A null or empty filter matches everything. Otherwise the match is a case-insensitive
     * literal substring, e.g. "main" becomes "(?i).*\Qmain\E.*".
     */
    private String getRegexFilter(String filter) {
        return StringUtils.isEmpty(filter) ? ".*" : String.format("(?i).*%s.*", Pattern.quote(filter));
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        return null;
    }

    /**
     * Prints only the server URL and collection; absent keys print as null.
     */
    @Override
    public String logInputFields(Map<String, String> endPointProperties) {

        return "TFS URL: ["+ endPointProperties.get("url") +"], " +
                "Collection: ["+ endPointProperties.get("collection") +"]";
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        return null;
    }

    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {

    }
}
