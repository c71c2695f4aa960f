// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.validators;

import java.net.URI;

/**
 * Stand-in for the shared plug-in library's URL validator: only absolute http(s) URLs with a host
 * pass.
 */
public class URLValidator {

    public static void validateURL(String name, String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null) {
                return;
            }
        } catch (Exception e) {
            // falls through to the failure below
        }
        throw new IllegalArgumentException("Invalid URL in [" + name + "]: [" + url + "]");
    }
}
