/*
 * Shared string constants for the source-control plugins: property keys read from endpoint and
 * task inputs, labels for the supported source controls, auth settings, and REST path templates
 * for GitHub, GitLab, TFS and Bitbucket. Templates come in two forms, "{name}" tokens that callers
 * fill with String.replace and "%s" slots filled with String.format, and a caller must use the
 * matching method. GET_ARCHIVE_GITHUB_URL needs both.
 */
package com.ca.cdd.source_control.utils;

/**
 * Holds only static constants and no state.
 */
public class Constants {
	
	// SourceControls
		public final static String SOURCE_CONTROL = "sourceControl";
		/**
		 * Display labels for the kinds of source control.
		 */
		public static final String GITHUB = "GitHub";
		public static final String GITLAB = "GitLab";
		public static final String BITBUCKET ="Bitbucket";
		public static final String HELM_REPO ="Helm Chart Repository";
		public static final String AWS_S3 ="AWS S3";
		public static final String WEBSERVICE = "Web Service";
		public static final String GIT_HUB_BRANCH = "githubBranch";
		/**
		 * The token "{githubBranch}", which is filled in GITHUB_LAST_SHA.
		 */
		public static final String GIT_HUB_BRANCH_VAR = "{" + GIT_HUB_BRANCH + "}";
		
		/**
		 * Endpoint key for the Bitbucket API version; V2 holds the value "v2".
		 */
		public static final String BITBUCKET_API_VERSION = "bitbucketApiVersion";
		public static final String V2 = "v2";
		
		// Helm chart repository
		public static final String HELM_CHART_API_URL = "helmChartRepoUrl";
		public static final String HELM_CHART_USERNAME = "helmChartRepoUsername";
		public static final String HELM_CHART_PASSWORD = "helmChartRepoPassword";

		// Web Service
		public static final String WEBSERVICE_API_URL = "webServiceApiUrl";
		public static final String WEBSERVICE_USERNAME = "webServiceUsername";
		public static final String WEBSERVICE_PASSWORD = "webServicePassword";
		
		// AWS S3
		public static final String AWS_S3_API_URL = "awsS3ApiUrl";
		public static final String AWS_S3_REGION = "serviceRegion";
		public static final String AWS_S3_ACCESS_KEY = "accessKey";
		public static final String AWS_S3_SECRET_KEY = "secretKey";
		public static final String AWS_S3_BUCKET = "bucketName";

		// BitBucket
		public static final String BITBUCKET_API_URL = "bitbucketUrl";
		public static final String BITBUCKET_ACCOUNT_NAME = "bitbucketAccountName";
		public static final String BITBUCKET_REPOSITORY = "bitbucketRepoName";
		public static final String BITBUCKET_BRANCH = "bitbucketBranch";
		public static final String BITBUCKET_USERNAME = "bitbucketUsername";
		public static final String BITBUCKET_PASSWORD = "bitbucketPassword";
		
		public static final String GIT_HUB_REPOSITORY = "githubRepository";

		public final static String GITHUB_USER_NAME = "githubUsername";

		public final static String GITHUB_PASSWORD = "githubPassword";

		public final static String GITHUB_API_URL = "githubUrl";

		public final static String OWNER_NAME = "githubOwner";

		/**
		 * These tokens are built from the property keys, giving "{githubOwner}",
		 * "{githubUsername}" and "{githubRepository}", so renaming a key also renames its token in
		 * every template below.
		 */
		public final static String OWNER_NAME_VAR = "{" + OWNER_NAME + "}";

		public final static String GITHUB_USER_NAME_VAR = "{" + GITHUB_USER_NAME + "}";

		public final static String REPO_NAME_VAR = "{" + GIT_HUB_REPOSITORY + "}";

		/**
		 * Task-property key that putFile reads for the target path; its token "{filename}" ends
		 * GITHUB_FILE_API_URL.
		 */
		public final static String FILE_NAME = "filename";

		public final static String FILE_NAME_VAR = "{" + FILE_NAME + "}";
		
		public final static String openShiftTemplateSettingsFilename = "openShiftTemplateSettingsFilename";

		public final static String URL = "url";
		public final static String COLLECTION = "collection";
		public final static String AUTHENTICATION_TYPE = "authentication_type";
		public final static String NTLM_TYPE = "NTLM";
		public final static String NTLM_PASSWORD = "ntlm_password";
		public final static String PAT_TYPE = "Personal Access Token";
		public final static String PAT_PASSWORD = "personal_access_token";
		public final static String NTLM_USERNAME = "ntlm_username";
		public final static String NTLM_DOMAIN = "ntlm_domain";
		public final static String PAT_USERNAME = "username";
		public final static String GIT_BRANCH = "git_branch";
		// TFS
		public final static String TFS = "TFS";
		public final static String TFS_VERSION = "tfs_version";
		/**
		 * TFS templates are String.format patterns; each takes two or three %s values, in the
		 * order they appear.
		 */
		public final static String TFS_GIT_REPO_URL = "/%s/%s/_apis/git/repositories";
		public final static String TFS_GIT_PROJECT_URL = "/%s/_apis/projects";
		public final static String TFS_GIT_BRANCH_URL = "/%s/%s/_apis/git/repositories/%s/refs";
		public static final String REPOSITORY = "repository";
		public final static String TFS_GIT_FILE_URL = "/%s/%s/_apis/git/repositories/%s/items";
		public final static String TFS_TFVC_FILE_URL = "/%s/%s/_apis/tfvc/items";
		public final static String TFS_TFVC_BRANCH_URL = "/%s/%s/_apis/tfvc/branches";
		public static final String SCM_TYPE = "scm_type";
		public static final String TFVC_PROJECT = "tfvc_project";
		public static final String API_VERSION_4_0 = "4.0";
		public static final String API_VERSION_2_3 = "2.3";
		public static final String API_VERSION_4_1 = "4.1";
		public static final String GIT_PROJECT = "git_project";
		public static final String TFVC = "TFVC";
		
