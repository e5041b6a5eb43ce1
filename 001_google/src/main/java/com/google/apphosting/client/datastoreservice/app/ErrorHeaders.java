package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.ErrorProto;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.Errors;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;

/**
 * The response header of the handlers' error responses.
 */
final class ErrorHeaders {
  private ErrorHeaders() {}

  /**
   * Errors go back inside the response header, with the code's name under domain
   * "util.error.Code".
   */
  static DatastoreService.ResponseHeader of(Codes.Code errorCode, String message) {
    ErrorProto.Builder error = ErrorProto.newBuilder()
        .setDomain("util.error.Code")
        .setExternalErrorMessage(message)
        .setCode(errorCode.toString());
    return DatastoreService.ResponseHeader.newBuilder()
        .setErrors(Errors.newBuilder().addError(error))
        .build();
  }
}
