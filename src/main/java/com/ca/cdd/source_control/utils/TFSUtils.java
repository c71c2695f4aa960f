/*
 * Reads files, repositories, projects and branches from a TFS server's REST API, choosing between
 * Git and TFVC by a case-insensitive "scm_type" value. Each public read builds a URL from the
 * endpoint "url" and "collection" plus project or repository values, adds an api-version derived
 * from "tfs_version", and calls getJsonObject. That call goes through getHttpGetResponse, which
 * builds a fresh client and context carrying credentials for the "authentication_type", turns
 * error statuses into exceptions and buffers the body. Listing methods then take the "$.value"
 * array through JsonPath, optionally keep only entries whose name or path matches a regex, cap the
 * count and map each entry to a name or path. No mutable state is shared; only the logger and
 * constants are static.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.PluginServicePropertiesUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.InvalidInputException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.model.TFSGitNamedIdentifiable;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TFSUtils {

    private static final Logger logger = LoggerFactory.getLogger(TFSUtils.class);
    /**
     * Map name under which the plugin service context holds "git_project", "tfvc_project",
     * "repository" and "scm_type".
     */
    private static final String PLUGIN_CONTEXT_MAP_NAME = "PluginServiceContextMap";
    /**
     * Prefix that getTrimmedBranch strips from Git refs before they are sent as a version
     * descriptor.
     */
    private static final String GIT_BRANCH_REF_PREFIX = "refs/heads/";

    /**
     * Gets file from source control system according to input args
     *
     * @return the JSON response of the file request as a base64 String
     */
    public static String getFileFromTFS(ExternalFileSourcePullInput fileSourcePullInput, String filePath) throws IOException, URISyntaxException {
        logger.info("Start to get file operation file path  = '{}'", filePath);

        Map<String, String> endpointProperties = fileSourcePullInput.getEndpointProperties();
        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();

        String scmType = fileSourceProperties.get("scm_type");
        String url = getFileUrl(endpointProperties, fileSourceProperties);

        // The file source's "git_branch" wins; the input's branch name is used only when that
        // value is null or empty.
        String branch = fileSourceProperties.get("git_branch");
        String ref = fileSourcePullInput.getBranchName();
        if (StringUtils.isEmpty(branch))
            branch = ref;
        // For TFVC the branch is still passed but getFileParams ignores it, so only the path
        // selects the item.
        Map<String, String> params = getFileParams(filePath, branch, getAPIVersion(endpointProperties), scmType);
        JSONObject json = getJsonObject(endpointProperties, params, url);
        logger.info("Finished get file operation file path  = '{}'", filePath);
        // The whole JSON response is serialized again and base64-encoded, not just the file
        // content it carries.
        return RestClientUtils.updateStringToBase64(json.toJSONString());
    }

    /**
     * Gets Repositories from source control system according to input args
     *
     * @return a String List of the repositories names
     */
    public static List<String> getReposFromTFS(DynamicValuesInput dynamicValuesInput, String regexFilter, int maxResult)
            throws URISyntaxException, IOException {
        logger.info("Start to get Repositories.");
        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();
        // The project comes from the plugin service context, not from the endpoint properties.
        String project = getProject(dynamicValuesInput);
        String url = getRepoUrl(endpointProperties, project);
        Map<String, String> params = getRepoParams(getAPIVersion(endpointProperties));
        JSONObject repos = getJsonObject(endpointProperties, params, url);
        logger.debug("Response: [{}]", repos.toJSONString());

        // The regex is compiled only after the request has returned, so an invalid pattern fails
        // with PatternSyntaxException after the call; a blank filter yields null and keeps every
        // entry.
        Filter filter = StringUtils.isNotBlank(regexFilter)
                ? Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilter)))
                : null;

        // "$.value[?]" has JsonPath put the filter in place of the "?", so only matching entries
        // are mapped; without a filter the whole array is read.
        List<TFSGitNamedIdentifiable> list = JsonUtils.listFromJson(repos,
                filter != null ? "$.value[?]" : "$.value",
                filter, TFSGitNamedIdentifiable.class);
        logger.info("Finished get Repositories");
        // The limit applies after filtering, so maxResult counts matches; a negative maxResult
        // makes Stream.limit throw IllegalArgumentException.
        return list.stream()
                .limit(maxResult)
                .map(TFSGitNamedIdentifiable::getName)
                .collect(Collectors.toList());
    }


    /**
     * Gets Projects from source control system according to input args
     *
     * @return a String List of the projects names
     */
    public static List<String> getProjectsFromTFS(DynamicValuesInput dynamicValuesInput, String regexFilter, int maxResult)
            throws URISyntaxException, IOException {
        logger.info("Start to get Projects..");
        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();
        // Projects are listed for the whole collection, so no project or repository value is
        // needed.
        String url = getProjectUrl(endpointProperties);
        // getRepoParams only sets api-version, so it serves for projects as well as repositories.
        Map<String, String> params = getRepoParams(getAPIVersion(endpointProperties));
        JSONObject projects = getJsonObject(endpointProperties, params, url);
        logger.debug("Response: [{}]", projects.toJSONString());

        Filter filter = StringUtils.isNotBlank(regexFilter)
                ? Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilter)))
                : null;
        List<TFSGitNamedIdentifiable> list = JsonUtils.listFromJson(projects,
                filter != null ? "$.value[?]" : "$.value",
                filter, TFSGitNamedIdentifiable.class);
        logger.info("Finished get Projects");
        return list.stream()
                .limit(maxResult)
                .map(TFSGitNamedIdentifiable::getName)
                .collect(Collectors.toList());
    }

    /**
     * Lists TFVC branch paths for the file source's "tfvc_project", with no filter or limit, and
     * appends the project root.
     */
    public static List<String> getTFVCBranches(ExternalFileSourcePullInput input) throws IOException, URISyntaxException {
        Map<String, String> fileSourceProperties = input.getFileSourceProperties();
        Map<String, String> endpointProperties = input.getEndpointProperties();

        String collection = endpointProperties.get("collection");
        String project = fileSourceProperties.get("tfvc_project");
        String url = endpointProperties.get("url") + String.format("/%s/%s/_apis/tfvc/branches", collection, project);
        Map<String, String> params = getRepoParams(getAPIVersion(endpointProperties));
        JSONObject branchJSON = getJsonObject(endpointProperties, params, url);

        // A synthetic entry holding only the project root path, such as "$/Proj" for project
        // "Proj", so the root is always offered as a branch.
        TFSGitNamedIdentifiable master = new TFSGitNamedIdentifiable();
        master.setPath("$/" + project);

        List<TFSGitNamedIdentifiable> list = JsonUtils.listFromJson(branchJSON, "$.value", null, TFSGitNamedIdentifiable.class);
        // The root is added after parsing, so it always comes last.
        list.add(master);
        return list.stream().map(TFSGitNamedIdentifiable::getPath).collect(Collectors.toList());
    }


    /**
     * Gets Branches from source control system according to input args
     *
     * @return a String List of the branch names
     */
    public static List<String> getBranchesFromTFS(DynamicValuesInput dynamicValuesInput, String regexFilter, int maxResult)
            throws URISyntaxException, IOException {
        logger.info("Start to get Branches.");
        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();

        // Any value other than "TFVC", including null, takes the Git branch.
        String scmType = getScmType(dynamicValuesInput);
        String url = getBranchesUrl(endpointProperties, dynamicValuesInput, scmType);
        Map<String, String> params = getRepoParams(getAPIVersion(endpointProperties));
        JSONObject branchJSON = getJsonObject(endpointProperties, params, url);
        logger.debug("Response: [{}]", branchJSON.toJSONString());
        List<String> branches;
        if ("TFVC".equalsIgnoreCase(scmType)) {
            logger.info("Finished get Branches");
            // TFVC branches are matched on their "path", not on "name".
            Filter filter = StringUtils.isNotBlank(regexFilter)
                    ? Filter.filter(Criteria.where("path").regex(Pattern.compile(regexFilter)))
                    : null;
            List<TFSGitNamedIdentifiable> list = JsonUtils.listFromJson(branchJSON,
                    filter != null ? "$.value[?]" : "$.value",
                    filter, TFSGitNamedIdentifiable.class);
            branches = list.stream()
                    .limit(maxResult)
                    .map(TFSGitNamedIdentifiable::getPath)
                    .collect(Collectors.toList());
            // The root is added after the limit and is not matched against the regex, so the
            // result can hold maxResult + 1 entries; with maxResult 2 and three matches it holds
            // two paths plus "$/Proj".
            String project = getTFVCProject(dynamicValuesInput);
            branches.add("$/" + project);
        } else {
            Filter filter = StringUtils.isNotBlank(regexFilter)
                    ? Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilter)))
                    : null;
            List<TFSGitNamedIdentifiable> list = JsonUtils.listFromJson(branchJSON,
                    filter != null ? "$.value[?]" : "$.value",
                    filter, TFSGitNamedIdentifiable.class);
            logger.info("Finished get Branches");
            branches = list.stream()
                    .limit(maxResult)
                    .map(TFSGitNamedIdentifiable::getName)
                    .collect(Collectors.toList());
        }
        return branches;
    }

    /**
     * Picks the TFVC branches endpoint or the Git refs endpoint of the context's repository, both
     * under collection and project.
     */
    private static String getBranchesUrl(Map<String, String> endpointProperties,
                                         DynamicValuesInput dynamicValuesInput,
                                         String scmType) throws URISyntaxException {
        String url;
        String collection = endpointProperties.get("collection");
        if ("TFVC".equalsIgnoreCase(scmType)) {
            String project = getTFVCProject(dynamicValuesInput);
            url = endpointProperties.get("url") + String.format("/%s/%s/_apis/tfvc/branches", collection, project);
        } else {
            String repo = getRepo(dynamicValuesInput);
            String project = getProject(dynamicValuesInput);
            url = endpointProperties.get("url") + String.format("/%s/%s/_apis/git/repositories/%s/refs", collection, project, repo);
        }
        logger.debug("Branch Url: [{}]", url);
        // Spaces are encoded here so project or collection names with spaces form a usable URL.
        return encodeSpaces(url);
    }

    private static String getProject(DynamicValuesInput dynamicValuesInput) {
        return (String) PluginServicePropertiesUtils.getContextValue(dynamicValuesInput.getPluginServiceContext(),
                PLUGIN_CONTEXT_MAP_NAME, "git_project");
    }

    private static String getTFVCProject(DynamicValuesInput dynamicValuesInput) {
        return (String) PluginServicePropertiesUtils.getContextValue(dynamicValuesInput.getPluginServiceContext(),
                PLUGIN_CONTEXT_MAP_NAME, "tfvc_project");
    }

    private static String getRepo(DynamicValuesInput dynamicValuesInput) {
        return (String) PluginServicePropertiesUtils.getContextValue(dynamicValuesInput.getPluginServiceContext(),
                PLUGIN_CONTEXT_MAP_NAME, "repository");
    }

    private static String getScmType(DynamicValuesInput dynamicValuesInput) {
        return (String) PluginServicePropertiesUtils.getContextValue(dynamicValuesInput.getPluginServiceContext(),
                PLUGIN_CONTEXT_MAP_NAME, "scm_type");
    }

    /**
     * "tfs_version" must be present, since a switch on a null String throws NullPointerException;
     * any other label, known or not, maps to "4.1".
     */
    private static String getAPIVersion(Map<String, String> endpointProperties) {
        final String tfsVersion = endpointProperties.get("tfs_version");
        String apiVersion = "";
        switch (tfsVersion) {
            case "TFS 2018 RTW":
                apiVersion = "4.0";
                break;
            case "TFS 2015 Update 4":
                apiVersion = "2.3";
                break;
            default:
                apiVersion = "4.1";
                break;
        }
        return apiVersion;
    }

    private static Map<String, String> getRepoParams(String apiVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("api-version", apiVersion);
        return params;
    }

    /**
     * Every file request asks for the item at "path" with its content included in the response.
     */
    private static Map<String, String> getFileParams(String filePath, String branch, String apiVersion, String scmType) {
        Map<String, String> params = new HashMap<>();
        params.put("api-version", apiVersion);
        params.put("path", filePath);
        params.put("includeContent", "true");
        // Only Git gets a version descriptor; for TFVC the item path alone selects what is read.
        if (!"TFVC".equalsIgnoreCase(scmType)) {
            // The branch must be non-null here, so a Git read needs "git_branch" or a branch name
            // on the input; for example "refs/heads/main" is sent as "main".
            params.put("versionDescriptor.version", getTrimmedBranch(branch));
            params.put("versionDescriptor.versionType", "branch");
        }
        return params;
    }

    /**
     * A full ref such as "refs/heads/feature/x" names the branch "feature/x": only the prefix goes,
     * since a branch name may itself hold slashes.
     */
    private static String getTrimmedBranch(String branch) {
        // Only a leading prefix is removed; "main" passes unchanged and "x/refs/heads/y" keeps its
        // text.
        if (branch.startsWith(GIT_BRANCH_REF_PREFIX))
            branch = branch.substring(GIT_BRANCH_REF_PREFIX.length());
        return branch;
    }

    /**
     * Builds the Git or TFVC items URL from the file source's own properties, not from the plugin
     * service context.
     */
    private static String getFileUrl(Map<String, String> endpointProperties,
                                     Map<String, String> fileSourceProperties) {
        String scmType = fileSourceProperties.get("scm_type");
        String collection = endpointProperties.get("collection");
        String url = endpointProperties.get("url");
        if ("TFVC".equalsIgnoreCase(scmType)) {
            String project = fileSourceProperties.get("tfvc_project");
            url = url + String.format("/%s/%s/_apis/tfvc/items", collection, project);
        } else {
            String project = fileSourceProperties.get("git_project");
            String repo = fileSourceProperties.get("repository");
            url = url + String.format("/%s/%s/_apis/git/repositories/%s/items", collection, project, repo);
        }
        logger.debug("File Url: [{}]", url);
        return encodeSpaces(url);
    }

    /**
     * Repository listing URL for one project in the endpoint's collection.
     */
    private static String getRepoUrl(Map<String, String> endpointProperties, String project) {
        String collection = endpointProperties.get("collection");
        String url = endpointProperties.get("url") + String.format("/%s/%s/_apis/git/repositories", collection, project);
        logger.debug("Repo Url: [{}]", url);
        return encodeSpaces(url);
    }

    /**
     * Projects URL, which sits directly under the collection.
     */
    private static String getProjectUrl(Map<String, String> endpointProperties) {
        String collection = endpointProperties.get("collection");
        String url = endpointProperties.get("url") + String.format("/%s/_apis/projects", collection);
        logger.debug("Project Url: [{}]", url);
        return encodeSpaces(url);
    }


    /**
     * Works after the client has closed because getHttpGetResponse has already buffered the body;
     * a non-200 status throws before any parsing.
     */
    public static JSONObject getJsonObject(Map<String, String> endpointProperties, Map<String, String> params, String url)
            throws URISyntaxException, IOException {
        HttpResponse response = getHttpGetResponse(url, params, endpointProperties);
        return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
    }

    /**
     * getCredentialsProvider validates the endpoint properties first, so a bad authentication type
     * or a missing url or secret throws before any client exists.
     */
    public static CloseableHttpClient getClient(Map<String, String> endpointProperties) throws URISyntaxException {

        CredentialsProvider credProvider = getCredentialsProvider(endpointProperties);

        return HttpClientBuilder.create().setDefaultCredentialsProvider(credProvider).build();
    }

    public static HttpResponse getHttpGetResponse(String url, Map<String, String> queryParams, Map<String, String> endPointProperties)
            throws URISyntaxException, IOException {
        // URIBuilder percent-encodes parameter values, so paths with spaces or slashes can be
        // passed as they are.
        String urlWithParams = addUrlParameters(url, queryParams);
        // The client is made for this one call and closed with its connection when it ends, so the
        // body is read into memory first.
        try (CloseableHttpClient client = getClient(endPointProperties)) {
            // The context is built per call, with the same credentials as the client plus, for a
            // PAT, a cached Basic scheme.
            HttpContext context = getHttpContext(endPointProperties);
            HttpGet httpGet = new HttpGet(urlWithParams);
            HttpResponse response = client.execute(httpGet, context);
            // The status is checked before buffering, so an error status throws without reading
            // the body.
            validateHTTPResponse(response);
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        }
    }

    /**
     * Only 200 passes; 400, 404 and 401 map to their own exceptions, and every other code,
     * including 201, 204 and redirects, raises a RuntimeException naming the reason phrase and
     * code, such as "Unexpected response from TFS: Internal Server Error (500)".
     */
    public static void validateHTTPResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_BAD_REQUEST == statusCode) {
            logger.error("Got 400.");
            throw new InvalidInputException("Invalid input. Validate the request.");

        } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
            logger.error("Got 404.");
            throw new ResourceNotFoundException("Requested url  doesn't exists");
        } else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
            logger.error("Got 401.");
            throw new AuthenticationException("Unauthorised");
        } else if (HttpStatus.SC_OK != statusCode) {
            String msg = String.format("Unexpected response from TFS: %s (%d)",
                    response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
            throw new RuntimeException(msg);
        }
    }

    /**
     * setParameter replaces any parameter of the same name already in the URL; a null map leaves
     * the URL as given, and toASCIIString percent-encodes any non-ASCII characters.
     */
    public static String addUrlParameters(String url, Map<String, String> urlParams)
            throws URISyntaxException, UnsupportedEncodingException {
        URIBuilder builder = new URIBuilder(url);
        if (urlParams != null) {
            urlParams.forEach(builder::setParameter);
        }
        return builder.build().toASCIIString();
    }

    /**
     * Builds a per-request context from the endpoint "url"; URL.getPort yields -1 when no port is
     * written, and HttpHost then takes the scheme's default port.
     */
    private static HttpContext getHttpContext(Map<String, String> endPointProperties) throws URISyntaxException, MalformedURLException {

        URL url = new URL(endPointProperties.get("url"));
        String hostName = url.getHost();
        int port = url.getPort();
        String protocol = url.getProtocol();
        HttpHost host = new HttpHost(hostName, port, protocol);

        // This runs before the check on authentication_type below, so that check is reached only
        // with "NTLM" or "Personal Access Token", since a null type fails in the switch and others
        // throw InvalidInputException.
        CredentialsProvider credentialsProvider = getCredentialsProvider(endPointProperties);

        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);

        String authType = endPointProperties.get("authentication_type");
        // For a PAT, Basic is cached for the host so credentials go with the first request instead
        // of waiting for a 401 challenge; NTLM is left to its challenge-response handshake.
        if (authType.equals("Personal Access Token")) {
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate BASIC scheme object and add it to the local auth cache
            authCache.put(host, new BasicScheme());
            // Add AuthCache to the execution context
            context.setAuthCache(authCache);
        }
        return context;
    }

    /**
     * A null type throws NullPointerException in the switch, and any value other than the two
     * cases throws InvalidInputException.
     */
    private static CredentialsProvider getCredentialsProvider(Map<String, String> endpointProperties) throws URISyntaxException {

        CredentialsProvider credsProvider;

        String type = endpointProperties.get("authentication_type");
        switch (type) {
            case "NTLM":
                // This variable holds the name of the property that must be present, not the
                // secret itself.
                String password = "ntlm_password";
                validateEndpointProperties(endpointProperties, password);
                credsProvider = setNTLMAuthentication(endpointProperties);
                break;
            case "Personal Access Token":
                password = "personal_access_token";
                validateEndpointProperties(endpointProperties, password);
                credsProvider = setPATAuthentication(endpointProperties);
                break;
            default:
                throw new InvalidInputException("Authentication type is not valid");
        }
        return credsProvider;
    }

    /**
     * Checks run in order: the map, presence of "url", the URL's format, then the named secret
     * property; username and domain are not checked.
     */
    private static void validateEndpointProperties(Map<String, String> endpointProperties, String password) {

        if (endpointProperties == null) {
            throw new PluginMissingInputException("endpointProperties");
        }

        PropertiesValidator.validateMissingProperty(endpointProperties, "url");

        URLValidator.validateURL("url", endpointProperties.get("url"));

        PropertiesValidator.validateMissingProperty(endpointProperties, password);
    }

    private static CredentialsProvider setNTLMAuthentication(Map<String, String> endpointProperties) throws URISyntaxException {

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The URI parse can throw URISyntaxException; only its host is used, as the NTLM
        // workstation.
        URI uri = new URI(endpointProperties.get("url"));
        NTCredentials credentials = new NTCredentials(endpointProperties.get("ntlm_username"),
                endpointProperties.get("ntlm_password"), uri.getHost(),
                endpointProperties.get("ntlm_domain"));
        // AuthScope.ANY lets these credentials answer a challenge from any host and realm.
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        return credentialsProvider;
    }

    private static CredentialsProvider setPATAuthentication(Map<String, String> endpointProperties) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // A missing username becomes an empty string, so the token alone authenticates as the
        // password.
        String username = Optional.ofNullable(endpointProperties.get("username"))
                .orElse("");
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                username, endpointProperties.get("personal_access_token"));
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        return credentialsProvider;
    }

    public static String encodeSpaces(String str) {
        // replaceAll takes a regex, but a single space matches itself; only spaces are encoded and
        // any other reserved characters stay as they are.
        return str.replaceAll(" ", "%20");
    }
}
