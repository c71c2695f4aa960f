/*
 * Provides static helpers that a source-control plugin uses to call a REST server and handle what
 * comes back. getHttpClient lazily builds and caches one of two shared clients: a default client,
 * or one that accepts self-signed certificates and any hostname. createCredentialsProvider and
 * createAuthCache supply Basic credentials for the execute methods. Those methods return open
 * responses, which callers check with validateResponseCodeIsOk and must close. The other helpers
 * handle Base64 and URL encoding, path tidying and deleting downloaded files.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.InvalidInputException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.naming.CommunicationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClientUtils {

    /**
     * Default client, created on first use without certificate trust on, then reused by every
     * later call.
     */
    private static CloseableHttpClient client;

    /**
     * Client built with createSSLConnectionFactory, created on first use with certificate trust on
     * and kept apart from the default client.
     */
    private static CloseableHttpClient trustAnySSLCertificateClient;

    private static final Logger logger = LoggerFactory.getLogger(RestClientUtils.class);

    /**
     * Synchronized, so concurrent first calls create at most one client of each kind. The returned
     * client is shared by all callers, so closing it would affect every later request. Any build
     * failure is logged with its cause and rethrown as a RuntimeException that carries only a
     * fixed message.
     */
    static synchronized CloseableHttpClient getHttpClient(boolean trustAnySSLCertificate) {
        logger.debug("Trust any SSL Certificate: [{}]", trustAnySSLCertificate);
        try {
            if (trustAnySSLCertificate) {
                if (null == trustAnySSLCertificateClient) {
                    logger.debug("Creating custom SSL Connection Factory...");
                    trustAnySSLCertificateClient = HttpClients.custom()
                            .setSSLSocketFactory(createSSLConnectionFactory())
                            .build();
                }
                logger.debug("Using Trust any SSL Certificate Http Client.");
                return trustAnySSLCertificateClient;
            } else {
                if (null == client) {
                    client = HttpClients.custom().build();
                }
                logger.debug("Using default Http Client.");
                return client;
            }
        } catch (Exception ex) {
            logger.error("Failed to create Http Client due to '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to create Http Client");
        }
    }

    /**
     * Passing a null keystore keeps the JVM's default trust material, and TrustSelfSignedStrategy
     * also accepts self-signed chains. NoopHostnameVerifier accepts a certificate whatever host
     * name it was issued for.
     */
    private static SSLConnectionSocketFactory createSSLConnectionFactory() throws Exception {
        logger.debug("Setting Trust Self Signed Strategy. Disabling Hostname Verification.");
        SSLContextBuilder builder = new SSLContextBuilder();
        builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
        return new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
    }

    /**
     * Returns null when both username and password are empty, which the execute methods treat as a
     * request without authentication. Exactly one empty value, or an empty url, raises
     * InvalidInputException.
     */
    public static CredentialsProvider createCredentialsProvider(String username, String password, String url) throws URISyntaxException {
        CredentialsProvider credProvider;
        if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
            return null;
        }
        if (StringUtils.isEmpty(username) && StringUtils.isNotEmpty(password) || StringUtils.isNotEmpty(username) && StringUtils.isEmpty(password)) {
            throw new InvalidInputException("Empty authentication parameter received in endpoint definition");
        }
        if (StringUtils.isEmpty(url)) {
            throw new InvalidInputException("Empty url parameter received in endpoint definition");
        }
        credProvider = new BasicCredentialsProvider();
        URI uri = new URIBuilder(url).build();
        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        credProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                new UsernamePasswordCredentials(username, password));
        return credProvider;
    }

    /**
     * The caller owns the returned response and must close it. Status codes are not checked here.
     */
    public static CloseableHttpResponse executeGet(String url,
                                                   boolean trustAnySSLCertificate,
                                                   CredentialsProvider credentialsProvider) throws IOException, URISyntaxException {
        CloseableHttpClient client = getHttpClient(trustAnySSLCertificate);
        logger.info("Execute get request to url '{}'", url);
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Content-type", "application/json");
        CloseableHttpResponse response = null;
        if (credentialsProvider != null) {
            HttpClientContext httpClientContext = HttpClientContext.create();
            // Seeding the context's AuthCache with a BasicScheme makes the client send credentials
            // on the first request instead of waiting for a 401 challenge.
            httpClientContext.setAuthCache(createAuthCache(url));
            httpClientContext.setCredentialsProvider(credentialsProvider);
            logger.debug("Execute GET with credentialsProvider");
            response = client.execute(httpGet, httpClientContext);
        } else {
            logger.debug("Execute GET");
            response = client.execute(httpGet);
        }
        return response;
    }

    /**
     * Builds a multipart form with a "branch" text field and a binary part whose field name is
     * filePath and whose file name is the temp file's own name. For filePath "src/a.txt" and temp
     * file "/tmp/x1.tmp", the part is named "src/a.txt" with file name "x1.tmp".
     */
    public static CloseableHttpResponse executePostMultiPart(String url,
                                                             boolean trustAnySSLCertificate,
                                                             String branchName,
                                                             Path tempFilePath,
                                                             String filePath,
                                                             CredentialsProvider credentialsProvider) throws IOException, URISyntaxException {
        CloseableHttpClient client = getHttpClient(trustAnySSLCertificate);
        logger.debug("Execute POST request to URL [{}]", url);

        HttpPost httpPost = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("branch", branchName);
        builder.addBinaryBody(filePath, tempFilePath.toFile(),
                ContentType.APPLICATION_OCTET_STREAM, tempFilePath.toFile().getName());
        HttpEntity multipart = builder.build();
        httpPost.setEntity(multipart);
        CloseableHttpResponse response = null;
        if (credentialsProvider != null) {
            HttpClientContext httpClientContext = HttpClientContext.create();
            httpClientContext.setAuthCache(createAuthCache(url));
            httpClientContext.setCredentialsProvider(credentialsProvider);
            logger.info("Execute POST with credentialsProvider");
            response = client.execute(httpPost, httpClientContext);
        } else {
            logger.info("Execute POST");
            response = client.execute(httpPost);
        }
        return response;
    }

    /**
     * Builds a new cache on each call, keyed by the URL's scheme, host and port. Only that host
     * gets preemptive Basic authentication.
     */
    private static AuthCache createAuthCache(String url) throws URISyntaxException {
        URI uri = new URIBuilder(url).build();
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(httpHost, basicAuth);
        return authCache;
    }

    /**
     * Checks run in order: 404 gives ResourceNotFoundException, 401 gives AuthenticationException,
     * and 422 gives CommunicationException with the reason phrase. Any status other than 200 or
     * 201 also gives CommunicationException, so a 204 fails here. The response is neither consumed
     * nor closed.
     */
    public static void validateResponseCodeIsOk(HttpResponse response, String url) throws CommunicationException {
        int responseStatusCode = response.getStatusLine().getStatusCode();
        if (responseStatusCode == HttpStatus.SC_NOT_FOUND) {
            throw new ResourceNotFoundException("Resource not found url { " + url + " }");
        }

        if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new AuthenticationException("Unauthorized to access url: { " + url + " }");
        }

        if (responseStatusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
            throw new CommunicationException(
                    "http status " + responseStatusCode + " " + response.getStatusLine().getReasonPhrase());
        }
        if (responseStatusCode != HttpStatus.SC_OK && responseStatusCode != HttpStatus.SC_CREATED) {
            logger.error("Failed to connect to source control status = '{}'", responseStatusCode + "url: { " + url + " }", response.getStatusLine().getReasonPhrase());
            throw new CommunicationException("Failed to communicate with source control server " +
                    "[http status " + responseStatusCode + " " + response.getStatusLine().getReasonPhrase() + "]");
        }
    }

    /**
     * Encodes the UTF-8 bytes with the standard alphabet and padding. For example, "ab" becomes
     * "YWI=".
     */
    public static String updateStringToBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The caller passes the request object, such as a PUT or POST, already carrying its target
     * URI. url is used only for logging and for the auth cache host, so it must name the same host
     * as that request or preemptive authentication goes to the wrong host. requestBody is
     * serialized to JSON with a new Jackson ObjectMapper on each call.
     */
    public static CloseableHttpResponse executeHttpBodyRequest(String url, boolean trustAnySSLCertificate, CredentialsProvider credentialsProvider, Object requestBody, HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) throws IOException, URISyntaxException {
        CloseableHttpClient client = getHttpClient(trustAnySSLCertificate);
        ObjectMapper mapper = new ObjectMapper();
        String requestJson = mapper.writeValueAsString(requestBody);
        logger.info(" get request on url '{}'", url);
        StringEntity entity = new StringEntity(requestJson, "UTF-8");
        entity.setContentType("application/json");
        httpEntityEnclosingRequestBase.setEntity(entity);
        CloseableHttpResponse response = null;
        if (credentialsProvider != null) {
            HttpClientContext httpClientContext = HttpClientContext.create();
            httpClientContext.setAuthCache(createAuthCache(url));
            httpClientContext.setCredentialsProvider(credentialsProvider);
            response = client.execute(httpEntityEnclosingRequestBase, httpClientContext);
        } else {
            logger.debug("Execute put ");
            response = client.execute(httpEntityEnclosingRequestBase);
        }
        return response;
    }

    /**
     * Downloads the response body into fileDestination, creating parent directories as needed. Any
     * failure, including a rejected status from validateResponseCodeIsOk, is rethrown as
     * SourceControlPluginException carrying only the original message.
     */
    public static void executeGetFileObject(String url,
                                            boolean trustAnySSLCertificate,
                                            CredentialsProvider credentialsProvider,
                                            File fileDestination) throws IOException, CommunicationException, URISyntaxException {
        CloseableHttpResponse response = executeGet(url, trustAnySSLCertificate, credentialsProvider);
        InputStream fileToDownload = null;
        try {
            validateResponseCodeIsOk(response, url);
            fileToDownload = response.getEntity().getContent();
            FileUtils.copyInputStreamToFile(fileToDownload, fileDestination);
        } catch (Exception e) {
            logger.error("An error occurred while trying to get file: [{}]", e.getMessage());
            throw new SourceControlPluginException(e.getMessage());
        } finally {
            response.close();
            if (null != fileToDownload) {
                fileToDownload.close();
            }
        }
    }

    /**
     * Applies form encoding with UTF-8, so a space becomes "+" and "/" becomes "%2F". For example,
     * "a b/c" becomes "a+b%2Fc". The result suits a single path segment or query value, not a
     * whole URL.
     */
    public static String encode(String url) {
        try {
            logger.debug("Before encoding: {}", url);
            String encodeURL = URLEncoder.encode(url, StandardCharsets.UTF_8.displayName());
            logger.debug("After encoding: {}",encodeURL);
            return encodeURL;
        } catch (UnsupportedEncodingException e) {
            return "Issue while encoding url: " + e.getMessage();
        }
    }

    /**
     * Reverses encode, turning "+" back into a space. For example, "a+b%2Fc" becomes "a b/c".
     */
    public static String decode(String url) {
        try {
            logger.debug("Before decoding: {}", url);
            String decodeURL =  URLDecoder.decode(url, StandardCharsets.UTF_8.displayName());
            logger.debug("After decoding: {}", decodeURL);
            return decodeURL;
        } catch (UnsupportedEncodingException e) {
            return "Issue while decoding url: " + e.getMessage();
        }
    }

    /**
     * Uses the MIME decoder, which ignores line separators and other characters outside the Base64
     * alphabet, so content wrapped across lines still decodes. The whole decoded content is held
     * in memory.
     */
    public static InputStream convertBase64String(String fileContent) {
        logger.debug("Try to decode file content");
        byte[] decode = Base64.getMimeDecoder().decode(fileContent);
        return new ByteArrayInputStream(decode);
    }

    public static String normalize(String apiAddress) {
        if (!apiAddress.endsWith("/")) {
            return apiAddress.concat("/");
        }
        return apiAddress;
    }

    /**
     * For "dir/sub/file.txt" the path's last element is "file.txt". A root path such as "/" has no
     * file name element, so the fallback takes the text after the last slash and returns "".
     */
    public static String extractFileName(String fileName) {
        Path path = Paths.get(fileName).getFileName();
        return null != path ? path.toString() : extractAfterLastSlash(fileName);
    }

    private static String extractAfterLastSlash(String fileName) {
        return fileName.substring(fileName.lastIndexOf("/") + 1);
    }

    /**
     * Null or blank input is ignored. forceDelete removes a directory together with its contents.
     * Any IOException, including one for a missing path, is logged and swallowed, so cleanup never
     * fails the caller.
     */
    public static void cleanUp(String dir) {
        if (StringUtils.isBlank(dir)) {
            return;
        }
        try {
            logger.warn("Cleaning the resources donwloaded to: [{}]", dir);
            FileUtils.forceDelete(new File(dir));
        } catch (IOException e) {
            logger.warn("An error occurred while trying to clean the resources downloaded");
        }
    }
}
