/*
 * Builds the caller's permissions from the runtime OAuth service, taking the current user and the
 * admin flag for the same scopes, and lets only admins write.
 */
package com.google.apphosting.client.serviceapp;

import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.api.oauth.OAuthService;

/**
 * {@link AuthService} over the runtime's OAuth service. Admins are the users allowed to write.
 */
public class AuthServiceImpl implements AuthService {
  private final OAuthService oauthService;

  public AuthServiceImpl(OAuthService oauthService) {
    this.oauthService = oauthService;
  }

  @Override
  public UserPermissions getUserPermissions(String[] scopes, boolean requestWriterPermission)
      throws OAuthRequestException {
    UserPermissions permissions =
        new UserPermissions(oauthService.getCurrentUser(scopes), oauthService.isUserAdmin(scopes));
    // A non-admin asking to write fails with the same exception as a failed sign-in, so callers
    // handle both the same way.
    if (requestWriterPermission && !permissions.isAdmin()) {
      throw new OAuthRequestException("The user may not write.");
    }
    return permissions;
  }
}
