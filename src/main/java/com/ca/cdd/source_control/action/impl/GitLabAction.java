/*
 * Implements the source-control operations against a GitLab server, handing HTTP work to
 * GitlabUtils and GitlabHttpUtils while handling headers, errors and logging here. A file read
 * fetches GitLab's JSON file descriptor, which is either kept whole for later commits or has its
 * base64 content decoded into a stream. The connectivity test first checks that the endpoint map
 * holds a valid gitLabUrl, then calls the user endpoint with headers from generateHeaders and
 * compares the returned username with any configured owner. Commits go one file per request, and
 * every file except the last is labelled as a skip-pipeline commit.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.InvalidInputException;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.model.GitLabUpdateFile;
import com.ca.cdd.source_control.utils.GitlabHttpUtils;
import com.ca.cdd.source_control.utils.GitlabUtils;
import com.ca.cdd.source_control.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitLabAction extends SourceControlAction {

    private static final Logger logger = LoggerFactory.getLogger(GitLabAction.class);

    public GitLabAction(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    /**
     * Fetches the file as GitLab's JSON object and stores its repository path under the task
     * property filename, overwriting any earlier value, so later steps see the path GitLab
     * reports. Any failure, including a response without file_path, is logged and rethrown as
     * SourceControlPluginException carrying only the message.
     */
    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        try {
            JSONObject gitLabFileResponse = GitlabUtils.getFileFromGitLab(manipulateTaskInputs);

            String filePathInResponse = gitLabFileResponse.get("file_path").toString();
            manipulateTaskInputs.getTaskProperties().put("filename", filePathInResponse);

            return gitLabFileResponse;
        } catch (Throwable e) {
            logger.error("An error occurred while Gitlab trying to process file update: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }
    }

    /**
     * Makes its own request rather than reusing getFileObject, then decodes the base64 content
     * field of the response into a stream.
     */
    @Override
    protected InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException {
        return RestClientUtils.convertBase64String((String) GitlabUtils.getFileFromGitLab(taskInputs).get("content"));
    }

    /**
     * Turns the filter into a regex before the call; any failure from GitLab is logged and wrapped
     * in SourceControlPluginException with its message.
     */
    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws
            CommunicationException, IOException, URISyntaxException {
        String regexFilter = getRegexFilter(filter);
        try {
            return GitlabUtils.listBranches(dynamicValuesInput.getEndPointProperties(), regexFilter, maxResult);
        } catch (Throwable e) {
            logger.error("An error occurred while trying to get the branches from GitLab: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }
    }

    /**
     * Validation runs before any request, so a missing or malformed gitLabUrl fails without
     * network traffic; the fetched owner name is discarded here because only success or failure
     * matters.
     */
    @Override
    public void testConnectivity() throws CommunicationException, URISyntaxException, IOException {
        try {
            validateEndpointProperties(endpointProperties);
            executeTestConnectivityAndFetchOwner(endpointProperties);
            logger.info("Connection successful to URL [{}]", endpointProperties.get("gitLabUrl"));
        } catch (PluginNonJsonException nonJsonException) {
            String errorMessage = String.format("Successfully connected to the URL [%s] but it returned non Json Object as expected. Probably not Gitlab API valid URL", endpointProperties.get("gitLabUrl"));
            logger.error(errorMessage, nonJsonException);
            throw nonJsonException;
        }
    }

    /**
     * Static so a property map can be checked without an action instance. A null map fails with
     * PluginMissingInputException; otherwise gitLabUrl must be present and pass URL validation.
     */
    public static void validateEndpointProperties(Map<String, String> endpointProperties) {
        if (endpointProperties == null) {
            throw new PluginMissingInputException("endpointProperties");
        }
        PropertiesValidator.validateMissingProperty(endpointProperties, "gitLabUrl");
        URLValidator.validateURL("gitLabUrl", endpointProperties.get("gitLabUrl"));
    }

    /**
     * Builds exactly one auth header from authenticationMethod, compared ignoring case, so "oauth2
     * token" selects the Bearer form and "personal access token" the Private-Token form. A null
     * map, a null or unknown method, or a blank token for the chosen method throws
     * InvalidInputException instead of returning an empty map.
     */
    public static Map<String, String> generateHeaders(Map<String, String> endpointProperties) {
        Map<String, String> headers = new HashMap<>();

        if (null != endpointProperties) {

            String authMethod = endpointProperties.get("authenticationMethod");

            if ("OAuth2 Token".equalsIgnoreCase(authMethod)) {
                String token = endpointProperties.get("oauth2Token");
                validateTokenExists(token);
                headers.put("Authorization", "Bearer " + token);
                // Logs only which header was set, never the token value.
                logger.debug("[Authorization: Bearer]");
            } else if ("Personal Access Token".equalsIgnoreCase(authMethod)) {
                String token = endpointProperties.get("personalAccessToken");
                validateTokenExists(token);
                headers.put("Private-Token", token);
                logger.debug("[Private-Token]");
            } else {
                logger.error("Invalid authentication method: [{}]", authMethod);
                throw new InvalidInputException("Invalid authentication method:  [" + authMethod + "]");
            }

        } else {
            logger.error("Endpoint properties not defined");
            throw new InvalidInputException("Endpoint properties not defined");
        }

        return headers;
    }
    //making sure that the token exists.
    private static void validateTokenExists(String token) {
        if (StringUtils.isBlank(token)) {
            logger.error("Could not find token in the input configuration");
            throw new InvalidInputException("Could not find token in the input configuration");
        }
    }

    /**
     * Calls the user endpoint of the GitLab API and returns the username read from $.username. The
     * URI is built outside the try, so a URISyntaxException from a bad gitLabUrl escapes
     * unwrapped, while every failure inside, including the owner mismatch thrown below, reaches
     * the caller as SourceControlPluginException with the same message.
     */
    public static String executeTestConnectivityAndFetchOwner(Map<String, String> endpointProperties) throws CommunicationException, URISyntaxException, IOException {
        String ownerNameFetched = null;

            URI uri = UrlUtils.buildUri(endpointProperties.get("gitLabUrl"), "/v4/user");
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
            // property gives false.
            boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        try {
            JSONObject object = GitlabHttpUtils.executeGetSingleObject(uri.toASCIIString(), trustAnySSLCertificate, generateHeaders(endpointProperties));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), object.toJSONString()));
            ownerNameFetched = JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), "$.username");

            String ownerNameProvided = endpointProperties.get("gitlabOwner");
            // An unset or empty gitlabOwner accepts whatever account the token belongs to.
            // Otherwise names are compared ignoring case, so a configured "dev-team" passes for a
            // fetched "DEV-TEAM"; a null fetched name skips the check.
            if (null == ownerNameProvided || ownerNameProvided.isEmpty()) {
                logger.info("Owner is not specified. Using returned username [{}] as the owner.", ownerNameFetched);
            } else if (null != ownerNameFetched && !ownerNameFetched.equalsIgnoreCase(ownerNameProvided)) {
                String errorMsg = String.format("Incorrect owner name [%s] provided for account [%s]", ownerNameProvided, JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), "$.web_url"));
                logger.error(errorMsg);
                throw new InvalidInputException(errorMsg);
            }
        } catch (Throwable e) {
            logger.error("An error occurred while executing test connectivity: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }
        return ownerNameFetched;
    }

    private String getRegexFilter(String filter) {
        // A null or empty filter matches everything. Otherwise the match is a case-insensitive
        // literal substring, e.g. "rel" becomes "(?i).*\Qrel\E.*" and matches "Release-1".
        return StringUtils.isEmpty(filter) ? ".*" : String.format("(?i).*%s.*", Pattern.quote(filter));
    }

    /**
     * Downloads the archive of the project named by projectId in the execution context into
     * downloadLocation. Errors are logged with their stack trace and rethrown with the cause's
     * message embedded.
     */
    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        try {

            return GitlabUtils.gitlabRepoArchive(executionContext.get("projectId"), downloadLocation, endPointProperties);

        } catch (Throwable e) {
            String errorMsg = "An error occurred while trying to download the repo archive: [" + e.getMessage() + "]";
            logger.error(errorMsg, e);
            throw new SourceControlPluginException(errorMsg);
        }
    }

    /**
     * Summarises the connection fields for logs; no token property is included, and absent keys
     * print as null.
     */
    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        return "GitLab URL: [" + endPointProperties.get("gitLabUrl") +
                "], GitLab Owner: [" + endPointProperties.get("gitlabOwner") +
                "], GitLab Repo: [" + endPointProperties.get("gitlabRepository") +
                "], GitLab Branch: [" + endPointProperties.get("gitlabBranch") + "]";
    }

    /**
     * Commits each changed file in a separate request, in the map's iteration order. With three
     * entries, the first two get a message starting with skip pipeline plus the current UTC time,
     * and the third gets no message set here, so only the final commit is unmarked. An empty map
     * commits nothing, and a failure on one file stops the loop after earlier commits were already
     * sent.
     */
    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {

        logger.info("Start Committing changes in GitLab");
        int mapCount = 0;
        for (Map.Entry<String, CommitParameters> updatedYamlFileEntry : updatedYamlFileMap.entrySet()) {
            mapCount++;
            GitLabUpdateFile gitLabUpdateFile = new GitLabUpdateFile();
            logger.info("[START] Committing file: [{}]", updatedYamlFileEntry.getKey());

            if (mapCount != updatedYamlFileMap.size()) {
                logger.info("Commit massage is  skip pipeline. since it not the final commit on this task");
                gitLabUpdateFile.setMessage("skip pipeline. not the latest commit by Helm plugin, Time:" + OffsetDateTime.now(ZoneOffset.UTC));
            }

            GitlabUtils.commitChangesIntoGitLab(executionContext.get("projectId"), updatedYamlFileEntry.getValue().getManipulateTaskInputs(), updatedYamlFileEntry.getValue().getGitResponse(), updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile(), gitLabUpdateFile);
            
            logger.info("[END] Committing file: [{}]", updatedYamlFileEntry.getKey());
        }

        logger.info("Finish Committing changes in GitLab");

    }
}
