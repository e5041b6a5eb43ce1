package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.api.oauth.OAuthServiceFactory;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.serviceapp.AuthServiceImpl;
import com.google.apphosting.client.serviceapp.BaseApiServlet;

/**
 * {@link DatastoreApiServlet} defines the servlet of the Datastore API to be deployed in an app.
 */
public class DatastoreApiServlet extends BaseApiServlet {
  // Header the servlet uses to determine the API to proxy to.
  static final String API_HEADER = "X-Datastore-API";

  // OAuth scopes requested for the datastore API.
  static final String[] OAUTH2_SCOPE_STRINGS = {
    "https://www.googleapis.com/auth/datastore", "https://www.googleapis.com/auth/cloud-platform",
  };

  // Numeric codes of the scopes above: only the cloud-platform one is known.
  static final String[] OAUTH2_SCOPE_CODES = {"35600"};

  /**
   * Constructs a DatastoreApiServlet whose default dataset is the app id, with an AuthService
   * backed by the default OAuth service.
   */
  public DatastoreApiServlet() {
    super(new DatastoreRpcService(ApiProxy.getCurrentEnvironment().getAppId()),
        new AuthServiceImpl(OAuthServiceFactory.getOAuthService()));
  }

  @Override
  protected String getApiHeader() {
    return API_HEADER;
  }

  @Override
  protected String[] getOAuthScopeStrings() {
    return OAUTH2_SCOPE_STRINGS;
  }

  @Override
  protected String[] getOAuthScopeCodes() {
    return OAUTH2_SCOPE_CODES;
  }
}
