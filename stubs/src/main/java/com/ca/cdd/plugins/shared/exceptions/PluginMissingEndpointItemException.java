// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.exceptions;

/**
 * Stand-in for the shared plug-in library's exception: an item the endpoint should hold is absent.
 */
public class PluginMissingEndpointItemException extends RuntimeException {
    public PluginMissingEndpointItemException(String itemType, String itemName) {
        super("The " + itemType + " [" + itemName + "] was not found");
    }
}
