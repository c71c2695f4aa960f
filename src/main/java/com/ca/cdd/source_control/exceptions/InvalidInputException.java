/*
 * Unchecked exception holding only a message and no cause.
 */
package com.ca.cdd.source_control.exceptions;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }

}
