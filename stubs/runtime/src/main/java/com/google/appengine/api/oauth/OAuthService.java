// Stand-in for the runtime's OAuth sign-in service.
package com.google.appengine.api.oauth;

import com.google.appengine.api.users.User;

public interface OAuthService {
  /** The user signed in with at least one of the scopes. */
  User getCurrentUser(String... scopes) throws OAuthRequestException;

  /** Whether the user signed in with one of the scopes is an admin of the app. */
  boolean isUserAdmin(String... scopes) throws OAuthRequestException;
}
