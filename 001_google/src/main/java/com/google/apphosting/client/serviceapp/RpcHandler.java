package com.google.apphosting.client.serviceapp;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

import javax.annotation.Nullable;

/**
 * Handles one method of one version of an API: parses its request, answers it, and turns a
 * failure into the method's error response.
 */
public interface RpcHandler<Req extends MessageLite, Resp extends MessageLite> {

  /** The access a request needs from its caller. */
  enum RequestPermissions {
    READ,
    READ_WRITE
  }

  /** Options of one call. */
  final class CallOptions {
    private final int maxResponseBytes;

    public CallOptions(int maxResponseBytes) {
      this.maxResponseBytes = maxResponseBytes;
    }

    /** The most bytes the response may take. */
    public int getMaxResponseBytes() {
      return maxResponseBytes;
    }
  }

  Resp call(CallOptions options, Req request) throws RpcException;

  Parser<Req> getParser();

  Class<Req> getRequestClass();

  /** The response that carries an error back to the caller. */
  Resp makeError(Codes.Code errorCode, String message);

  RequestPermissions getRequiredPermissions(Req request);

  /** The request's header, or null when the request has none. */
  @Nullable
  MessageLite getRequestHeader(Req request);
}
