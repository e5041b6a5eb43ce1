package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator;
import com.google.apphosting.client.datastoreservice.app.EntityV4Normalizer;
import com.google.apphosting.client.serviceapp.AuthService;
import com.google.apphosting.datastore.EntityV4;

/**
 * Mobile version of the {@link EntityV4Normalizer}, with extra normalization steps
 * specific to the mobile API.
 */
public class MobileEntityV4Normalizer extends EntityV4Normalizer {
  // The prefix denoting an authenticated account user_id key name component.
  @VisibleForTesting
  static final String GOOGLE_ACCOUNT_PREFIX = "google:";

  private final AuthService authService;

  public MobileEntityV4Normalizer(EntityTranslator translator, EntityTranslator.Format internalFormat,
      String defaultDatasetId, AuthService authService) {
    super(translator, internalFormat, defaultDatasetId);
    this.authService = authService;
  }

  @Override
  protected EntityV4.Key.Builder normalizeKey(EntityV4.Key.Builder key) {
    // Base normalization runs first, so the user-id substitution sees the normalized key.
    key = super.normalizeKey(key);

    // An empty path has no root element to inspect.
    if (key.getPathElementCount() == 0) {
      return key;
    }
    // A root element of kind __gcd_user without name or id gets the current user's id as name.
    EntityV4.Key.PathElementOrBuilder root = key.getPathElementOrBuilder(0);
    if (root.getKind().equals("__gcd_user")
        && !root.hasName() && !root.hasId()) {
      String fullUserId = getFullUserId();
      // If no user can be resolved, the root stays without name or id, and isNormalKey then
      // rejects the key.
      if (fullUserId != null) {
        key.getPathElementBuilder(0).setName(fullUserId);
      }
    }

    return key;
  }

  @Override
  public boolean isNormalKey(EntityV4.KeyOrBuilder key) {
    // On top of the base check, the root element must have a name or an id. An empty path passes
    // this extra check.
    return super.isNormalKey(key) && (key.getPathElementCount() == 0
        || key.getPathElement(0).hasName() || key.getPathElement(0).hasId());
  }

  /**
   * Returns "google:" plus the user id, e.g. "google:123", or null when no user is found. A
   * code-scope token accepts any user. A string-scope token accepts only admins.
   */
  public String getFullUserId() {
    try {
      AuthService.UserPermissions accessInfo =
          authService.getUserPermissions(DatastoreMobileApiServlet.OAUTH2_SCOPE_CODES, false);
      return GOOGLE_ACCOUNT_PREFIX + accessInfo.getUser().getUserId();
    } catch (OAuthRequestException ex) {
      // Otherwise fall back to the other scopes, accepting admins only.
      try {
        AuthService.UserPermissions accessInfo = authService.getUserPermissions(
            DatastoreMobileApiServlet.OAUTH2_SCOPE_STRINGS, false);
        if (accessInfo.isAdmin()) {
          return GOOGLE_ACCOUNT_PREFIX + accessInfo.getUser().getUserId();
        } else {
          return null;
        }
      } catch (OAuthRequestException e) {
        return null;
      }
    }
  }
}
