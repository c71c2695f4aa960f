// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.exceptions;

/**
 * Stand-in for the shared plug-in library's exception: a required input is missing or blank.
 */
public class PluginMissingInputException extends RuntimeException {
    public PluginMissingInputException(String name) {
        super("Missing input: [" + name + "]");
    }
}
