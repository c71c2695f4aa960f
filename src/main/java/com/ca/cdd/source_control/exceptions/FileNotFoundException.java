/*
 * Unchecked, message-only exception that shares its simple name with
 * java.io.FileNotFoundException.
 */
package com.ca.cdd.source_control.exceptions;

public class FileNotFoundException extends RuntimeException {
    public FileNotFoundException(final String message) {
        super(message);
    }
}
