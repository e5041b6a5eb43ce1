package com.google.appengine.repackaged.com.google.common.flags;

/**
 * Exception thrown when a flag description, such as one read from XML, is
 * malformed.
 *
 */
public class MalformedFlagDescriptionException extends RuntimeException {
  private static final long serialVersionUID = 4520983745L;

  public MalformedFlagDescriptionException(String message) {
    super(message);
  }

  public MalformedFlagDescriptionException(Throwable cause) {
    super(cause);
  }
}
