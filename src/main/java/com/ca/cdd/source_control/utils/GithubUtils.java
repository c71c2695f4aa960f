/*
 * Talks to the GitHub REST API for a deployment task. It reads a file from a repository's contents
 * endpoint, lists and filters branches, downloads a repository tarball, fetches a collaborator's
 * permission, a pull request or a branch's latest commit, and writes an updated file back as a
 * commit. Connection settings come from the endpoint property map: server URL, owner, repository,
 * user name, password and the certificate flag. RestClientUtils builds the credentials provider,
 * runs the requests and checks status codes. The usual update path is getJsonObject to read a
 * file, whose response carries the blob sha, then commitChangesIntoGitHub, which fills
 * GitHubCheckingDetails from that response and PUTs it to the same contents URL that buildUrl
 * derives.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.model.Committer;
import com.ca.cdd.source_control.model.GitHubCheckingDetails;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubUtils {

	private static final Logger logger = LoggerFactory.getLogger(GithubUtils.class);

	// GET FILE

	public static InputStream getFileFromGithub(final ExternalTaskInputs taskInputs)
			throws URISyntaxException, IOException, CommunicationException {

		// Decoding goes through RestClientUtils rather than the local convertBase64String; the
		// "name" field is read only for the log line.
		final JSONObject jsonObject = getJsonObject(taskInputs);
		logger.info("Finished get file operation file name  = '{}'", jsonObject.get("name"));

		return RestClientUtils.convertBase64String((String) jsonObject.get("content"));
	}

	/**
	 * Reads the contents-API object for the file named in the task properties, on the branch that
	 * SourceControlAction.getBranch resolves. The returned JSON holds the base64 "content" and the
	 * "sha" that a later commit of the same file must send.
	 */
	public static JSONObject getJsonObject(final ExternalTaskInputs taskInputs)
			throws URISyntaxException, IOException, CommunicationException {

		logger.info("Start getting file from GitHub");
		final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");

		// The URL carries the encoded file name and, when a branch resolves, a ref query
		// parameter; see buildUrl.
		String url = GithubUtils.buildUrl(taskInputs, "/repos/{githubOwner}/{githubRepository}/contents/{filename}");
		logger.info("Try to get file from url = '{}'", url);
		final String githubUrl = endPointProperties.get("githubUrl");

		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		JSONObject jsonObject = null;
		try {
			jsonObject = executeGetSingleObject(url, trustAnySSLCertificate, credentialsProvider);

		} catch (ResourceNotFoundException e) {
			logger.warn("Error 404! Try getting file after suffix change from yaml to yml");
			// The retry happens only when the first GET throws ResourceNotFoundException. Every
			// ".yaml" in the URL becomes ".yml", so ".../contents/values.yaml?ref=main" is retried
			// as ".../contents/values.yml?ref=main". A second failure propagates to the caller.
			url = url.replace(".yaml", ".yml");
			jsonObject = executeGetSingleObject(url, trustAnySSLCertificate, credentialsProvider);
		}
		return jsonObject;
	}

	/**
	 * Runs a GET and lets RestClientUtils reject a bad status before any body is read, then parses
	 * the body as one JSON object. Parsing must finish inside the try, because closing the
	 * response in finally ends its content stream.
	 */
	public static JSONObject executeGetSingleObject(final String url, final boolean trustAnySSLCertificate,
			final CredentialsProvider credentialsProvider)
			throws IOException, CommunicationException, URISyntaxException {
		CloseableHttpResponse response = null;

		try {
			response = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
			RestClientUtils.validateResponseCodeIsOk(response, url);
			return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}

	}

	/**
	 * Fills the template's placeholders and appends the result to githubUrl. With githubUrl B,
	 * owner "o", repository "r", branch "dev" and the contents template, the result is
	 * "B/repos/o/r/contents/<encoded file name>?ref=dev". The file name always comes from the task
	 * properties, even for templates without a {filename} placeholder.
	 */
	protected static String buildUrl(final ExternalTaskInputs taskInputs, final String apiAddress)
			throws URISyntaxException {
		final Map<String, String> taskProperties = taskInputs.getTaskProperties();
		final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
		final String repoName = endPointProperties.get("githubRepository");

		final String fileName = RestClientUtils.encode(getFileName(taskProperties));
		final String branchName = SourceControlAction.getBranch(endPointProperties.get("githubBranch"),
				taskInputs.getTaskProperties().get("branch"));

		final String githubUrl = endPointProperties.get("githubUrl");

		final String ownerName = endPointProperties.get("githubOwner");

		// String.replace throws NullPointerException on a null replacement, so owner and
		// repository must be present in the endpoint properties.
		final String url = githubUrl + apiAddress.replace("{filename}", fileName)
				.replace("{githubOwner}", ownerName).replace("{githubRepository}", repoName);

		final URIBuilder uri = new URIBuilder(url);
		// The ref parameter is left off only for the exact pulls template string, or when the
		// resolved branch is null or empty. setParameter replaces any ref already in the URL
		// rather than adding a second one.
		if (StringUtils.isNotEmpty(branchName)
				&& !apiAddress.equals("/repos/{githubOwner}/{githubRepository}/pulls")) {
			uri.setParameter("ref", branchName);
		}

		return uri.build().toString();

	}

	/**
	 * The "filename" key wins whenever it exists, even with a null value; only a missing key falls
	 * back to "openShiftTemplateSettingsFilename". A null result becomes the empty string, so
	 * encoding and replacing never see null.
	 */
	private static String getFileName(final Map<String, String> taskProperties) {
		String fileName;
		if (taskProperties.containsKey("filename")) {
			fileName = taskProperties.get("filename");
		} else {
			fileName = taskProperties.get("openShiftTemplateSettingsFilename");
		}
		if (fileName == null) {
			fileName = "";
		}
		return fileName;
	}

	// Branches

	public static List<String> listBranches(final Map<String, String> endpointProperties, final String regexFilter,
			final int maxResult) throws CommunicationException, IOException, URISyntaxException {
		// Every page of branches is fetched before filtering, so maxResult limits only the
		// returned list, not the number of requests.
		final JSONArray branchesArray = githubListBranches(endpointProperties);
		logger.debug("Branches = '{}'", branchesArray.toJSONString());
		return filterBranches(branchesArray, regexFilter, maxResult);
	}

	/**
	 * The names of the branch objects that match regexFilter, in order, at most maxResult of them.
	 */
	public static List<String> filterBranches(final JSONArray branchesArray, final String regexFilter,
			final int maxResult) {
		final List<String> outputValues = new ArrayList<>();
		int outputValuesCount = 0;
		for (final Object branchObject : branchesArray) {
			// Entries that are not JSON objects, and objects without a name, are skipped and do
			// not count toward maxResult.
			if (!(branchObject instanceof JSONObject))
				continue;
			final JSONObject branch = (JSONObject) branchObject;

			final String branchName = (String) branch.get("name");
			// String.matches needs the whole name to match: the filter "rel" does not select
			// "release/1", but "rel.*" does.
			if (null != branchName && branchName.matches(regexFilter)) {
				outputValues.add(branchName);
				outputValuesCount++;
				// The limit is tested only by equality after an add. A maxResult of zero or below
				// never matches, so every matching name is returned. With maxResult 2 and matches
				// a, b, c, the result is [a, b].
				if (outputValuesCount == maxResult)
					break;
			}
		}
		return outputValues;
	}

	private static JSONArray githubListBranches(final Map<String, String> endPointProperties)
			throws IOException, CommunicationException, URISyntaxException {
		final String githubUrl = endPointProperties.get("githubUrl");
		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");
		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));
		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		final String repoName = endPointProperties.get("githubRepository");
		final String ownerName = endPointProperties.get("githubOwner");

		final String branchesUrl = githubUrl + "/repos/{githubOwner}/{githubRepository}/branches"
				.replace("{githubOwner}", ownerName).replace("{githubRepository}", repoName);
		// GitHub serves the list a page at a time, so pages of the largest size are read until a
		// shorter one.
		final JSONArray branches = new JSONArray();
		JSONArray branchesPage;
		int page = 1;
		do {
			// page++ sends 1 on the first request and then counts up. With a page size of N and
			// 2N+3 branches, the loop reads pages of N, N and 3 and then stops. With exactly 2N
			// branches, a third request returns an empty page, which ends the loop.
			branchesPage = executeGetManyObjects(branchesUrl + "?per_page=" + Constants.BRANCHES_PER_PAGE + "&page=" + page++,
					trustAnySSLCertificate, credentialsProvider);
			branches.addAll(branchesPage);
		} while (branchesPage.size() == Constants.BRANCHES_PER_PAGE);
		return branches;
	}

	// FILE
	public static String githubRepoArchive(final Path downloadLocation, final Map<String, String> endPointProperties)
			throws IOException, CommunicationException, URISyntaxException {
		final String githubUrl = endPointProperties.get("githubUrl");
		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");
		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));
		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		final String repoName = endPointProperties.get("githubRepository");
		final String ownerName = endPointProperties.get("githubOwner");

		// The template keeps a %s that String.format fills with the endpoint's githubBranch alone;
		// unlike buildUrl, the task's "branch" property is not consulted.
		final String url = githubUrl + "/repos/{githubOwner}/{githubRepository}/tarball/%s"
				.replace("{githubOwner}", ownerName).replace("{githubRepository}", repoName);
		String fullUrl = String.format(url, endPointProperties.get("githubBranch"));
		// The archive always goes to chart-repo.tar directly under downloadLocation, and the
		// returned string is that file's path.
		final File downloadFilePath = Paths.get(downloadLocation.toString(), "chart-repo.tar").toFile();

		RestClientUtils.executeGetFileObject(fullUrl, trustAnySSLCertificate, credentialsProvider, downloadFilePath);

		return downloadFilePath.toString();

	}

	// GET LIST

	private static JSONArray executeGetManyObjects(final String url, final boolean trustAnySSLCertificate,
			final CredentialsProvider credentialsProvider)
			throws IOException, CommunicationException, URISyntaxException {
		CloseableHttpResponse response = null;

		try {
			response = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
			RestClientUtils.validateResponseCodeIsOk(response, url);
			return JsonUtils.jsonArrayFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}
	}

	// Test Connection

	public static void githubTestConnection(final Map<String, String> endPointProperties)
			throws IOException, CommunicationException, URISyntaxException {

		// Listing the branches exercises the URL, credentials and repository together; any request
		// or status failure propagates as an exception.
		final JSONArray branches = githubListBranches(endPointProperties);
		final String endPointBranch = endPointProperties.get("githubBranch");

		// With no branch configured (null, empty or blank), a successful listing is the whole
		// test. Otherwise each branch object is searched by value, so the configured name must
		// equal some field value, such as the name, of at least one entry. No match ends in an
		// IllegalArgumentException without a message.
		if (StringUtils.isNotBlank(endPointBranch)) {
			for (int i = 0; i < branches.size(); i++) {
				final JSONObject branch = (JSONObject) branches.get(i);
				if (branch.containsValue(endPointBranch)) {
					return;
				}
			}
			throw new IllegalArgumentException();
		}
	}

	// Permission check

	public static JSONObject githubCheckWritePermission(final Map<String, String> endPointProperties)
			throws IOException, CommunicationException, URISyntaxException {
		final String githubUrl = endPointProperties.get("githubUrl");
		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");
		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		final String repoName = endPointProperties.get("githubRepository");
		final String ownerName = endPointProperties.get("githubOwner");

		// The user in the permission path is the same login used to authenticate, so the response
		// describes the connecting user's own access. The result is returned for the caller to
		// judge.
		final String permissionUrl = githubUrl
				+ "/repos/{githubOwner}/{githubRepository}/collaborators/{githubUsername}/permission"
						.replace("{githubOwner}", ownerName).replace("{githubRepository}", repoName)
						.replace("{githubUsername}", githubUsername);
		return executeGetSingleObject(permissionUrl, trustAnySSLCertificate, credentialsProvider);
	}

	// GitHub Commit

	public static JSONObject commitChangesIntoGitHub(final ExternalTaskInputs taskInputs, final JSONObject gitHubResponse,
			final String fileName, final GitHubCheckingDetails gitHubCheckingDetails)
			throws IOException, CommunicationException, URISyntaxException {
		// The commit goes to the branch the file was read from: the task's "branch" when set.
		final String branchName = SourceControlAction.getBranch(taskInputs.getEndPointProperties().get("githubBranch"),
				taskInputs.getTaskProperties().get("branch"));
		final String gitHubUserName = taskInputs.getEndPointProperties().get("githubUsername");
		// The string passed as fileName is what initGitHubCommit encodes as the new file content.
		// gitHubResponse must be the earlier contents-API read of that file, so that its sha names
		// the version being replaced.
		initGitHubCommit(gitHubCheckingDetails, gitHubResponse, fileName, branchName, gitHubUserName);
		return putFileToGithub(taskInputs, gitHubCheckingDetails);
	}

	public static void initGitHubCommit(final GitHubCheckingDetails gitHubCheckingDetails,
			final JSONObject gitHubResponse, final String updatedYAML, final String branchName,
			final String gitHubUserName) throws IOException, CommunicationException, URISyntaxException {

		gitHubCheckingDetails.setContent(RestClientUtils.updateStringToBase64(updatedYAML));
		gitHubCheckingDetails.setBranch(branchName);
		// The sha is copied from the read response, so a details object built from a stale read
		// carries an old sha.
		gitHubCheckingDetails.setSha((String) gitHubResponse.get("sha"));
		gitHubCheckingDetails.setCommit(new Committer(gitHubUserName));
		// A message already set on the details object is kept. Only a null or empty one is
		// replaced by a default stamped with the current UTC time.
		if (StringUtils.isEmpty(gitHubCheckingDetails.getMessage())) {
		gitHubCheckingDetails.setMessage("committed by Helm Source Control plugin Time:" + OffsetDateTime.now(ZoneOffset.UTC));
		}
	}

	public static JSONObject putFileToGithub(final ExternalTaskInputs taskInputs,
			final GitHubCheckingDetails gitHubCheckingDetails)
			throws URISyntaxException, IOException, CommunicationException {

		logger.info("Start init Git Hub Commit ");
		final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");

		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

		// The PUT goes to the URL buildUrl derives from the task inputs, which is the same
		// contents path and ref parameter a read of this file uses; no .yml fallback is tried
		// here.
		final String url = GithubUtils.buildUrl(taskInputs,
				"/repos/{githubOwner}/{githubRepository}/contents/{filename}");
		logger.info("Try to get file from url = '{}'", url);

		final String githubUrl = endPointProperties.get("githubUrl");
		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		return executePutSingleObject(url, trustAnySSLCertificate, credentialsProvider, gitHubCheckingDetails);
	}

	private static JSONObject executePutSingleObject(final String url, final boolean trustAnySSLCertificate,
			final CredentialsProvider credentialsProvider, final Object requestBody)
			throws IOException, CommunicationException, URISyntaxException {

		// The HttpPut carries only the URL; RestClientUtils attaches the body object and runs the
		// request. A bad status raises before the body is parsed, and the response is closed in
		// finally either way.
		final HttpPut httpPut = new HttpPut(url);
		CloseableHttpResponse response = null;

		try {
			response = RestClientUtils.executeHttpBodyRequest(url, trustAnySSLCertificate, credentialsProvider, requestBody, httpPut);
			RestClientUtils.validateResponseCodeIsOk(response, url);
			return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}

	}

	// Check Pull Request

	public static JSONObject githubCheckPullReuqest(final String pullRequestUrl, final ExternalTaskInputs taskInputs)
			throws IOException, CommunicationException, URISyntaxException {

		logger.info("Start create pull reuqest ");
		final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");

		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

		final String url = GithubUtils.buildUrl(taskInputs, "/repos/{githubOwner}/{githubRepository}/pulls");
		logger.info("Try to get file from url = '{}'", url);

		final String githubUrl = endPointProperties.get("githubUrl");
		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);
		// Fetches the object at the given pullRequestUrl with the endpoint's credentials and
		// certificate setting.
		return executeGetSingleObject(pullRequestUrl, trustAnySSLCertificate, credentialsProvider);
	}

	// Get Latest commit

	public static JSONObject getLatestCommitOnBranch(final ExternalTaskInputs taskInputs)
			throws URISyntaxException, IOException, CommunicationException {

		logger.info("Start getting latest commit from GitHub");
		final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

		final String githubUsername = endPointProperties.get("githubUsername");
		final String githubPassword = endPointProperties.get("githubPassword");

		final boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

		// The branch is placed in the path as is, without encoding, and comes only from the
		// endpoint's githubBranch; the task's "branch" property is not used. A null owner,
		// repository or branch makes String.replace throw NullPointerException.
		String url = (endPointProperties.get("githubUrl") + "/repos/{githubOwner}/{githubRepository}/commits/{githubBranch}")
				.replace("{githubOwner}", endPointProperties.get("githubOwner"))
				.replace("{githubRepository}", endPointProperties.get("githubRepository"))
				.replace("{githubBranch}", endPointProperties.get("githubBranch"));

		logger.info("Try to get file from url = '{}'", url);

		final String githubUrl = endPointProperties.get("githubUrl");
		final CredentialsProvider credentialsProvider = RestClientUtils.createCredentialsProvider(githubUsername, githubPassword,
				githubUrl);

		JSONObject jsonObject;
		try {
			jsonObject = executeGetSingleObject(url, trustAnySSLCertificate, credentialsProvider);

		} catch (ResourceNotFoundException e) {			
			url = url.replace(".yaml", ".yml");
			jsonObject = executeGetSingleObject(url, trustAnySSLCertificate, credentialsProvider);	
		}
		return jsonObject;
	}

	// Json Helpers

	/**
	 * Decode the base64 "content" field of a GitHub response into a UTF-8 string
	 * 
	 * @throws IOException
	 */
	public static String getFileContentFromJson(final JSONObject jsonObject) throws IOException {
		InputStream inputStream = null;
		try {
			// Decoding uses the local MIME decoder, so content split across lines still decodes.
			// The bytes are read as UTF-8, and the stream is closed in finally.
			inputStream = convertBase64String((String) jsonObject.get("content"));
			return IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
		} finally {
			if (null != inputStream)
				inputStream.close();
		}

	}

	/**
	 * Decode got content
	 */
	public static InputStream convertBase64String(final String fileContent) {
		logger.debug("Try to decode file content");
		// getMimeDecoder ignores characters outside the base64 alphabet, such as line breaks, so a
		// value wrapped onto several lines gives the same bytes as the unwrapped one.
		byte[] decode = Base64.getMimeDecoder().decode(fileContent);
		return new ByteArrayInputStream(decode);
	}

	// Add commit ID to execution context

	public static void addCommitIdToExecutionContext(final Map<String, String> newExecutionContext,
			final String gitHubCommitId) {
		// Writes three fixed keys into the caller's map, replacing any earlier values for them:
		// the commit sha, a GitHub marker, and a pull count set to "0".
		newExecutionContext.put("sha", gitHubCommitId);
		newExecutionContext.put("GitHub", "Finish");
		newExecutionContext.put("PULL_COUNT", "0");
	}
}
