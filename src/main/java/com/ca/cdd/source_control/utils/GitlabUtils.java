/*
 * Static helpers that call GitLab's REST API v4 for the source control plugin. They resolve a
 * repository name to a numeric project id, read a file from a branch, write a changed file back as
 * a base64 commit, list branches, download a repository archive and check which user a token
 * belongs to. Each request reads its connection settings from an endpoint property map (gitLabUrl,
 * trustAnySSLCertificate, authentication method and token, owner, repository, branch) and builds
 * its auth headers through generateHeaders. Project ids come from getRepoArray, then an exact name
 * filter, then an owner check; getAndSetProjectId stores the result in the execution context so
 * later calls skip the search. Most failures reach callers as SourceControlPluginException.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingEndpointItemException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.GitLabUpdateFile;
import com.ca.cdd.source_control.model.GitlabNamedIdentifiable;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitlabUtils {

    private static final Logger logger = LoggerFactory.getLogger(GitlabUtils.class);

    /**
     * Get files from specific branch with specific path
     *
     * @param url                 Gitlab API root URL
     * @param trustAnySSLCertificate
     * @param headers
     * @param projectId
     * @param owner
     * @param repoFromDialog            Repository name
     * @param filePath            File path in repository
     * @param ref                 Branch name or commit sha
     * @return Get Files result
     * @throws Throwable          Invalid url, IO or communication errors
     */
    private static JSONObject getFile(String url, boolean trustAnySSLCertificate, Map<String, String> headers,
            Long projectId, String owner, String repoFromDialog, String filePath, String ref) throws Throwable {

        logger.info("Start to get file with path = '{}' from branch = '{}' owner ='{}' repository = '{}'",
                filePath, ref, owner, repoFromDialog);

        // GitLab's files API takes the whole file path as one path segment, so a nested path such
        // as charts/app/values.yaml is encoded before it is placed in the URL.
        String contentPath = String.format("/v4/projects/%s/repository/files/%s", projectId,
                RestClientUtils.encode(filePath));

        URI uri = UrlUtils.buildUri(url, contentPath, Collections.singletonMap("ref", ref));
        String urlString = RestClientUtils.decode(uri.toASCIIString());
        try {
            logger.debug("Calling Get Files API - URL: {}", uri);
            return GitlabHttpUtils.executeGetSingleObject(urlString, trustAnySSLCertificate, headers);
        } catch (HttpResponseException e) {
            // Only a 404 leads to the retry; any other HTTP error goes to the caller unchanged.
            if (e.getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                throw e;
            }
            //retry with the .yml extension
            logger.warn("Error 404! Try getting file after suffix change from yaml to yml");
            // The replacement covers every ".yaml" anywhere in the URL string, so "values.yaml" is
            // requested as "values.yml". If the path has no ".yaml", the same URL is requested
            // again. A 404 on this second call propagates to the caller.
            urlString = urlString.replace(".yaml", ".yml");

            return GitlabHttpUtils.executeGetSingleObject(urlString, trustAnySSLCertificate, headers);
        }

    }

    /**
     * Get list of users repositories
     *
     * @param endpointProperties
     * @param owner              the owner of the GitLab Repository
     * @param repoName           the name of GitLab Repository whose id is to be fetched
     * @return List of GitLab repositories
     * @throws Throwable Exceptions in case no user repos found, or problem
     *                   parsing repos information
     */
    public static List<GitlabNamedIdentifiable> getAllRepositories(Map<String, String> endpointProperties,
            String owner, String repoName) throws Throwable {
        // The repository name is passed on as the search term, so GitLab returns only projects
        // matching it. The JSON array is then mapped from its root "$" into
        // GitlabNamedIdentifiable objects.
        JSONArray reposArray = getRepoArray(endpointProperties, owner, repoName);
        return JsonUtils.listFromJson(reposArray, "$",
                null, GitlabNamedIdentifiable.class);
    }

    /**
     * GitLab's search can return projects whose names only contain the term, so this keeps only
     * exact, case-insensitive name matches. Entries with a null name are skipped, and the result
     * is an empty list when nothing matches.
     */
    private static List<GitlabNamedIdentifiable> getAllTheMatchingRepos(
            List<GitlabNamedIdentifiable> userRepoList,
            String repository) {

        List<GitlabNamedIdentifiable> matchingRepos = new ArrayList<>();

        for (GitlabNamedIdentifiable repo : userRepoList) {
            if (null != repo.getName() && repo.getName().equalsIgnoreCase(repository)) {
                matchingRepos.add(repo);
            }
        }
        return matchingRepos;
    }

    /**
     * Get project ID
     *
     * @param repoFromDialog      Repository name
     * @param endpointProperties
     * @return Project ID
     * @throws Throwable
     */
    public static Long fetchProjectId(String repoFromDialog, Map<String, String> endpointProperties)
            throws Throwable {

        // Returns the id of the single project named repoFromDialog. When several projects share
        // that name, the one whose namespace path equals the owner is chosen. Throws
        // SourceControlPluginException when no id can be chosen.
        Long projId = null;
        String owner = endpointProperties.get("gitlabOwner");
        List<GitlabNamedIdentifiable> userRepoList = getAllRepositories(endpointProperties,
                owner, repoFromDialog);

        List<GitlabNamedIdentifiable> matchingRepos = getAllTheMatchingRepos(userRepoList, repoFromDialog);

        // The list from getAllTheMatchingRepos is never null, so only emptiness matters here. An
        // empty list skips straight to the not-found error.
        if (null != matchingRepos && !matchingRepos.isEmpty()) {
            if (matchingRepos.size() != 1) {

                // An owner is only needed to break a tie. When none is configured, the token's own
                // username is used, because executeTestConnectivityAndFetchOwner returns the
                // username in that case.
                owner = StringUtils.isBlank(owner)
                        ? GitlabUtils.executeTestConnectivityAndFetchOwner(endpointProperties)
                        : owner;

                logger.debug("Owner name as per the user input/token: [{}]", owner);

                logger.warn("Detected multiple repositories whose name is [{}] owned by different owners: {}.",
                        repoFromDialog,
                        matchingRepos.stream().map(a -> null != a.getNamespace() ? a.getNamespace().getPath() : "")
                                .collect(Collectors
                                        .toList()));

                // The first repository whose namespace path equals the owner wins. If none does,
                // projId stays null and the error below is thrown.
                for (GitlabNamedIdentifiable repo : matchingRepos) {
                    // Like the name match used to build matchingRepos, and the owner check of the
                    // connection test, this comparison ignores case.
                    if (null != repo.getNamespace() && null != repo.getNamespace().getPath()
                            && null != owner
                            && owner.equalsIgnoreCase(repo.getNamespace().getPath())) {
                        logger.warn(
                                "Using Repository [{}] of Owner [{}] [{}]",
                                repo.getName(),
                                repo.getNamespace().getName(),
                                repo.getNamespace().getPath());

                        projId = repo.getId();
                        break; // Repo found!
                    }
                }
            } else {
                // With exactly one match its id is used without any owner check, even when a
                // configured owner differs from its namespace.
                if (null != matchingRepos.get(0).getNamespace()) {
                    logger.warn("Using Repository [{}] of Owner [{}] [{}].",
                            repoFromDialog,
                            matchingRepos.get(0).getNamespace().getName(),
                            matchingRepos.get(0).getNamespace().getPath());

                }
                projId = matchingRepos.get(0).getId();
            }
        }

        // Reached with a null id both when no repository matched the name and when several matched
        // but none belonged to the owner.
        if (null == projId) {
            String errorMsg = String.format("Project id NOT found! Owner: [%s], Repository: [%s]",
                    owner, repoFromDialog);
            logger.error(errorMsg);
            throw new SourceControlPluginException(errorMsg);
        }

        logger.info("Project id found = '{}' for owner ='{}' repository name = '{}' ",
                projId, owner, repoFromDialog);

        return projId;
    }

    /**
     * Lists the branches of the project named by gitlabRepository through GitLab's branches API,
     * keeping the names that match regexFilter, at most maxResult of them. GitLab serves the list a
     * page at a time, so pages of the largest size are read until a shorter one.
     */
    public static List<String> listBranches(Map<String, String> endpointProperties, String regexFilter, int maxResult)
            throws Throwable {
        Long projectId = fetchProjectId(endpointProperties.get("gitlabRepository"), endpointProperties);
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
        Map<String, String> headers = generateHeaders(endpointProperties);
        JSONArray branchesArray = new JSONArray();
        JSONArray branchesPage;
        // Pages are numbered from 1, and page++ inside the query map advances the counter for the
        // next round.
        int page = 1;
        do {
            URI uri = UrlUtils.buildUri(endpointProperties.get("gitLabUrl"), String.format(Constants.URL_GET_BRANCHES, projectId),
                    Map.of("per_page", String.valueOf(Constants.BRANCHES_PER_PAGE), "page", String.valueOf(page++)));
            branchesPage = GitlabHttpUtils.executeGetMultipleObjects(uri.toASCIIString(), trustAnySSLCertificate, headers);
            branchesArray.addAll(branchesPage);
        } while (branchesPage.size() == Constants.BRANCHES_PER_PAGE);
        // Filtering and the maxResult limit apply only after every page has been fetched, so a
        // small maxResult does not reduce the number of requests.
        return GithubUtils.filterBranches(branchesArray, regexFilter, maxResult);
    }

    /**
     * Execute a test connectivity and fetch the owner name
     *
     * @param endpointProperties
     * @return The owner of the token
     * @throws CommunicationException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static String executeTestConnectivityAndFetchOwner(Map<String, String> endpointProperties)
            throws CommunicationException, URISyntaxException, IOException {

        // Calls GET /v4/user with the configured token and returns that user's username. When an
        // owner is configured and differs from it, the call fails instead.
        String ownerNameFetched = null;
        URI uri = UrlUtils.buildUri(endpointProperties.get("gitLabUrl"), "/v4/user");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
        try {
            JSONObject object = GitlabHttpUtils.executeGetSingleObject(uri.toASCIIString(), trustAnySSLCertificate,
                    generateHeaders(endpointProperties));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), object.toJSONString()));

            ownerNameFetched = JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(),
                    "$.username");
            String ownerNameProvided = endpointProperties.get("gitlabOwner");

            // With no owner configured, the token's username is returned as the owner.
            // fetchProjectId relies on this to break ties between repositories.
            if (null == ownerNameProvided || ownerNameProvided.isEmpty()) {

                logger.info("Owner is not specified. Using returned username [{}] as the owner.",
                        ownerNameFetched);
                return ownerNameFetched;
            }
            // The comparison ignores case. If the response has no username, no mismatch is
            // reported and null is returned at the end.
            if (null != ownerNameFetched && !ownerNameFetched
                    .equalsIgnoreCase(ownerNameProvided)) {

                String errorMsg = String.format("Incorrect owner name [%s] provided for account [%s]",
                        ownerNameProvided,
                        JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), "$.web_url"));

                logger.error(errorMsg);
                throw new SourceControlPluginException(errorMsg);
            }
        } catch (Throwable e) {
            logger.error("An error occurred while executing test connectivity: [{}]",
                    e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        }
        return ownerNameFetched;
    }

    /**
     * A null map fails as a missing input. Otherwise gitLabUrl must be present and must pass URL
     * validation. No other property is checked here.
     */
    public static void validateEndpointProperties(Map<String, String> endpointProperties) {
        if (endpointProperties == null) {
            throw new PluginMissingInputException("endpointProperties");
        }

        PropertiesValidator.validateMissingProperty(endpointProperties, "gitLabUrl");
        URLValidator.validateURL("gitLabUrl", endpointProperties.get("gitLabUrl"));
    }

    /**
     * The authentication method is matched ignoring case. "OAuth2 Token" sends the token as an
     * Authorization Bearer header, and "Personal Access Token" sends it as GitLab's Private-Token
     * header. Any other value, null included, throws SourceControlPluginException, as does a null
     * map or a blank token.
     */
    public static Map<String, String> generateHeaders(Map<String, String> endpointProperties) {
        Map<String, String> headers = new HashMap<>();
        if (null != endpointProperties) {
            String authMethod = endpointProperties.get("authenticationMethod");

            if ("OAuth2 Token".equalsIgnoreCase(authMethod)) {
                String token = endpointProperties.get("oauth2Token");
                validateTokenExists(token);
                headers.put("Authorization", "Bearer " + token);
                // Only the header name is logged, never the token value.
                logger.debug("[Authorization: Bearer]");
            } else if ("Personal Access Token".equalsIgnoreCase(authMethod)) {
                String token = endpointProperties.get("personalAccessToken");
                validateTokenExists(token);
                headers.put("Private-Token", token);
                logger.debug("[Private-Token]");
            } else {
                logger.error("Invalid authentication method: [{}]", authMethod);
                throw new SourceControlPluginException("Invalid authentication method:  [" + authMethod + "]");
            }
        } else {
            logger.error("Endpoint properties not defined");
            throw new SourceControlPluginException("Endpoint properties not defined");
        }

        return headers;
    }

    /**
     * Null, empty and whitespace-only tokens are all rejected before a header is built.
     */
    private static void validateTokenExists(String token) {
        if (StringUtils.isBlank(token)) {
            logger.error("Could not find token in the input configuration");
            throw new SourceControlPluginException("Could not find token in the input configuration");
        }
    }

    /**
     * Sends a single GET /v4/projects with simple=true and no paging parameters, so only the
     * projects in GitLab's first response page are returned. The owner argument is used only in
     * the error log.
     */
    public static JSONArray getRepoArray(Map<String, String> endpointProperties, String owner, String filterRepoName)
            throws Throwable {

        JSONArray reposArray = null;

        try {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("simple", String.valueOf(true));

            // Without a name filter no search term is sent, and every project visible to the token
            // is eligible.
            if (StringUtils.isNotBlank(filterRepoName)) {
                queryParams.put("search", filterRepoName);
            }

            URI uri = UrlUtils.buildUri(endpointProperties.get("gitLabUrl"), "/v4/projects", queryParams);
            boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
            reposArray = GitlabHttpUtils.executeGetMultipleObjects(uri.toASCIIString(), trustAnySSLCertificate,
                    generateHeaders(endpointProperties));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(),
                    reposArray.toJSONString()));
        } catch (HttpResponseException e) {
            // A 404 becomes PluginMissingEndpointItemException for the repository, and other HTTP
            // errors are rethrown as they are. An exception thrown inside this catch block is not
            // caught by the catch (Exception) below.
            throwHttpResponseException(e, "repository", filterRepoName);
        } catch (Exception e) {
            logger.error("Failed to get Repositories! Owner: [{}], error is: [{}]",
                    owner, e.getMessage());
            throw new SourceControlPluginException("Failed to get Repositories due to " + e.getMessage() + " [" + e + " ]");
        }

        return reposArray;
    }

    /**
     * Always throws, so callers need no return value. A 404 maps to the plugin's missing-item
     * exception; any other status rethrows the original exception.
     */
    private static void throwHttpResponseException(HttpResponseException e, String itemType, String itemName)
            throws Exception {
        if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            throw new PluginMissingEndpointItemException(itemType, itemName);
        } else {
            throw e;
        }

    }

    /**
     * Perform commit of file modification in GitLab
     * @param projectId
     * @param taskInputs
     * @param gitResponse
     * @param updatedYAML
     * @param gitLabUpdateFile
     * @return
     * @throws IOException
     * @throws CommunicationException
     * @throws URISyntaxException
     */
    public static JSONObject commitChangesIntoGitLab(
            String projectId, ExternalTaskInputs taskInputs, JSONObject gitResponse, String updatedYAML,
            GitLabUpdateFile gitLabUpdateFile)
            throws IOException, CommunicationException, URISyntaxException {

        try {
            // The commit goes to the branch the file was read from: the task's "branch" property
            // when set, else the endpoint's.
            String branchName = SourceControlAction.getBranch(taskInputs.getEndPointProperties().get("gitlabBranch"),
                    taskInputs.getTaskProperties().get("branch"));

            // The GitLabUpdateFile must be filled in before the PUT, because putFileToGitLab reads
            // the branch from it for the ref parameter.
            initGitLabCommit(gitLabUpdateFile, updatedYAML, branchName);
            return GitlabUtils.putFileToGitLab(projectId, taskInputs, gitLabUpdateFile);
        } catch (Throwable e) {
            logger.error("An error occurred whie trying to commit changes into GitLab: {}",
                    e.getMessage(), e);
            throw new SourceControlPluginException(
                    "An error occurred whie trying to commit changes into GitLab: "
                            + e.getMessage());
        }
    }

    /**
     * Fills the update request in place. The content is base64-encoded, and the encoding field is
     * set to "base64" so GitLab decodes it on its side. A message the caller already set is kept;
     * a null or empty one gets a default that ends with the current UTC time.
     */
    public static void initGitLabCommit(GitLabUpdateFile gitLabUpdateFile, String updatedYAML, String branchName)
            throws IOException, CommunicationException, URISyntaxException {

        gitLabUpdateFile.setContent(RestClientUtils.updateStringToBase64(updatedYAML));
        gitLabUpdateFile.setBranch(branchName);
        gitLabUpdateFile.setEncoding("base64");

        if (StringUtils.isEmpty(gitLabUpdateFile.getMessage())) {
            gitLabUpdateFile
                    .setMessage("committed by Helm Source Control plugin, Time:"
                            + OffsetDateTime.now(ZoneOffset.UTC));
        }
    }


    /**
     * Updates file content by the GitLab file contents API request
     *
     * @param projectId
     * @param taskInputs
     * @param gitLabUpdateFile
     * @return
     * @throws Throwable
     */
    public static JSONObject putFileToGitLab(String projectId, ExternalTaskInputs taskInputs,
            GitLabUpdateFile gitLabUpdateFile) throws Throwable {

        // A blank projectId is resolved from the gitlabRepository property, which costs an extra
        // project search.
        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        if (StringUtils.isBlank(projectId)) {
            projectId = String.valueOf(fetchProjectId(endPointProperties.get("gitlabRepository"),
                    endPointProperties));
        }

        // The target file is the task's "filename" property, encoded as one path segment as in
        // getFile.
        String contentPath = String.format("/v4/projects/%s/repository/files/%s", projectId,
                RestClientUtils.encode(taskInputs.getTaskProperties().get("filename")));

        boolean trustAnySSLCertificate = Boolean.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

        // The ref query parameter comes from the update object's branch, so initGitLabCommit, or
        // some other code that sets the branch, must run first.
        URI uri = UrlUtils.buildUri(endPointProperties.get("gitLabUrl"), contentPath,
                Collections.singletonMap("ref", gitLabUpdateFile.getBranch()));

        String urlString = RestClientUtils.decode(uri.toASCIIString());

        logger.debug("Calling Put Files API - URL: {}", uri);

        // The body is the GitLabUpdateFile serialized by Jackson, so its properties decide the
        // JSON field names GitLab receives.
        return GitlabHttpUtils.executePutSingleObject(urlString, trustAnySSLCertificate,
                generateHeaders(endPointProperties), convertToJSONString(gitLabUpdateFile));
    }

    /**
     * Serializes any object with a new Jackson ObjectMapper on each call. A serialization failure
     * is logged and rethrown as SourceControlPluginException.
     */
    public static String convertToJSONString(Object requestBody) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            logger.error("A problem occurred while converting the request body:{} to JSON string: {}",
                    requestBody, e.getMessage());
            throw new SourceControlPluginException("A problem occurred while converting the request body to JSON string: "
                    + e.getMessage());
        }
    }

    /**
     * Download a local archive of the repository using gitlab API.
     *
     * @param projectId
     * @param downloadLocation
     * @param endPointProperties
     * @return Path of the downloaded archive file
     * @throws Throwable
     */
    public static String gitlabRepoArchive(String projectId, Path downloadLocation,
            Map<String, String> endPointProperties)
            throws Throwable {

        // A blank projectId is resolved from gitlabRepository, as in putFileToGitLab.
        if (StringUtils.isBlank(projectId)) {
            projectId = String.valueOf(fetchProjectId(endPointProperties.get("gitlabRepository"),
                    endPointProperties));
        }

        String urlPath = String.format("/v4/projects/%s/repository/archive", projectId);

        // The archive is taken from the endpoint's gitlabBranch only. The task-level branch
        // override used for reading and committing files is not applied here.
        URI uri = UrlUtils.buildUri(endPointProperties.get("gitLabUrl"), urlPath, Collections.singletonMap("sha",
                endPointProperties.get("gitlabBranch")));

        String urlString = RestClientUtils.decode(uri.toASCIIString());

        boolean trustAnySSLCertificate = Boolean.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));
        // The file name is fixed as chart-repo.tar inside downloadLocation, so two downloads to
        // the same directory target the same file.
        File downloadFilePath = Paths.get(downloadLocation.toString(), "chart-repo.tar").toFile();
        GitlabHttpUtils.executeGetFileObject(urlString, trustAnySSLCertificate,
                generateHeaders(endPointProperties), downloadFilePath);

        return downloadFilePath.toString();
    }

    /**
     * Reads the task's "filename" from the chosen branch. The project id is taken from the
     * execution context when present, otherwise it is searched and then stored there.
     */
    public static JSONObject getFileFromGitLab(ExternalTaskInputs taskInputs) {

        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
        Long projectId = getAndSetProjectId(taskInputs.getExecutionContext(), endPointProperties);
        try {
            return GitlabUtils.getFile(endPointProperties.get("gitLabUrl"),
                    Boolean.parseBoolean(endPointProperties.get("trustAnySSLCertificate")),
                    generateHeaders(endPointProperties), projectId,
                    endPointProperties.get("gitlabOwner"),
                    endPointProperties.get("gitlabRepository"),
                    taskInputs.getTaskProperties().get("filename"),
                    SourceControlAction.getBranch(endPointProperties.get("gitlabBranch"),
                            taskInputs.getTaskProperties().get("branch")));
        } catch (Throwable e) {
            // Any failure, including an unknown authentication method, is logged and rethrown as
            // SourceControlPluginException with only its message.
            logger.error("An error occurred while trying to get the file from GitLab: [{}] {}",
                    e.getMessage(), e);
            throw new SourceControlPluginException(e.getMessage());
        }
    }

    /**
     * Get and set project id and replace it in the executionContext
     *
     * @param executionContext project id will be set in this context
     * @param endPointProperties
     * @return the found/fetched id
     */
    private static Long getAndSetProjectId(Map<String, String> executionContext,
            Map<String, String> endPointProperties) {
        // Resolves the project id once per execution context: an id already stored under
        // "projectId" is reused, otherwise it is looked up and stored for later calls.
        Long projectId;
        try {
            String projectIdFromContext = executionContext.get("projectId");
            if (StringUtils.isNotBlank(projectIdFromContext)) {
                // A stored value that is not a valid long makes parseLong throw. The catch below
                // wraps that error like a failed lookup.
                projectId = Long.parseLong(projectIdFromContext);
            } else {
                projectId =
                        fetchProjectId(endPointProperties.get("gitlabRepository"), endPointProperties);
                // Storing the id as a string lets later calls with the same context skip the
                // repository search. The map must accept put for this to work.
                executionContext.put("projectId", String.valueOf(projectId));
            }
            return projectId;
        } catch (Throwable e) {
            throw new SourceControlPluginException(
                    "An error occurred while trying to get project Id: " + e.getMessage());
        }

    }

}
