/*
 * Unchecked, message-only exception; BitBucketV1Utils throws it on HTTP 401.
 */
package com.ca.cdd.source_control.exceptions;

public class AuthenticationException extends RuntimeException {
    public AuthenticationException(final String message) {
        super(message);
    }
}
