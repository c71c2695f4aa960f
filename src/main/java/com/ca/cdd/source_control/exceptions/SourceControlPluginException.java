/*
 * Unchecked wrapper for rethrown failures; callers pass only the message, not the cause.
 */
package com.ca.cdd.source_control.exceptions;

public class SourceControlPluginException extends RuntimeException {

  public SourceControlPluginException(final String message) {
    super(message);
  }
}
