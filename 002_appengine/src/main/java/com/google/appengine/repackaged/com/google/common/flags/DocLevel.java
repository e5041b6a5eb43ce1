package com.google.appengine.repackaged.com.google.common.flags;

/**
 * How widely a flag is documented.
 *
 */
public enum DocLevel {
  /** Documented to everyone. */
  PUBLIC
}
