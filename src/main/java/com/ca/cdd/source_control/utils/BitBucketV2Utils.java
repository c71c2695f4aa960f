/*
 * Calls the Bitbucket 2.0 REST API through RestClientUtils to test a connection, list branches,
 * read a file at a branch head, post a file to a branch, and download a repository archive. The
 * API calls all start from buildBaseUrl, which joins the API URL, the account name and the
 * slugified repository name; the archive download builds a site URL with removeApi instead. Each
 * request gets a credentials provider built for its own URL. Every call except the archive
 * download passes its response to validateResponse, which turns 404, 401/403 and unexpected
 * statuses into exceptions. Reading a file takes two requests in order: first the branch's latest
 * commit hash, then the source at that hash.
 */
package com.ca.cdd.source_control.utils;

import static com.ca.cdd.source_control.utils.Constants.API_TEXT_IN_URL;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_ACCOUNT_NAME;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_API_URL;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_BRANCH;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_PASSWORD;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_REPOSITORY;
import static com.ca.cdd.source_control.utils.Constants.BITBUCKET_USERNAME;
import static com.ca.cdd.source_control.utils.Constants.DOWNLOAD_CHART_FILE_NAME;
import static com.ca.cdd.source_control.utils.Constants.FILE_NAME;
import static com.ca.cdd.source_control.utils.Constants.TRUST_ANY_SSL_CERTIFICATE;
import static com.ca.cdd.source_control.utils.Constants.URL_SLASH;

