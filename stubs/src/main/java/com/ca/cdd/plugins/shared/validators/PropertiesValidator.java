// STAND-IN for the maker's shared plug-in library, not served by any registry (see README: stubs/).
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the shared plug-in library's property validator.
 */
public class PropertiesValidator {

    public static void validateMissingProperty(Map<String, String> properties, String key) {
        if (StringUtils.isBlank(properties.get(key))) {
            throw new PluginMissingInputException(key);
        }
    }
}
