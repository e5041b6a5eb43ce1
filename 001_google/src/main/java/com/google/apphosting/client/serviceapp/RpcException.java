package com.google.apphosting.client.serviceapp;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;

/**
 * A failed RPC, with the canonical code and the message that the caller is answered with.
 */
public class RpcException extends Exception {
  private static final long serialVersionUID = 1L;

  private final Codes.Code code;

  public RpcException(Codes.Code code, String message) {
    super(message);
    this.code = code;
  }

  public Codes.Code getCode() {
    return code;
  }
}
