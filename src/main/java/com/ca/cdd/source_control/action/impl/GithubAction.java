/*
 * Implements the source-control operations against GitHub, handing requests to GithubUtils and
 * adding error translation and logging. A file is fetched as GitHub's JSON descriptor, its path is
 * stored under the task property filename, and that descriptor is later passed back when
 * committing. Commits go one file per request; each commit's sha is read from the response and
 * handed to the execution context, and every file but the last is marked as a skip-pipeline
 * commit.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.model.GitHubCheckingDetails;
import com.ca.cdd.source_control.utils.GithubUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubAction extends SourceControlAction
{

    private static final Logger logger = LoggerFactory.getLogger(GithubAction.class);

    public GithubAction(Map<String, String> endpointProperties)
    {
        super(endpointProperties);
    }

    /**
     * Returns the stream from GithubUtils with no error wrapping, so its exceptions reach the
     * caller unchanged.
     */
    @Override
    protected InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException {
       return GithubUtils.getFileFromGithub(taskInputs);
    }

    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws
            CommunicationException, IOException, URISyntaxException {
        String regexFilter = getRegexFilter(filter);
        return GithubUtils.listBranches(dynamicValuesInput.getEndPointProperties(),regexFilter,maxResult);
    }

    /**
     * A ResourceNotFoundException is replaced by one naming the configured repository, dropping
     * the original message; other failures propagate as they are.
     */
    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        final String repoName = endpointProperties.get("githubRepository");
        logger.info("Start Github connectivity test parameters = gitUsername username = '{}' URL = '{}' , repo  = '{}'",endpointProperties.get("githubUsername"), endpointProperties.get("githubUrl"),repoName);
        try {
            GithubUtils.githubTestConnection(endpointProperties);
        } catch (ResourceNotFoundException ex) {
            throw new ResourceNotFoundException("repository " + repoName + " was not found");
        }
    }
    /**
     * A null or empty filter matches everything. Otherwise the match is a case-insensitive
     * literal substring, e.g. "dev" becomes "(?i).*\Qdev\E.*".
     */
    private String getRegexFilter(String filter){
        return StringUtils.isEmpty(filter)?".*":String.format("(?i).*%s.*",Pattern.quote(filter));
    }

    /**
     * The execution context is ignored; only downloadLocation and the endpoint properties reach
     * GithubUtils. Errors are logged with their stack trace and rethrown with the cause's message
     * embedded.
     */
    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String,String> endPointProperties) {
        try {

            return GithubUtils.githubRepoArchive(downloadLocation, endPointProperties);

        } catch (Throwable e) {
            String errorMsg = "An error occurred while trying to download the repo archive: [" + e.getMessage() + "]";
            logger.error(errorMsg, e);
            throw new SourceControlPluginException(errorMsg);
        }
    }


    /**
     * Only the three checked exceptions from the request are logged and wrapped in
     * SourceControlPluginException; an unchecked one, or a response without path, propagates as
     * is.
     */
    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {

        //get the file from git-hub
        JSONObject gitHubResponse = null;
        try {
            gitHubResponse = GithubUtils.getJsonObject(manipulateTaskInputs);
        } catch (CommunicationException | URISyntaxException | IOException e) {
            logger.error("An error occurred while trying to get file from GitHub: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }

        //get the path from response
        String fileName = gitHubResponse.get("path").toString();

        //updating context output fileName
        manipulateTaskInputs.getTaskProperties().put("filename",fileName);

        return gitHubResponse;
    }

    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        return "GitHub URL: [" + endPointProperties.get("githubUrl") +
                "], GitHub Owner: [" + endPointProperties.get("githubOwner") +
                "], GitHub Repo: [" + endPointProperties.get("githubRepository") +
                "], GitHub Branch: [" + endPointProperties.get("githubBranch") + "]";
    }


    /**
     * Commits files one at a time in the map's iteration order; with two entries, the first
     * carries a skip pipeline message with the UTC time and the second gets none set here. An
     * empty map commits nothing.
     */
    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {
        logger.info("Start Committing changes in  GitHub");
        int mapCount = 0;
        for (Map.Entry<String, CommitParameters> updatedYamlFileEntry : updatedYamlFileMap.entrySet()) {
            mapCount++;
            GitHubCheckingDetails gitHubCheckingDetails = new GitHubCheckingDetails();

            logger.info("Start Committing { " + updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile() + " } in to GitHub");

            if (mapCount != updatedYamlFileMap.size()) {
                logger.info("Commit massage is  skip pipeline. since it not the final commit on this task");
                gitHubCheckingDetails.setMessage("skip pipeline. not the latest commit by cdd-v2pipeline plugin Time:" + OffsetDateTime.now(ZoneOffset.UTC));

            }

            JSONObject response = GithubUtils.commitChangesIntoGitHub(updatedYamlFileEntry.getValue().getManipulateTaskInputs(), updatedYamlFileEntry.getValue().getGitResponse(), updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile(), gitHubCheckingDetails);

            logger.info("Finish Committing { " + updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile() + " } in to GitHub");

            // The sha sits under commit in the response, so addCommitIdToExecutionContext is
            // called once per file, in commit order.
            String gitHubCommitId = ((JSONObject) response.get("commit")).get("sha").toString();

            GithubUtils.addCommitIdToExecutionContext(executionContext, gitHubCommitId);

        }
        logger.info("Finish Committing changes in GitHub");

    }
}
