/*
 * Serves the mobile datastore API by handing a DatastoreMobileRpcService and an AuthService to
 * BaseApiServlet, which calls back into this class for the API header name, the OAuth scopes and
 * authentication. Authentication needs two things to pass. The caller's OAuth credentials must be
 * accepted for the listed scope codes. The project id carried in the request header must equal the
 * running app's id. Either failure becomes a PERMISSION_DENIED RpcException.
 */
package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.api.oauth.OAuthServiceFactory;
import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService;
import com.google.apphosting.client.serviceapp.AuthService;
import com.google.apphosting.client.serviceapp.AuthServiceImpl;
import com.google.apphosting.client.serviceapp.BaseApiServlet;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * {@link DatastoreMobileApiServlet} defines the servlet to be deployed in an app.
 */
public class DatastoreMobileApiServlet extends BaseApiServlet {
  // Header the servlet uses to determine the API to proxy to.
  @VisibleForTesting static final String API_HEADER = "X-AppEngine-DatastoreMobile-API";

  // OAuth scopes requested for the mobile datastore API.
  @VisibleForTesting
  public static final String[] OAUTH2_SCOPE_STRINGS = {
    "https://www.googleapis.com/auth/datastoremobile", "https://www.googleapis.com/auth/cloud-platform",
  };

  // Numeric codes of the scopes above, in the same order.
  @VisibleForTesting
  public static final String[] OAUTH2_SCOPE_CODES = {"43610", "35600"};

  /**
   * Message prefixes; authenticate appends ": " and a detail, so callers and tests see these at
   * the start of the message.
   */
  public static final String INVALID_CLIENT_ID_ERROR = "Invalid Client ID.";
  public static final String INVALID_USER_CRED_ERROR = "Unauthorized.";

  /**
   * Constructs a DatastoreMobileApiServlet with an AuthService backed by the default OAuth service.
   */
  public DatastoreMobileApiServlet() {
    // Chains to the AuthService constructor using the platform's default OAuth service.
    this(new AuthServiceImpl(OAuthServiceFactory.getOAuthService()));
  }

  @VisibleForTesting
  public DatastoreMobileApiServlet(AuthService authService) {
    // Reads the app id once, at construction, so an ApiProxy environment must be present when the
    // servlet is created.
    this(new DatastoreMobileRpcService(ApiProxy.getCurrentEnvironment().getAppId(), authService), authService);
  }

  /**
   * Package-private, so a prepared rpc service can be supplied; both objects go to the base class,
   * which holds the authService used in authenticate.
   */
  DatastoreMobileApiServlet(DatastoreMobileRpcService rpcService, AuthService authService) {
    super(rpcService, authService);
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

  @Override
  protected void authenticate(RpcHandler.RequestPermissions requiredPermissions,
      @Nullable MessageLite requestHeader) throws RpcException {
    try {
      // The returned permissions are not used; this call matters only for whether it throws
      // OAuthRequestException, which the catch below maps.
      authService.getUserPermissions(OAUTH2_SCOPE_CODES, false);
      String clientTokenAppId = getClientTokenProjectId(requestHeader);
      String appId = ApiProxy.getCurrentEnvironment().getAppId();
      // Example: app id "my-app" and header id "other" give "Invalid Client ID.: expected=my-app,
      // got=other".
      if (appId.equals(clientTokenAppId)) {
        return;
      }
      throw new RpcException(
          Codes.Code.PERMISSION_DENIED,
          INVALID_CLIENT_ID_ERROR
              + ": expected="
              + appId
              + ", got="
              + clientTokenAppId);
    } catch (OAuthRequestException ex) {
      // Credential failures share PERMISSION_DENIED with the client-id check and are told apart
      // only by the message prefix.
      throw new RpcException(Codes.Code.PERMISSION_DENIED, INVALID_USER_CRED_ERROR + ": "
          + ex.getMessage());
    }
  }

  private String getClientTokenProjectId(@Nullable MessageLite requestHeader) {
    // A null header yields an empty id. A non-null header must be a
    // DatastoreMobileService.RequestHeader, or the cast throws ClassCastException.
    return requestHeader == null
        ? ""
        : ((DatastoreMobileService.RequestHeader) requestHeader).getClientTokenProjectId();
  }

  /**
   * Injects DatastoreMobileService.RequestHeader, and returns the serialized proto with the header
   * set.
   */
  @VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.NONE)
  public byte[] injectRequestHeaderForTest(
      String uri, byte[] body, DatastoreMobileService.RequestHeader requestHeader)
      throws IOException {
    // The uri must map to a DatastoreMobileRpcHandler, or the cast fails.
    DatastoreMobileRpcHandler<?, ?> handler = (DatastoreMobileRpcHandler<?, ?>) getHandler(uri);
    return handler.deserializeWithHeader(body, requestHeader).toByteArray();
  }
}
