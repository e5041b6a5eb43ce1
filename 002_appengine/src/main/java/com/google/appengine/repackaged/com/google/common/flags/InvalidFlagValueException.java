package com.google.appengine.repackaged.com.google.common.flags;

import javax.annotation.Nullable;

/**
 * Exception class thrown when a string is not a valid value for a flag.
 * Methods taking strings and returning values will throw this class when
 * the string is invalid.
 *
 */
public class InvalidFlagValueException extends FlagException {
  private static final long serialVersionUID = 2398478978L;

  @Nullable
  String flagName;
  @Nullable
  String flagValue;

  public InvalidFlagValueException(@Nullable String description) {
    super(description);
  }

  public InvalidFlagValueException(@Nullable String description, @Nullable Throwable throwable) {
    super(description, throwable);
  }

  /**
   * @param description a description of this specific exception, which will
   *    be augmented with additional context.
   */
  public InvalidFlagValueException(@Nullable String description, String flagName, Flag<?> flag) {
    super(description);
    // flag is not a String, so this resolves to the varargs overload and null-checks both flagName
    // and flag.
    FlagDescription.checkNotNull(flagName, flag);
    this.flagName = flagName;
    // The value is read from the flag when the exception is constructed.
    this.flagValue = flag.parsableStringValue();
  }

  /**
   * Returns either the specified description string, which was passed into the constructor, or
   * a specialized description if the flag-specific constructor was used.
   */
  @Nullable
  @Override
  public String getMessage() {
    // if the flag code knew what flag was being set and what it was being set to, then augment
    // the string
    String text = super.getMessage();
    // Only the flag-specific constructor sets flagName. The other constructors return the plain
    // description, possibly null.
    if (flagName != null) {
      return "Invalid value for flag " + flagName + ": " + flagValue + " (" + text + ")";
    } else {
      return text;
    }
  }
}
