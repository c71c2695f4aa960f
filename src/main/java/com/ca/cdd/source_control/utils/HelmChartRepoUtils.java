/*
 * Checks that a Helm chart repository is reachable by sending an HTTP GET for its index.yaml.
 * Basic credentials are sent only when both a username and a password are set. The method throws
 * when the URL cannot be parsed, the request fails or the response status is not OK.
 */
package com.ca.cdd.source_control.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;

public class HelmChartRepoUtils {

    /**
     * Tests connection to the helm chart repository.
     *
     * @throws IOException          From HTTP
     * @throws CommunicationException From HTTP
     * @throws URISyntaxException   From url builder checker
     */
    public static void testConnection(Map<String, String> endPointProperties) throws IOException,
            CommunicationException, URISyntaxException {
        // "index.yaml" is appended directly to the normalized repository URL, so the request
        // always targets the repository's index file.
        String helmChartUrl = RestClientUtils
                .normalize(endPointProperties.get("helmChartRepoUrl")) + "index.yaml";
        String helmChartUsername = endPointProperties.get("helmChartRepoUsername");
        String helmChartPassword = endPointProperties.get("helmChartRepoPassword");
        boolean trustAnySSLCertificate = Boolean
                .parseBoolean(endPointProperties.get("trustAnySSLCertificate"));

        // Parsing through URIBuilder makes a malformed repository URL fail with URISyntaxException
        // before any request is sent.
        URIBuilder uri = new URIBuilder(helmChartUrl);
        String url = uri.build().toString();

        CredentialsProvider credentialsProvider = null;
        // Both the username and the password must be non-blank. Otherwise the provider stays null
        // and the request is sent without credentials.
        if (StringUtils.isNotBlank(helmChartUsername) && StringUtils.isNotBlank(helmChartPassword)) {
            credentialsProvider = RestClientUtils
                    .createCredentialsProvider(helmChartUsername, helmChartPassword, helmChartUrl);
        }

        CloseableHttpResponse response = RestClientUtils
                .executeGet(url, trustAnySSLCertificate, credentialsProvider);
        // A non-OK status throws here; the response is closed either way.
        try {
            RestClientUtils.validateResponseCodeIsOk(response, url);
        } finally {
            response.close();
        }
    }
}
