/*
 * Talks to the Bitbucket REST API version 1.0 to test access to a repository, list its branch
 * names and stream a raw file at a branch. URLs are built from fixed templates by substituting the
 * project key and the slugified repository name. Credentials come from BitBucketV2Utils, and
 * requests go through RestClientUtils.executeGet. Every response passes through validateResponse,
 * which maps 404, 401 and any other non-200 status to distinct exceptions. Responses are closed
 * before returning, except a successful file stream, which the caller owns.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.github.slugify.Slugify;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BitBucketV1Utils {
    private static final String PROJECTS = "projects";
    private static final String PROJECT = "project";
    private static final String PROJECT_VAR = "{" + PROJECT + "}";
    private static final String REPOS = "repos";
    private static final String REPO = "repo";
    private static final String REPO_VAR = "{" + REPO + "}";
    private static final String BRANCHES = "branches";
    private static final String RAW = "raw";
    private static final String PATH = "path";
    private static final String PATH_VAR = "{" + PATH + "}";

    /**
     * Worked through, PROJECT_URL is projects/{project}/repos/{repo} and BRANCHES_URL is
     * rest/api/1.0/projects/{project}/repos/{repo}/branches. RAW_URL is
     * projects/{project}/repos/{repo}/raw/{path} and has no rest/api prefix.
     */
    private static final String PROJECT_URL = PROJECTS + "/" + PROJECT_VAR + "/" + REPOS + "/" + REPO_VAR;
    private static final String BASE_URL = "rest/api/1.0/" + PROJECT_URL;
    private static final String BRANCHES_URL = BASE_URL + "/" + BRANCHES;
    private static final String RAW_URL = PROJECT_URL + "/" + RAW + "/" + PATH_VAR;

    /**
     * A single shared instance slugifies repository names for both the branch and the raw-file
     * URLs.
     */
    private static final Slugify SLUGIFY = new Slugify();

    public static void testConnection(final String apiUrl, final String projectKey, final String repository, final String username, final String password, final boolean trustAnySSLCertificate) throws URISyntaxException, IOException, CommunicationException {
        // Access counts as working only when the branch listing answers 200; the response is
        // closed in finally whether validation passes or throws.
        String url = buildBranchesUrl(apiUrl, projectKey, repository);
        CredentialsProvider credentialsProvider = BitBucketV2Utils.buildBitBucketCredentials(username, password, url);
        CloseableHttpResponse httpResponse = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
        try {
            validateResponse(httpResponse);
        } finally {
            httpResponse.close();
        }
    }

    /**
     * A trailing slash is added only to the local copy of apiUrl. For example, project PRJ and
     * repository My Repo yield apiUrl/rest/api/1.0/projects/PRJ/repos/my-repo/branches.
     */
    private static String buildBranchesUrl(String apiUrl, String projectKey, String repository) {
        if(!apiUrl.endsWith("/")) {
            apiUrl += "/";
        }
        return apiUrl + BRANCHES_URL.replace(PROJECT_VAR, projectKey).replace(REPO_VAR, SLUGIFY.slugify(repository));
    }

    public static List<String> getBranches(final String apiUrl, final String projectKey, final String repository,
                                           final String username, final String password,
                                           final boolean trustAnySSLCertificate, final String filter, int maxResult) throws URISyntaxException, IOException, CommunicationException {
        URIBuilder uriBuilder = new URIBuilder(buildBranchesUrl(apiUrl, projectKey, repository));
        // The filter becomes the filterText query parameter only when it is non-empty, so a null
        // or empty filter lists branches unfiltered.
        if (StringUtils.isNotEmpty(filter)) {
            uriBuilder.setParameter("filterText", filter);
        }
        String url = uriBuilder.build().toString();
        CloseableHttpResponse httpResponse = null;
        // Credentials are built for the final URL, query string included.
        CredentialsProvider credentialsProvider = BitBucketV2Utils.buildBitBucketCredentials(username, password, url);
        try {
            httpResponse = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
            validateResponse(httpResponse);
            // The body is parsed only after validation, so error statuses never reach the branch
            // parser.
            JSONObject jsonObject = JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());
            return getBranchesFromJson(jsonObject, maxResult);
        } finally {
            if (null != httpResponse) {
                httpResponse.close();
            }
        }
    }

    /**
     * A 404 becomes ResourceNotFoundException carrying the server's text, and a 401 becomes
     * AuthenticationException. Any other status except 200, including 204 or a redirect, becomes a
     * plain RuntimeException. The response is not closed here.
     */
    private static void validateResponse(final HttpResponse httpResponse) throws IOException {
        final int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new ResourceNotFoundException(translateNotFoundResponse(httpResponse));
        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new AuthenticationException("Failed to authenticate to Bitbucket");
        } else if (statusCode != HttpStatus.SC_OK) {
            throw new RuntimeException("Failed to connect to Bitbucket");
        }
    }

    /**
     * If the body cannot be read or parsed, or the error entry has an unexpected type, the fixed
     * text Resource not found is returned instead of an exception.
     */
    private static String translateNotFoundResponse(final HttpResponse httpResponse) {
        try {
            final JSONObject jsonObject = JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());
            return getErrorMessage(jsonObject);
        } catch (Exception ex) {
            return "Resource not found";
        }
    }

    /**
     * Only the first error is used. For example, {"errors":[{"message":"Repository missing"}]}
     * yields Repository missing. A null object, a non-array or empty errors, or a first error
     * without a message all yield the default text. A non-object first entry throws
     * ClassCastException, which translateNotFoundResponse catches.
     */
    private static String getErrorMessage(final JSONObject jsonObject) {
        final String defaultMsg = "Failed to communicate with BitBucket";
        if (jsonObject == null) {
            return defaultMsg;
        }
        final Object errors = jsonObject.get("errors");
        if (errors == null || !(errors instanceof JSONArray) || ((JSONArray) errors).size() == 0) {
            return defaultMsg;
        }
        final JSONObject error = (JSONObject) ((JSONArray) errors).get(0);
        if (error == null || error.get("message") == null) {
            return defaultMsg;
        }
        return (String) error.get("message");
    }

    /**
     * Collects displayId values in response order, reading only the entries in this one response.
     * With maxResult 2 and entries a, b, c the result is [a, b]. Entries without displayId are
     * skipped and not counted. A maxResult of zero or less passes zero after a decrement, so the
     * whole page is returned. The exception is a maxResult of zero with a first entry lacking
     * displayId, which stops with an empty list.
     */
    private static List<String> getBranchesFromJson(final JSONObject jsonObject, int maxResult) {
        final List<String> branches = new ArrayList<>();
        if (jsonObject == null) {
            return branches;
        }
        final Object values = jsonObject.get("values");
        if (values == null || !(values instanceof JSONArray)) {
            return branches;
        }
        final JSONArray jsonArray = (JSONArray) values;
        for (Object o : jsonArray) {
            // An entry that is not a JSON object throws ClassCastException out of getBranches.
            final JSONObject branchJson = (JSONObject) o;
            if (branchJson.get("displayId") != null) {
                branches.add((String) branchJson.get("displayId"));
                --maxResult;
            }
            if (maxResult == 0) {
                break;
            }
        }
        return branches;
    }

    /**
     * The branch is passed as the "at" query parameter. The caller owns the returned stream, and
     * a successful response is not closed here.
     */
    public static InputStream getFileAsInputStream(final String apiUrl, final String projectKey, final String repository, final String username, final String password,
                                                   final String branch, final String filePath, final boolean trustAnySSLCertificate) throws URISyntaxException, IOException, CommunicationException {
        String baseURL = apiUrl;
        if(!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        // filePath is inserted as given, without slugifying, and encoded as a path. The project key
        // is also used unchanged.
        URIBuilder rawUri = new URIBuilder(baseURL);
        // The base path is kept and the raw path is appended after it. For example, project PRJ,
        // repository My Repo, filePath charts/values.yaml and branch main give
        // base/projects/PRJ/repos/my-repo/raw/charts/values.yaml?at=main.
        String url = rawUri.setPath(rawUri.getPath() + RAW_URL.replace(PROJECT_VAR, projectKey).replace(REPO_VAR, SLUGIFY.slugify(repository)).replace(PATH_VAR, filePath))
                .setParameter("at", branch).build().toString();
        CredentialsProvider credentialsProvider = BitBucketV2Utils.buildBitBucketCredentials(username, password, url);
        CloseableHttpResponse httpResponse = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
        try {
            validateResponse(httpResponse);
            return httpResponse.getEntity().getContent();
        } catch (Exception e) {
            httpResponse.close();
            throw e;
        }
    }
}
