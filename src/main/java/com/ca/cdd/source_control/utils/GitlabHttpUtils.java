/*
 * Sends GET and PUT requests with caller-supplied headers to a source control server, and turns
 * the responses into a JSON object, a JSON array or a downloaded file. Each public method builds a
 * request and hands it to executeHttpCall, which adds the headers, gets a client from
 * RestClientUtils, executes the request and checks the status. The public method then reads the
 * open response's body and closes the response in finally. A 401 becomes a
 * PluginConnectionException, and any code other than 200, 201 or 202 becomes an
 * HttpResponseException. The methods declare Throwable because a ClientProtocolException with an
 * empty message is replaced by its cause.
 */
package com.ca.cdd.source_control.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitlabHttpUtils {

	private static final Logger logger = LoggerFactory.getLogger(GitlabHttpUtils.class);
	/**
	 * Only these three codes pass, so a 204 No Content, for example, is treated as a failure.
	 */
	private static final List<Integer> GOOD_STATUSES = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_ACCEPTED, HttpStatus.SC_CREATED);

	/**
	 * addHeader appends, so a header name already on the request gets a second value instead of
	 * being replaced. The loop logs every header on the request, including headers that were there
	 * before this call.
	 */
	private static void addHeaders(final HttpMessage requestMessage, final Map<String, String> headers) {
		if (headers != null) {
			headers.forEach(requestMessage::addHeader);
			// only header names are logged, values may carry access tokens
			Stream.of(requestMessage.getAllHeaders()).map(Header::getName).forEach(headerString -> logger.info("Header: {}" ,headerString));
		}
	}

	private static CloseableHttpResponse executeHttpCall(final HttpUriRequest request, final boolean trustAnySSLCertificate,
			final Map<String, String> headers) throws Throwable {

		final URI requestUri = request.getURI();
		logger.info("Execute '{}' request to url '{}'", request.getMethod(), requestUri.toASCIIString());

		addHeaders(request, headers);
		
		final CloseableHttpClient client = RestClientUtils.getHttpClient(trustAnySSLCertificate);

		CloseableHttpResponse response = null;
		try {
			// The status check runs inside this try on purpose: the catches below also see its
			// exceptions.
			response = client.execute(request);
			try {
				validateResponseCodeIsOk(response, requestUri.toASCIIString());
			} catch (final IOException | RuntimeException e) {
				// The failed response is not returned, so no caller could close it.
				response.close();
				throw e;
			}
			logger.info("Response '{}'", response.getStatusLine());

		}catch (final UnknownHostException unknownHostException) {
			logger.error("Unknown host '{}'", unknownHostException.getMessage());
			throw new PluginConnectionException(requestUri.toASCIIString(), PluginConnectionException.ConnectionErrorReason.UNKNOWN_HOST);
		}catch (final ClientProtocolException clientProtocolException) {
			if (StringUtils.isEmpty(clientProtocolException.getMessage())  && (clientProtocolException.getCause() != null)) {
				throw clientProtocolException.getCause();
			}
			else throw clientProtocolException;
		}
		
		// The response is returned open; each caller must close it after reading the entity.
		return response;
	}

	private static void validateResponseCodeIsOk(final HttpResponse response, final String url) throws IOException {
		final int responseStatusCode = response.getStatusLine().getStatusCode();
		// 401 is checked first so that it gets its own connection error instead of the generic
		// HttpResponseException.
		if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
			throw new PluginConnectionException(url, PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED);
		}

		if (!GOOD_STATUSES.contains(responseStatusCode)) {

			logger.error("Failed to connect to source control status = '{}', '{}'", responseStatusCode, response.getStatusLine().getReasonPhrase());
			throw new HttpResponseException(responseStatusCode,
					"Failed to communicate with source control server [http status " + responseStatusCode + " " + response.getStatusLine().getReasonPhrase() + "]");
		}
	}

	public static JSONObject executeGetSingleObject(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers) throws Throwable {
		CloseableHttpResponse response = null;

		try {
			response = executeGet(url, trustAnySSLCertificate, headers);
			// The status has already been checked in executeHttpCall, so only a 200, 201 or 202
			// body reaches the parser, and it must be a single JSON object.
			return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}

	}

	private static CloseableHttpResponse executeGet(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers) throws Throwable {
		final HttpGet httpGet = new HttpGet(url);

		return executeHttpCall(httpGet, trustAnySSLCertificate, headers);
	}

	public static JSONObject executePutSingleObject(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers, final String jsonBody) throws Throwable {

		CloseableHttpResponse response = null;

		try {
			response = executePut(url, trustAnySSLCertificate, headers, jsonBody);
			// As with GET, parsing must finish before finally closes the response that owns the
			// stream.
			return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}

	}

	private static CloseableHttpResponse executePut(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers, final String jsonBody) throws Throwable {
		final HttpPut httpPut = new HttpPut(url);
		// The body is sent as UTF-8 JSON and logged in full at debug level.
		final StringEntity entity = new StringEntity(jsonBody, "UTF-8");
		entity.setContentType("application/json");
		httpPut.setEntity(entity);

		logger.debug("Request Body = [{}]", jsonBody);

		return executeHttpCall(httpPut, trustAnySSLCertificate, headers);
	}

	public static JSONArray executeGetMultipleObjects(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers) throws Throwable {
		CloseableHttpResponse response = null;
		try {
			response = executeGet(url, trustAnySSLCertificate, headers);
			// Works the same way as executeGetSingleObject, except that the body must parse as a
			// JSON array.
			return JsonUtils.jsonArrayFromInputStream(response.getEntity().getContent());
		} finally {
			if (null != response) {
				response.close();
			}
		}
	}

	public static void executeGetFileObject(final String url, final boolean trustAnySSLCertificate,
			final Map<String, String> headers, final File fileDestination) throws Throwable {

		CloseableHttpResponse response = null;
		InputStream fileToDownload = null;
		try {
			response = executeGet(url, trustAnySSLCertificate, headers);
			fileToDownload = response.getEntity().getContent();
			// The whole entity is copied to fileDestination while the response is still open;
			// finally then closes the response first and the content stream second.
			FileUtils.copyInputStreamToFile(fileToDownload, fileDestination);
		} finally {
			if (null != response) {
				response.close();
			}
			if (null != fileToDownload) {
				fileToDownload.close();
			}
		}
	}
}
