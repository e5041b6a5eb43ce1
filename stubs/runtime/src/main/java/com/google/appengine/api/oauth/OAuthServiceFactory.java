// Stand-in for the runtime's OAuth sign-in: it reads the current request's Authorization header,
// which the dev server puts in the environment's attributes, in the plain form
//   Bearer <user id>:<scope>[,<scope>...][:admin]
// for example "Bearer 1234:43610" or
// "Bearer 1234:https://www.googleapis.com/auth/cloud-platform:admin".
// There is no real token: the README says so.
package com.google.appengine.api.oauth;

import com.google.apphosting.api.ApiProxy;
import com.google.appengine.api.users.User;

import java.util.Arrays;
import java.util.List;

public final class OAuthServiceFactory {
  /** The environment attribute that holds the request's Authorization header. */
  public static final String AUTHORIZATION_ATTRIBUTE = "Authorization";

  private OAuthServiceFactory() {}

  public static OAuthService getOAuthService() {
    return new OAuthService() {
      @Override
      public User getCurrentUser(String... scopes) throws OAuthRequestException {
        return new User(token(scopes)[0]);
      }

      @Override
      public boolean isUserAdmin(String... scopes) throws OAuthRequestException {
        return token(scopes)[1].equals("admin");
      }
    };
  }

  /** The user id and the admin flag of the bearer token, when it grants one of the scopes. */
  private static String[] token(String... scopes) throws OAuthRequestException {
    Object header =
        ApiProxy.getCurrentEnvironment().getAttributes().get(AUTHORIZATION_ATTRIBUTE);
    String value = header == null ? "" : header.toString();
    if (!value.startsWith("Bearer ")) {
      throw new OAuthRequestException("No OAuth token.");
    }
    // The user id and the admin flag hold no ':', but scopes such as URLs do.
    String body = value.substring("Bearer ".length()).trim();
    boolean admin = body.endsWith(":admin");
    if (admin) {
      body = body.substring(0, body.length() - ":admin".length());
    }
    int colon = body.indexOf(':');
    if (colon <= 0) {
      throw new OAuthRequestException("Malformed OAuth token.");
    }
    List<String> granted = Arrays.asList(body.substring(colon + 1).split(","));
    for (String scope : scopes) {
      if (granted.contains(scope)) {
        return new String[] {body.substring(0, colon), admin ? "admin" : ""};
      }
    }
    throw new OAuthRequestException(
        "The token grants none of the scopes " + Arrays.toString(scopes));
  }
}
