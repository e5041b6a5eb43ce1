package com.google.apphosting.client.serviceapp;

import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the handlers of one {@link RpcService} over HTTP: a POST carries a request proto, the
 * value of the API header ({@code /service/version/method}) picks the handler, and the response
 * proto is written back. A failed call is answered with the handler's error response.
 */
public abstract class BaseApiServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /** The most bytes a response may take. */
  private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;

  private final ServiceRegistry registry = new ServiceRegistry();

  protected final AuthService authService;

  protected BaseApiServlet(RpcService rpcService, AuthService authService) {
    this.authService = authService;
    rpcService.registerService(registry);
  }

  /** The handler registered for the path {@code /service/version/method}, or null. */
  @Nullable
  protected RpcHandler<?, ?> getHandler(String uri) {
    return registry.getHandler(uri);
  }

  /** The HTTP header whose value names the method called. */
  protected abstract String getApiHeader();

  /** The OAuth scopes of the API, by name. */
  protected abstract String[] getOAuthScopeStrings();

  /** The numeric codes of the OAuth scopes of the API. */
  protected abstract String[] getOAuthScopeCodes();

  /**
   * Lets the request through when its caller is signed in with one of the scope codes, or is an
   * admin signed in with one of the scope strings, and may write when the request writes.
   *
   * @throws RpcException with PERMISSION_DENIED otherwise
   */
  protected void authenticate(RpcHandler.RequestPermissions requiredPermissions,
      @Nullable MessageLite requestHeader) throws RpcException {
    boolean write = requiredPermissions == RpcHandler.RequestPermissions.READ_WRITE;
    try {
      authService.getUserPermissions(getOAuthScopeCodes(), write);
      return;
    } catch (OAuthRequestException ex) {
      // Otherwise fall back to the scope strings, accepting admins only.
    }
    try {
      if (authService.getUserPermissions(getOAuthScopeStrings(), write).isAdmin()) {
        return;
      }
      throw new RpcException(Codes.Code.PERMISSION_DENIED, "Unauthorized: not an admin.");
    } catch (OAuthRequestException ex) {
      throw new RpcException(Codes.Code.PERMISSION_DENIED, "Unauthorized: " + ex.getMessage());
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String uri = req.getHeader(getApiHeader());
    RpcHandler<?, ?> handler = getHandler(uri);
    if (handler == null) {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      resp.setContentType("text/plain");
      resp.getWriter().println("No such API method: " + uri);
      return;
    }
    MessageLite response = handle(handler, req.getInputStream().readAllBytes());
    resp.setContentType("application/x-protobuf");
    response.writeTo(resp.getOutputStream());
  }

  /** Parses, authenticates and calls; a failure becomes the handler's error response. */
  private <Req extends MessageLite, Resp extends MessageLite> Resp handle(
      RpcHandler<Req, Resp> handler, byte[] body) {
    try {
      Req request;
      try {
        request = handler.getParser().parseFrom(body);
      } catch (InvalidProtocolBufferException ex) {
        throw new RpcException(Codes.Code.INVALID_ARGUMENT, ex.getMessage());
      }
      authenticate(handler.getRequiredPermissions(request), handler.getRequestHeader(request));
      return handler.call(new RpcHandler.CallOptions(MAX_RESPONSE_BYTES), request);
    } catch (RpcException ex) {
      return handler.makeError(ex.getCode(), ex.getMessage());
    }
  }
}
