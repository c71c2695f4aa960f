/*
 * Serves S3 as a source-control backend by handing work to AWSS3Utils. File reads go either
 * through the base-class wrapper via innerGetFile or directly through getFileObject. Connectivity
 * checks pass the whole endpoint map, and chart archives are fetched into a download location.
 * Committing writes each updated YAML text to a file in a fresh temp directory, uploads it with
 * that entry's own task inputs, and then removes the directory.
 */
package com.ca.cdd.source_control.action.impl;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.AWSS3Utils;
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

public class AWSS3Action extends SourceControlAction {

    private static final Logger logger = LoggerFactory.getLogger(AWSS3Action.class);

    public AWSS3Action(Map<String, String> endpointProperties) {
        super(endpointProperties);
    }

    @Override
    public Object getFileObject(ExternalTaskInputs manipulateTaskInputs) {
        // Same lookup as innerGetFile, but because it is called directly it skips the base class's
        // logging and exception translation.
        return AWSS3Utils.getFileFromAWSS3(manipulateTaskInputs);
    }

    @Override
    protected InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException {
        return AWSS3Utils.getFileFromAWSS3(taskInputs);
    }

    @Override
    public List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws CommunicationException, IOException, URISyntaxException {
        return null;
    }

    @Override
    protected void testConnectivity() throws CommunicationException, IOException, URISyntaxException {
        // Only the URL, region and bucket are logged before the check; no credentials are written
        // out.
        logger.info("Start connectivity test parameter, API URL: [{}], Region: [{}], Bucket: [{}]",
                endpointProperties.get("awsS3ApiUrl"),
                endpointProperties.get("serviceRegion"),
                endpointProperties.get("bucketName"));
        AWSS3Utils.testConnection(endpointProperties);
    }

    @Override
    public String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties) {
        try {
            // The chart directory comes from the execution context under "helmChartDirectory", not
            // from the endpoint properties.
            return AWSS3Utils.getChartFolder(downloadLocation, endPointProperties, executionContext.get("helmChartDirectory"));
        } catch (Throwable e) {
            // Any throwable, errors included, becomes a SourceControlPluginException carrying only
            // the message; the cause is kept only in the log.
            String errorMsg = "An error occurred while trying to download the chart repo: [" + e.getMessage() + "]";
            logger.error(errorMsg, e);
            throw new SourceControlPluginException(errorMsg);
        }
    }

    @Override
    public String logInputFields(Map<String, String> endPointProperties) {
        // Reads the map passed as the argument, not the field; a missing key prints as "null"
        // through string concatenation.
        return "AWS S3 API URL: [" + endPointProperties.get("awsS3ApiUrl") +
                "], AWS S3 Region: [" + endPointProperties.get("serviceRegion") +
                "], AWS S3 Bucket: [" + endPointProperties.get("bucketName") + "]";
    }


    @Override
    public void commitChanges(Map<String, String> executionContext, Map<String, CommitParameters> updatedYamlFileMap) throws CommunicationException, IOException, URISyntaxException {
        logger.info("Start uploading the changes to AWS S3");
        // One temp directory per commit call holds every file written in the loop, so the finally
        // block can remove them all at once.
        Path tempDir = Files.createTempDirectory("awss3");
        try {
            for (Map.Entry<String, CommitParameters> updatedYamlFileEntry : updatedYamlFileMap.entrySet()) {
                // Each file is named from the key via extractFileName. Two keys with the same name
                // reuse one path, and Files.write replaces the content before that entry is
                // uploaded.
                Path tempFilePath = Paths.get(tempDir + File.separator +
                        RestClientUtils.extractFileName(updatedYamlFileEntry.getKey()));

                byte[] strToBytes = updatedYamlFileEntry.getValue().getUpdateHelmChartSettingsFile().getBytes(StandardCharsets.UTF_8);
                logger.info("Writing to a temp file: [{}] to upload to AWS S3", tempFilePath);
                Files.write(tempFilePath, strToBytes);

                logger.info("Updated YAML file: [{}]", updatedYamlFileEntry.getKey());

                // The upload target comes from the entry's own task inputs. If one upload fails,
                // earlier entries have already been sent and later ones are skipped after cleanup.
                AWSS3Utils.putFileToAWSS3(updatedYamlFileEntry.getValue().getManipulateTaskInputs(), tempFilePath);
            }
        } finally {
            if (null != tempDir) {
                RestClientUtils.cleanUp(tempDir.toString());
            }
        }
        logger.info("Finish uploading the changes to AWS S3");

    }
}
