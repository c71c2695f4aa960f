// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.exceptions;

/**
 * Stand-in for the shared plug-in library's exception: a response body is not JSON of the
 * expected shape.
 */
public class PluginNonJsonException extends RuntimeException {
    public PluginNonJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
