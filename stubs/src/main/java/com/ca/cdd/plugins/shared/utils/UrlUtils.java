// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * Stand-in for the shared plug-in library's URL builder: the base URL's path followed by the given
 * path, encoded as a path (so a '%' in it is escaped), with optional query parameters.
 */
public class UrlUtils {

    public static URI buildUri(String baseUrl, String path) throws URISyntaxException {
        return buildUri(baseUrl, path, Collections.emptyMap());
    }

    public static URI buildUri(String baseUrl, String path, Map<String, String> query) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(baseUrl);
        String basePath = StringUtils.removeEnd(StringUtils.defaultString(builder.getPath()), "/");
        builder.setPath(basePath + (path.startsWith("/") ? path : "/" + path));
        query.forEach(builder::setParameter);
        return builder.build();
    }
}
