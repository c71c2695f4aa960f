/*
 * Checks a configured web service and downloads a file from it through RestClientUtils. Both
 * public methods read "webServiceApiUrl", credentials and "trustAnySSLCertificate" from the
 * endpoint properties, and build a credentials provider only when username and password are both
 * non-blank. getFileFromWebService appends the encoded file name from the task properties to the
 * base URL and, on ResourceNotFoundException, retries once with ".yaml" replaced by ".yml". The
 * download returns the response's content stream while the response stays open, so the caller owns
 * that stream.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServiceUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebServiceUtils.class);

    public static void testConnection(Map<String, String> endPointProperties) throws IOException, CommunicationException, URISyntaxException {
        String wsUrl = endPointProperties.get("webServiceApiUrl");
        String wsUsername = endPointProperties.get("webServiceUsername");
        String wsPassword = endPointProperties.get("webServicePassword");
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // gives false.
        boolean trustAnySSLCertificate = Boolean.parseBoolean(
                endPointProperties.get("trustAnySSLCertificate"));

        // A malformed URL throws URISyntaxException here, before any request.
        URIBuilder uri = new URIBuilder(wsUrl);
        String url = uri.build().toString();

        CredentialsProvider credentialsProvider = null;
        // If either value is blank, a null provider goes to executeGet.
        if (StringUtils.isNotBlank(wsUsername) && StringUtils.isNotBlank(wsPassword)) {
            credentialsProvider = RestClientUtils.createCredentialsProvider(wsUsername, wsPassword, wsUrl);
        }

        CloseableHttpResponse response = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);

        // The response is closed whether validation passes or throws.
        try {
            RestClientUtils.validateResponseCodeIsOk(response, url);
        } finally {
            response.close();
        }
    }

    public static InputStream getFileFromWebService(ExternalTaskInputs taskInputs) throws URISyntaxException, IOException, CommunicationException {
        logger.info("Start getting file from Web Service");

        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

        String wsUrl = endPointProperties.get("webServiceApiUrl");
        String wsUsername = endPointProperties.get("webServiceUsername");
        String wsPassword = endPointProperties.get("webServicePassword");
        boolean trustAnySSLCertificate = Boolean.parseBoolean(
                endPointProperties.get("trustAnySSLCertificate"));
        String url = buildUrl(taskInputs, wsUrl);

        logger.info("Try to get file from url = '{}'", url);

        CredentialsProvider credentialsProvider = null;
        if (StringUtils.isNotBlank(wsUsername) && StringUtils.isNotBlank(wsPassword)) {
            credentialsProvider = RestClientUtils.createCredentialsProvider(wsUsername, wsPassword, wsUrl);
        }

        try {
            return executeGetFileStreamObject(url, trustAnySSLCertificate, credentialsProvider);
        } catch (ResourceNotFoundException ex) {
            logger.warn("Error 404! Try getting file after suffix change from yaml to yml");
            // Every ".yaml" in the URL is replaced, not only the suffix, so ".../a.yaml" becomes
            // ".../a.yml"; with no ".yaml" the same URL is retried, and a second failure
            // propagates.
            url = url.replace(".yaml", ".yml");
            return executeGetFileStreamObject(url, trustAnySSLCertificate, credentialsProvider);
        }

    }

    private static InputStream executeGetFileStreamObject(String url,
                                                          boolean trustAnySSLCertificate,
                                                          CredentialsProvider credentialsProvider) throws IOException, CommunicationException, URISyntaxException {
        CloseableHttpResponse response = RestClientUtils.executeGet(url, trustAnySSLCertificate, credentialsProvider);
        // On success the response stays open so the returned stream can still be read; on any
        // failure it is closed before the exception is rethrown.
        try {
            RestClientUtils.validateResponseCodeIsOk(response, url);
            return response.getEntity().getContent();
        } catch (Exception e) {
            response.close();
            throw e;
        }
    }

    private static String buildUrl(ExternalTaskInputs taskInputs, String apiAddress) throws URISyntaxException {
        // The file name is encoded before it is joined to the normalized base address.
        String fileName = RestClientUtils.encode(getFileName(taskInputs.getTaskProperties()));
        String url = RestClientUtils.normalize(apiAddress) + fileName;

        URIBuilder uri = new URIBuilder(url);
        return uri.build().toString();
    }

    /**
     * "filename" wins whenever the key is present, even with a null value, which then becomes ""
     * rather than falling back to "openShiftTemplateSettingsFilename".
     */
    private static String getFileName(Map<String, String> taskProperties) {
        String fileName;
        if (taskProperties.containsKey("filename")) {
            fileName = taskProperties.get("filename");
        } else {
            fileName = taskProperties.get("openShiftTemplateSettingsFilename");
        }
        if (fileName == null)
            fileName = "";
        return fileName;
    }


}
