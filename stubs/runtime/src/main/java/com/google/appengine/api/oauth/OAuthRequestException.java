// Stand-in for the runtime's OAuth error: no user is signed in with the requested scopes.
package com.google.appengine.api.oauth;

public class OAuthRequestException extends Exception {
  private static final long serialVersionUID = 1L;

  public OAuthRequestException(String message) {
    super(message);
  }
}
