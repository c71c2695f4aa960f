/*
 * Base for source-control backends. Callers use the public wrappers, which log, delegate to
 * abstract hooks that a subclass supplies, and turn failures into unchecked exceptions. Each
 * operation therefore reports errors in one style. Subclasses read connection settings from the
 * shared endpoint property map given to the constructor. They resolve the branch with the static
 * helper, which lets a task value override the endpoint default. Branch listing clamps the
 * requested result count before delegating, and the remaining public operations (file object,
 * commit, archive, input logging) are left entirely to the subclass.
 */
package com.ca.cdd.source_control.action;

import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.exceptions.InvalidInputException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SourceControlAction {
    private static final Logger logger = LoggerFactory.getLogger(SourceControlAction.class);
    /**
     * Fallback page size that getMaxResults uses whenever the caller asks for zero or a negative
     * count.
     */
    private static final int DEFAULT_MAX_RESULTS = 10;

    /**
     * Assigned exactly as passed in, so subclasses read the caller's map directly on each call.
     */
    protected final Map<String, String> endpointProperties;

    public SourceControlAction(Map<String, String> endpointProperties) {
        this.endpointProperties = endpointProperties;
    }

    public void testConnection() {
        try {
            logger.info("Start test connectivity to source control");
            testConnectivity();
            logger.info("Test connectivity to source control finished successfully");
        } catch (ResourceNotFoundException | AuthenticationException | InvalidInputException ex) {
            // These three exception types are rethrown unchanged so callers can tell input,
            // authentication and missing-resource errors apart. Since the method declares no
            // checked exceptions, they must be unchecked types.
            logger.error("Failed connectivity test verification", ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("Failed to connect to source control server due to '{}'", ex.getMessage(), ex);
            // Any other failure is wrapped with only its message; the original stack trace
            // survives only in the log line above.
            throw new RuntimeException("Failed to connect to source control server: [" + ex.getMessage() + "]");
        }
    }

    public List<String> getBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        // Clamps the count first: 0 or -5 becomes 10, while 25 stays 25, so subclasses never
        // receive a non-positive limit.
        int maxResults = getMaxResults(maxResult);
        try {
            return innerGetBranches(dynamicValuesInput, filter, maxResults);
        } catch (ResourceNotFoundException e) {
            // A missing resource passes through unlogged and unwrapped; everything else is logged
            // and wrapped below.
            throw e;
        } catch (Exception ex) {
            logger.error("Failed to get branches due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to get branches due to: [" + ex.getMessage() + "]");
        }
    }

    /**
     * Get specific file by file path and branch name.
     *
     * @param taskInputs - Request object
     * @return fileInputStream
     */
    public InputStream getFile(ExternalTaskInputs taskInputs) {
        try {
            return innerGetFile(taskInputs);
        } catch (ResourceNotFoundException ex) {
            logger.error("Failed to get file from source control due to '{}'", ex.getMessage(), ex);
            // A missing resource is reported as this plugin's FileNotFoundException with a fixed
            // message, so the underlying detail is kept only in the log.
            throw new FileNotFoundException("File not found in source control");
        } catch (Exception ex) {
            logger.error("Failed to connect to source control server due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to connect to source control server: [" + ex.getMessage() + "]");
        }
    }

    /**
     * Get specific file by file path and branch name.
     *
     * @param taskInputs - Request object
     * @return fileInputStream
     */
    protected abstract InputStream innerGetFile(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException;

    protected abstract List<String> innerGetBranches(DynamicValuesInput dynamicValuesInput, String filter,
                                                     int maxResult) throws CommunicationException, IOException, URISyntaxException;

    protected abstract void testConnectivity() throws CommunicationException, IOException, URISyntaxException;

    public abstract Object getFileObject(ExternalTaskInputs manipulateTaskInputs);

    public abstract void commitChanges(Map<String, String> executionContext,
                                       Map<String, CommitParameters> updatedYamlFileMap
    ) throws CommunicationException, IOException, URISyntaxException;

    protected int getMaxResults(int inputMaxResults) {

        return inputMaxResults <= 0 ? DEFAULT_MAX_RESULTS : inputMaxResults;
    }

    public static String getBranch(String epBranch, String taskBranch) {
        // The task branch wins unless it is blank. ("main", "dev") gives "dev", while ("main",
        // null), ("main", "") and ("main", "  ") all give "main".
        if (StringUtils.isBlank(taskBranch)) {
            return epBranch;
        }
        return taskBranch;
    }

    public abstract String getRepoArchive(Map<String, String> executionContext, Path downloadLocation, Map<String, String> endPointProperties);

    public abstract String logInputFields(Map<String, String> endPointProperties);
}
