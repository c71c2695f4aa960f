// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.exceptions;

/**
 * Stand-in for the shared plug-in library's exception (not served by any registry): a request
 * to a URL failed for the given reason.
 */
public class PluginConnectionException extends RuntimeException {

    public enum ConnectionErrorReason {
        UNKNOWN_HOST, UNAUTHORIZED
    }

    private final ConnectionErrorReason reason;

    public PluginConnectionException(String url, ConnectionErrorReason reason) {
        super("Failed to connect to [" + url + "]: " + reason);
        this.reason = reason;
    }

    public ConnectionErrorReason getReason() {
        return reason;
    }
}
