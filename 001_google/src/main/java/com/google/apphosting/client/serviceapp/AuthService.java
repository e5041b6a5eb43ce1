package com.google.apphosting.client.serviceapp;

import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.api.users.User;

/**
 * Signs in the caller of the current request.
 */
public interface AuthService {

  /** The signed-in user and what it may do. */
  final class UserPermissions {
    private final User user;
    private final boolean admin;

    public UserPermissions(User user, boolean admin) {
      this.user = user;
      this.admin = admin;
    }

    public User getUser() {
      return user;
    }

    public boolean isAdmin() {
      return admin;
    }
  }

  /**
   * Returns the caller signed in with one of the scopes.
   *
   * @param requestWriterPermission whether the caller must also be allowed to write
   * @throws OAuthRequestException when no caller is signed in with those scopes or permission
   */
  UserPermissions getUserPermissions(String[] scopes, boolean requestWriterPermission)
      throws OAuthRequestException;
}
