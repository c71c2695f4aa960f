/*
 * Unchecked exception; BitBucketV1Utils throws it on HTTP 404 with the server's error text.
 */
package com.ca.cdd.source_control.exceptions;

public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
