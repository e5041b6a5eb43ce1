package com.google.appengine.repackaged.com.google.common.flags;

import javax.annotation.Nullable;

/**
 * Base class of the checked exceptions thrown by the flags library.
 *
 */
public class FlagException extends Exception {
  private static final long serialVersionUID = 7362540987L;

  public FlagException(@Nullable String description) {
    super(description);
  }

  public FlagException(@Nullable String description, @Nullable Throwable throwable) {
    super(description, throwable);
  }
}
