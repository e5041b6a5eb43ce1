// Stand-in for the runtime's signed-in user: only the user id that the app reads.
package com.google.appengine.api.users;

public class User {
  private final String userId;

  public User(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