import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.github.slugify.Slugify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitBucketV2Utils {
	
	private static final Logger logger = LoggerFactory.getLogger(BitBucketV2Utils.class);
	/**
	 * Default branch used by the file read, the file upload and the archive download whenever the
	 * given branch is null or empty.
	 */
	private static final String MASTER = "master";
    private static final String REPOSITORIES = "repositories";
    private static final String COMMIT = "commit";
    private static final String SOURCE = "src";
    
    private static final String ACCOUNT_NAME = "accountName";
    /**
     * Placeholders are built from their names, so ACCOUNT_NAME_VAR is "{accountName}" and must
     * match the token in REPOSITORY_URL exactly; if it did not, String.replace would find nothing
     * and leave the braces in the URL.
     */
    private static final String ACCOUNT_NAME_VAR = "{" + ACCOUNT_NAME + "}";
    
    private static final String REPOSITORY_NAME = "repositoryName";
    private static final String REPOSITORY_NAME_VAR = "{" + REPOSITORY_NAME + "}";
    
    private static final String BRANCH = "branch";
    private static final String BRANCH_VAR = "{" + BRANCH + "}";
    
    private static final String COMMITS = "commits";
    
    /**
     * Written out literally, unlike the other placeholders, and it must equal the "{commit}" token
     * in SOURCE_URL.
     */
    private static final String COMMIT_VAR = "{commit}";
    
    private static final String FILE_PATH = "filePath";
    private static final String FILE_PATH_VAR = "{" + FILE_PATH + "}";
    
    /**
     * Template for every 2.0 API call: apiUrl "api.host.org", account "team" and repository "My
     * Repo" give "api.host.org/2.0/repositories/team/my-repo".
     */
    private static final String REPOSITORY_URL = "/2.0/repositories/{accountName}/{repositoryName}";
    private static final String SOURCE_URL = "/src/{commit}/{filePath}";
    
    private static final String COMMITS_URL = "/commits/{branch}";
    
    private static final String BRANCHES_URL = "/refs/branches";
    
    /**
     * Filled by String.format: the first slot takes "site/account/repository" and the second the
     * branch, so "develop" gives ".../team/repo/get/develop.tgz".
     */
    private static final String GET_REPO_URL = "%s/get/%s.tgz";
    
    
    /**
     * Requests the repository's branch listing only to check the URL, credentials and repository.
     * It returns normally on 200 or 201; otherwise validateResponse throws. The response is closed
     * in both cases.
     */
    public static void testBitBucketConnection(String apiUrl, String accountName, String repository, String username, String password, boolean trustAnySSLCertificate ) throws URISyntaxException, IOException, CommunicationException
	{
    	String branchesUrl = buildBranchesUrl(apiUrl, accountName, repository);
    	CredentialsProvider credentialsProvider = buildBitBucketCredentials(username,password,branchesUrl);
    	CloseableHttpResponse httpResponse = RestClientUtils.executeGet(branchesUrl, trustAnySSLCertificate, credentialsProvider);
		try {
			validateResponse(httpResponse);
		} finally {
			httpResponse.close();
		}
	}

	/**
	 * Returns up to maxResult branch names from the single response the listing returns; no
	 * further pages are requested. A non-empty filter is sent as the query parameter
	 * q=name~"<filter>", and a null or empty filter sends no query.
	 */
	public static List<String> getBranches(String apiUrl, String accountName, String repository, String username, String password, boolean trustAnySSLCertificate,String filter,int maxResult) throws URISyntaxException, IOException, CommunicationException {
    	String branchesUrl = buildBranchesUrl(apiUrl, accountName, repository);
		URIBuilder  uriBuilder = new URIBuilder(branchesUrl);
    	
		if(StringUtils.isNotEmpty(filter))
		{
            uriBuilder.setParameter("q", "name~\""+filter+"\"");
		}
		
		// The credentials are scoped to the full URL including the query, which is the same string
		// the request below is sent to.
		CredentialsProvider credentialsProvider = buildBitBucketCredentials(username, password, uriBuilder.build().toString());
		
    	// Starts as null so the finally block skips close when executeGet itself throws.
    	CloseableHttpResponse httpResponse = null;
    	try {
    		 httpResponse = RestClientUtils.executeGet(uriBuilder.build().toString(), trustAnySSLCertificate, credentialsProvider);	
   			 validateResponse(httpResponse);
	    	 return extractBranchesFromResponse(maxResult, httpResponse);	    
    	}finally {
           if(null != httpResponse)
           {
        	   httpResponse.close();
           }
    	}
		
	}

	/**
	 * Used by every request in this class; each one passes the exact URL it is about to call.
	 */
	public static CredentialsProvider buildBitBucketCredentials(String username, String password, String url)
			throws URISyntaxException {
		return RestClientUtils.createCredentialsProvider(username, password, url);
	}

	/**
	 * Resolves the branch head first and then reads src/{commit}/{filePath}, so the content comes
	 * from one fixed commit. An empty branch means "master". A successful response is not closed
	 * here, because the returned stream reads from it and the caller owns closing it.
	 */
	public static InputStream getFileAsInputStream(String apiUrl, String username, String password, String accountName, String repository, String branch,
			String filePath,boolean trustAnySSLCertificate) throws URISyntaxException, IOException, CommunicationException {
		String baseUrl = buildBaseUrl(apiUrl, accountName, repository); 
		String branchName = StringUtils.isEmpty(branch)?MASTER:branch;
	    String commitHash = getLastCommitFromBranch(apiUrl, username, password, trustAnySSLCertificate, accountName, repository, branchName);
        // filePath goes in as given, so its slashes stay path separators. For example,
        // "charts/values.yaml" gives ".../src/<hash>/charts/values.yaml". Characters a URI path
        // does not allow are encoded, so "my values.yaml" gives ".../my%20values.yaml".
        URIBuilder contentUri = new URIBuilder(baseUrl);
		String contentUrl = contentUri.setPath(contentUri.getPath() + SOURCE_URL.replace(COMMIT_VAR, commitHash).replace(FILE_PATH_VAR, filePath)).build().toString();
        CredentialsProvider credentialsProvider = buildBitBucketCredentials(username,password,contentUrl);
		CloseableHttpResponse httpResponse = RestClientUtils.executeGet(contentUrl, trustAnySSLCertificate, credentialsProvider);
		try {
			validateResponse(httpResponse);
			return httpResponse.getEntity().getContent();
		} catch (Exception e) {
			// Any failure, including a status that validateResponse rejects, closes the response
			// before rethrowing, because no stream is handed back to take ownership of it.
			httpResponse.close();
			throw e;
		}
	}
    
	/**
	 * Endpoint settings come from the endpoint properties under the BITBUCKET_* keys, and the
	 * target path comes from the task property FILE_NAME. The file is posted as multipart to the
	 * repository's src resource on the branch it was read from: the task's "branch" when set,
	 * else the endpoint's, and master when both are empty.
	 */
	public static void putFile(ExternalTaskInputs taskInputs, Path tempFilePath) throws URISyntaxException, IOException, CommunicationException
	{
		Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
		String apiUrl = endpointProperties.get(BITBUCKET_API_URL);
		String username = endpointProperties.get(BITBUCKET_USERNAME);
		String password = endpointProperties.get(BITBUCKET_PASSWORD);
		boolean trustAnySSLCertificate = Boolean
				.parseBoolean(endpointProperties.get(TRUST_ANY_SSL_CERTIFICATE));
		String accountName = endpointProperties.get(BITBUCKET_ACCOUNT_NAME);
		String repository = endpointProperties.get(BITBUCKET_REPOSITORY);
		String branch = SourceControlAction.getBranch(endpointProperties.get(BITBUCKET_BRANCH), taskInputs.getTaskProperties().get("branch"));
		String filePath = taskInputs.getTaskProperties().get(FILE_NAME);
		String baseUrl = buildBaseUrl(apiUrl, accountName, repository); 
		String branchName = StringUtils.isEmpty(branch)?MASTER:branch;
		// The upload goes to the bare "/src" resource with no commit or path in the URL; the
		// branch name, temp file and target path are passed separately to executePostMultiPart.
		String url = new StringBuilder().append(baseUrl).append(URL_SLASH).append(SOURCE).toString();
		String contentUrl = new URIBuilder(url).build().toString();	
        CredentialsProvider credentialsProvider = buildBitBucketCredentials(username,password,contentUrl);
		CloseableHttpResponse httpResponse = RestClientUtils.executePostMultiPart(contentUrl, trustAnySSLCertificate,branchName,tempFilePath,filePath, credentialsProvider);
		try {
			// Accepts 200 or 201; the response is closed whether or not validation throws.
			validateResponse(httpResponse);
		} finally {
			httpResponse.close();
		}
	}

	/**
	 * Requests commits/{branch} and returns the hash of the first entry in the response's values,
	 * which getFileAsInputStream uses to pin a file read to one commit. The branch is inserted by
	 * plain replace, so a name like "feature/x" adds a path segment to the URL.
	 */
	private static String getLastCommitFromBranch(String apiUrl, String username, String password, boolean trustAnySSLCertificate, String accountName,	String repository, String branchName) throws URISyntaxException, IOException, CommunicationException
	{
		String baseUrl = buildBaseUrl(apiUrl, accountName, repository);
        String url = baseUrl + COMMITS_URL.replace(BRANCH_VAR, branchName);
        String commitsUrl =  new URIBuilder(url).build().toString();
        CredentialsProvider credentialsProvider = buildBitBucketCredentials(username,password,commitsUrl);
        CloseableHttpResponse httpResponse = null;
      	try {
      		httpResponse = RestClientUtils.executeGet(commitsUrl, trustAnySSLCertificate, credentialsProvider);
   			validateResponse(httpResponse);
	    	return extractFirstCommit(httpResponse);  	
      	}finally {
             if(null != httpResponse)
             {
         	   httpResponse.close();
             }
      	}

	}
	
	
    /**
     * Reads the JSON body and needs a non-empty "values" array. The first element is cast to an
     * object and its "hash" is returned, which is null if that key is absent. An empty or missing
     * array throws an unchecked RuntimeException rather than one of the checked exceptions the
     * callers declare.
     */
    private static String extractFirstCommit(CloseableHttpResponse httpResponse) throws IOException {
    	JSONObject jsonObject = JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());	    	
    	Object value = jsonObject.get("values");
    	if(value!=null && value instanceof JSONArray && ((JSONArray)value).size()>0)
    	{
    	    JSONObject commit = (JSONObject)((JSONArray)value).get(0);
    	    return (String)commit.get("hash");
    	}
    	throw new RuntimeException("Branch not contains commits");
	}

	/**
	 * Appends "/refs/branches" to the base URL; both the connection test and the branch listing
	 * use it.
	 */
	private static String buildBranchesUrl(String apiUrl, String accountName, String repository) throws URISyntaxException
    {
    	String baseUrl = buildBaseUrl(apiUrl, accountName, repository);
		return new URIBuilder(baseUrl + BRANCHES_URL).build().toString();
    	
    }
    
    /**
     * Only the repository name is slugified, so "My Repo" becomes "my-repo". The account name goes
     * in unchanged. REPOSITORY_URL starts with a slash, so a trailing one on apiUrl is dropped.
     */
    private static String buildBaseUrl(String apiUrl, String accountName, String repository) throws URISyntaxException
    {
       	// Drops only one trailing slash, so "host/" becomes "host" but "host//" keeps one.
       	if(apiUrl.endsWith("/"))
    	{
    		apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
    	}
    	Slugify slg = new Slugify();
    	String slugRepo = slg.slugify(repository);
    	String url = apiUrl + REPOSITORY_URL.replace(ACCOUNT_NAME_VAR, accountName).replace(REPOSITORY_NAME_VAR, slugRepo);
    	// Rebuilding through URIBuilder parses the string, so a character that a URI forbids, such
    	// as a space in the account name, raises URISyntaxException here.
    	return new URIBuilder(url).build().toString();
    }

	/**
	 * Adds each non-empty "name" from the object entries in "values", counting maxResult down for
	 * each added name and stopping when it reaches 0. For maxResult 2 and names "a", "", "b", "c":
	 * "a" leaves 1, "" is skipped, and "b" leaves 0, so the loop stops with [a, b]. A start value
	 * below 0 never reaches 0, so every name is kept. A body without a "values" array gives an
	 * empty list.
	 */
	private static List<String> extractBranchesFromResponse(int maxResult,CloseableHttpResponse httpResponse) throws IOException {
    	JSONObject jsonObject = JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());
    	List<String> branches = new ArrayList<String>();    	
    	Object value = jsonObject.get("values");
    	if(value!=null && value instanceof JSONArray)
    	{
    	    JSONArray branchesJson = (JSONArray)value;
    	    for(Object o:branchesJson)
    	    {
    	        if(o instanceof JSONObject)
    	        {
    	        	String name = (String)((JSONObject)o).get("name");
    	        	if(StringUtils.isNotEmpty(name))
    	        	{
    	                branches.add(name);
    	                maxResult--;
    	        	}
    	        	if(maxResult == 0){
        	        	break;
        	        }
    	        }
    	    }
    	}
    	return branches;
	}
    
    /**
     * Maps the status to an outcome. A 404 reads the JSON body for the ResourceNotFoundException
     * message, and 401 and 403 give AuthenticationException. A 200 or 201 returns. Anything else,
     * including other 2xx codes such as 204, throws CommunicationException carrying the status and
     * reason phrase.
     */
    private static void validateResponse(HttpResponse response) throws CommunicationException, IOException
	{
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_NOT_FOUND)
		{
			JSONObject jsonObject = JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
            throw new ResourceNotFoundException(getErrorMessage(jsonObject));
		}
		else if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) 
		{
			throw new AuthenticationException("Failed to authenticate to Bitbucket");
		} else if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) 
		{
			return;
		}
		else
		{
			logger.error("Failed to connect to source control status = '{}'", statusCode, response.getStatusLine().getReasonPhrase());
			throw new CommunicationException("Failed to communicate with source control server [http status " + statusCode + " " + response.getStatusLine().getReasonPhrase()+"]");
		}
	}
    
    /**
     * Returns error.message from the body when error is an object holding a message. A null body,
     * a missing or non-object error, or a missing message all fall back to the default text.
     */
    private static String getErrorMessage(JSONObject jsonObject)
	{
    	String defaultMsg = "Failed to communicate with BitBucket";
		//   error: { message: 'x' }
		if(jsonObject == null)
			return defaultMsg;
		
		Object error = jsonObject.get("error");
		
		if(error==null)
		{
			return defaultMsg;
		}
		else if (error instanceof JSONObject && ((JSONObject)error).get("message")!=null)
		{
			return (String)((JSONObject)error).get("message");
		}
		
		return defaultMsg;
		
	}
    
    /**
     * Strips every "api." from the URL to reach the site host, so "api.host.org" becomes
     * "host.org". A null or blank URL, or one without that text, comes back unchanged.
     */
    public static String removeApi(String apiUrl)
    {
    	if(StringUtils.isNotBlank(apiUrl) && apiUrl.contains(API_TEXT_IN_URL))
    	{
    		return apiUrl.replace(API_TEXT_IN_URL, "");
    	}
    	return apiUrl;
    }

    /**
     * Downloads the branch archive from the site rather than the API: apiUrl "api.host.org",
     * account "team", repository "repo" and an empty branch give
     * "host.org/team/repo/get/master.tgz". Unlike buildBaseUrl, this does not slugify the
     * repository name or trim a trailing slash. This method does not call validateResponse. It
     * writes the file as chart-repo.tar in downloadLocation and returns that path.
     */
    public static String getRepo(String apiUrl, String username, String password, boolean trustAnySSLCertificate, String accountName, String repository, String branch, Path downloadLocation) throws URISyntaxException, IOException, CommunicationException
    {
    	String url = removeApi(apiUrl);
    	String branchName = StringUtils.isEmpty(branch)?MASTER:branch;
    	String getRepoUrl = String.format(GET_REPO_URL, url + URL_SLASH + accountName + URL_SLASH + repository, branchName);
    	String contentUrl = new URIBuilder(getRepoUrl).build().toString();
    	CredentialsProvider credentialsProvider = buildBitBucketCredentials(username,password,contentUrl);
    	File downloadFilePath = Paths.get(downloadLocation.toString(), DOWNLOAD_CHART_FILE_NAME).toFile();
    	RestClientUtils.executeGetFileObject(contentUrl, trustAnySSLCertificate, credentialsProvider, downloadFilePath);
    	return downloadFilePath.toString();
    }

}