		//Github Rest api urls
		private static final String GITHUB_REPO_URL = "/repos/" + OWNER_NAME_VAR + "/" + REPO_NAME_VAR;
		public static final String GITHUB_FILE_API_URL = GITHUB_REPO_URL + "/contents/" + FILE_NAME_VAR;
		public static final String GITHUB_PULL_REQUEST_API_URL = GITHUB_REPO_URL + "/pulls";
		public static final String GET_BRANCH_GITHUB_URL = GITHUB_REPO_URL + "/branches";
		public static final String GET_COLLABORATORS_GITHUB_URL = GITHUB_REPO_URL + "/collaborators/"+GITHUB_USER_NAME_VAR+"/permission";
		public static final String CONTENT = "content";
		public static final String COMMIT = "commit";
		public static final String GITHUB_SHA = "sha";
		public final static String PULL_COUNT = "PULL_COUNT";
		public final static String FINISH = "Finish";
		/**
		 * Needs both steps: the tokens are replaced, and the trailing %s is filled by
		 * String.format, so "main" gives ".../tarball/main".
		 */
		public static final String GET_ARCHIVE_GITHUB_URL = GITHUB_REPO_URL + "/tarball/%s";
		
		//Gitlab
		public static final String GITLAB_API_URL = "gitLabUrl";
		public static final String GITLAB_OWNER = "gitlabOwner";
		public static final String GIT_LAB_REPOSITORY = "gitlabRepository";
		public static final String GIT_LAB_BRANCH = "gitlabBranch";
		
		// GitLab endpoints
		public static final String URL_GET_BRANCHES = "/v4/projects/%s/repository/branches";
		public static final String URL_GET_FILES = "/v4/projects/%s/repository/files/%s";
		public static final String URL_GET_REPO_ARCHIVE = "/v4/projects/%s/repository/archive";
		public static final String URL_GET_ALL_PROJECTS = "/v4/projects";
		public static final String URL_GET_USER = "/v4/user";
		/**
		 * The most branches GitHub and GitLab return in one page of a listing.
		 */
		public static final int BRANCHES_PER_PAGE = 100;
		/**
		 * putFile reads this endpoint key with Boolean.parseBoolean, so a missing value, or any
		 * value other than "true" in any case, means false.
		 */
		public static final String TRUST_ANY_SSL_CERTIFICATE = "trustAnySSLCertificate";
		
		// Auth
		public static final String AUTH_METHOD = "authenticationMethod";
		/**
		 * PAT_TOKEN_METHOD and PAT_TYPE hold the same text, so comparing a value with either one
		 * matches both.
		 */
		public static final String OAUTH2_TOKEN_METHOD = "OAuth2 Token";
		public static final String PAT_TOKEN_METHOD = "Personal Access Token";
		public static final String AUTH_HEADER_NAME = "Authorization";
		/**
		 * Ends with a space so a token can be appended directly to form the header value.
		 */
		public static final String BEARER = "Bearer ";
		
		public static final String PERSONAL_ACCESS_TOKEN = "personalAccessToken";
		public static final String OAUTH2_TOKEN = "oauth2Token";
		public static final String PROJECT_ID = "projectId";
		public static final String CHART_DIRECTORY = "helmChartDirectory";
		public static final String HELM_CHART_SETTINGS = "helmChartSettings";
		public static final String CURRENT_DIR = "./";
		/**
		 * Used by BitBucketV2Utils to join the "/src" upload URL and the archive URL.
		 */
		public static final String URL_SLASH = "/";
		
		public static final String DOWNLOAD_CHART_FILE = "downloadChartFile";
		/**
		 * Fixed name under which BitBucketV2Utils.getRepo saves the downloaded archive in the
		 * chosen folder.
		 */
		public static final String DOWNLOAD_CHART_FILE_NAME = "chart-repo.tar";
		/**
		 * BitBucketV2Utils.removeApi removes every occurrence of this text to turn an API host
		 * into the site host.
		 */
		public static final String API_TEXT_IN_URL = "api.";
		
		//custom error message
		public final static String TRY_WITH_YML_AS_SUFFIX = "Error 404! Try getting file after suffix change from yaml to yml";
		
		//get last commit sha from branch
		public static final String GITHUB_LAST_SHA = GITHUB_REPO_URL + "/commits/" + GIT_HUB_BRANCH_VAR;
		
		//BITBUCKET
	    public static final String BRANCH_NAME = "branch";
}
