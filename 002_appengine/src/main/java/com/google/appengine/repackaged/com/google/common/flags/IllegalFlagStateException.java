package com.google.appengine.repackaged.com.google.common.flags;

/**
* Exception to throw when an Attempt is made to set a flag value after
* it has been read.
*
*/
public class IllegalFlagStateException extends IllegalStateException {
  private static final long serialVersionUID = 98459854098L;
  /**
   * Starts empty, so an unassigned name leaves a blank in the message rather than "null".
   */
  String flagName = "";

  IllegalFlagStateException() {
  }

  @Override
  public String getMessage() {
    return "Attempt to set flag " + flagName + " after it was read";
  }
}
