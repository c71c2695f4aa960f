/*
 * Bitbucket API v2 backend built on BitBucketV2Utils. Reads, branch listing and connectivity
 * checks take their settings from the endpoint map held by the base class. getFileObject instead
 * takes them from the task inputs it is given, so the two can target different endpoints.
 * Repository archives are downloaded for the endpoint's configured branch. Committing writes each
 * updated YAML text to a temp file, uploads it with that entry's task inputs, and then removes the
 * temp directory. Failures in the archive and file-object calls are rethrown as
 * SourceControlPluginException.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.BitBucketV2Utils;
import com.ca.cdd.source_control.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitBucketV2Action extends SourceControlAction {

    private static final Logger logger = LoggerFactory.getLogger(BitBucketV2Action.class);
    public BitBucketV2Action(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        // Shadows the field: this lookup uses the endpoint properties carried by the task inputs,
        // not those given to the constructor.
        Map<String, String> endpointProperties = manipulateTaskInputs.getEndPointProperties();
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        String accountName = endpointProperties.get("bitbucketAccountName");
        String repository = endpointProperties.get("bitbucketRepoName");
        // The task "branch" wins when non-blank; otherwise the endpoint's "bitbucketBranch" is
        // used.
        String branch = SourceControlAction.getBranch(endpointProperties.get("bitbucketBranch"), manipulateTaskInputs.getTaskProperties().get("branch"));
        String filePath = manipulateTaskInputs.getTaskProperties().get("filename");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        try {
            // The argument order is URL, username, password, account, repository; it differs from
            // getBranches below, so check positions when editing.
            return BitBucketV2Utils.getFileAsInputStream(apiUrl, username, password, accountName, repository, branch, filePath, trustAnySSLCertificate);
        } catch (CommunicationException | URISyntaxException | IOException e) {
            logger.error("An error occurred while Bitbucket trying to process file update: [{}]", e.getMessage());
            // Both the new exception and the log line carry only the message, not the stack trace.
            throw new SourceControlPluginException(e.getMessage());
        }
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs externalTaskInputs) throws CommunicationException, IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        String accountName = endpointProperties.get("bitbucketAccountName");
        String repositoryName = endpointProperties.get("bitbucketRepoName");
        // Unlike getFileObject, the settings come from the constructor's map; the task inputs
        // supply only the branch override and the file path.
        String branch = getBranch(endpointProperties.get("bitbucketBranch"), externalTaskInputs.getTaskProperties().get("branch"));
        String filePath = externalTaskInputs.getTaskProperties().get("filename");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        return BitBucketV2Utils.getFileAsInputStream(apiUrl, username, password, accountName, repositoryName, branch, filePath, trustAnySSLCertificate);
    }

    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException,
            IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        String accountName = endpointProperties.get("bitbucketAccountName");
        String repositoryName = endpointProperties.get("bitbucketRepoName");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));

        // Here the account and repository come before the credentials, the reverse of the file
        // download call.
        return BitBucketV2Utils.getBranches(apiUrl, accountName, repositoryName, username, password, trustAnySSLCertificate, filter, maxResult);
    }

    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        String accountName = endpointProperties.get("bitbucketAccountName");
        String repositoryName = endpointProperties.get("bitbucketRepoName");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
        // Logs the username, URL and repository, but not the password.
        logger.info("Start BitBucket connectivity test parameters username = '{}' api-url = '{}' , repo  = '{}'",
                username, apiUrl, repositoryName);

        BitBucketV2Utils.testBitBucketConnection(apiUrl, accountName, repositoryName, username, password, trustAnySSLCertificate);
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        // Settings come from the field; the endPointProperties argument is not read here, and the
        // execution context does not affect the branch.
        String apiUrl = endpointProperties.get("bitbucketUrl");
        String username = endpointProperties.get("bitbucketUsername");
        String password = endpointProperties.get("bitbucketPassword");
        String accountName = endpointProperties.get("bitbucketAccountName");
        String repositoryName = endpointProperties.get("bitbucketRepoName");
        // There is no task override here, so the archive is always for the endpoint's configured
        // branch.
        String branch = endpointProperties.get("bitbucketBranch");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
        try {
            return BitBucketV2Utils.getRepo(apiUrl, username, password, trustAnySSLCertificate, accountName, repositoryName, branch, downloadLocation);
        } catch (Throwable e) {
            String errorMsg = "An error occurred while trying to download the repo archive: [" + e.getMessage() + "]";
            logger.error(errorMsg, e);
            throw new SourceControlPluginException(errorMsg);
        }
    }

    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        // Formats from the argument map rather than the field; a missing key appears as "null".
        return "Bitbucket URL: [" + endPointProperties.get("bitbucketUrl") +
                "], Bitbucket Repo: [" + endPointProperties.get("bitbucketRepoName") +
                "], Bitbucket Branch: [" + endPointProperties.get("bitbucketBranch") + "]";
    }

    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {
        logger.info("Start uploading the changes to Bitbucket");
        // A single temp directory prefixed "bitbucket" collects every file in this call and is
        // removed in the finally block even if an upload fails.
        Path tempDir = Files.createTempDirectory("bitbucket");
        try {
            for (Map.Entry<String, CommitParameters> updatedYamlFileEntry : updatedYamlFileMap.entrySet()) {
                // Each file is named from the key via extractFileName. Entries sharing a name
                // reuse the path, and Files.write replaces the content before that entry is
                // uploaded.
                Path tempFilePath = Paths.get(tempDir + File.separator +
                        RestClientUtils.extractFileName(updatedYamlFileEntry.getKey()));

                // The YAML text is encoded as UTF-8 before it is written.
                byte[] strToBytes = updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile().getBytes(StandardCharsets.UTF_8);
                logger.info("Writing to a temp file: [{}] to upload to Bitbucket", tempFilePath);
                Files.write(tempFilePath, strToBytes);

                logger.info("Updated YAML file: [{}]", updatedYamlFileEntry.getKey());

                // The target for each upload comes from that entry's task inputs. On failure,
                // earlier entries have already been sent and later ones are not attempted.
                BitBucketV2Utils.putFile(updatedYamlFileEntry.getValue().getManipulateTaskInputs(), tempFilePath);
            }
        } finally {
            if (null != tempDir) {
                RestClientUtils.cleanUp(tempDir.toString());
            }
        }
        logger.info("Finish uploading the changes to Bitbucket");

    }
}
