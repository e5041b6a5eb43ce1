package com.google.appengine.repackaged.com.google.common.flags;

import javax.annotation.Nullable;

/**
 * A flag: a value that starts at its default, may be set from a string
 * until it is first read, and is read with {@link #get()}.
 *
 * @param <T> the type of the flag's value
 */
public abstract class Flag<T> {

  @Nullable private T value;
  private boolean read;

  /**
   * @param defaultValue the value the flag has until it is set
   */
  protected Flag(@Nullable T defaultValue) {
    this.value = defaultValue;
  }

  /**
   * Converts a string to a value of this flag.
   *
   * @throws InvalidFlagValueException if the string is not a valid value
   */
  protected abstract T parse(String text) throws InvalidFlagValueException;

  /**
   * Returns the flag's value. From then on the flag may no longer be set.
   */
  @Nullable
  public T get() {
    read = true;
    return value;
  }

  /**
   * Sets the flag to the value that {@link #parse} gives for the string.
   *
   * @param flagName the name the flag is set under, used in error messages
   * @throws IllegalFlagStateException if the flag has already been read
   * @throws InvalidFlagValueException if the string is not a valid value
   */
  public void setFromString(String flagName, String text) throws InvalidFlagValueException {
    if (read) {
      IllegalFlagStateException e = new IllegalFlagStateException();
      e.flagName = flagName;
      throw e;
    }
    try {
      value = parse(text);
    } catch (InvalidFlagValueException e) {
      throw new InvalidFlagValueException(e.getMessage(), flagName, this);
    }
  }

  /**
   * Returns the current value as a string that {@link #parse} accepts back. Does not count as a
   * read.
   */
  public String parsableStringValue() {
    return String.valueOf(value);
  }
}
