/*
 * Handles a rollback request by passing its transaction to the datastore client and answering with
 * an empty response. A failure thrown by the client leaves call before any response is built.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;

/**
 * A Datastore rollback RPC handler.
 */
class RollbackHandler
    implements RpcHandler<DatastoreService.RollbackRequest, DatastoreService.RollbackResponse> {
  private final DatastoreClient datastoreClient;

  RollbackHandler(DatastoreClient datastoreClient) {
    this.datastoreClient = datastoreClient;
  }

  @Override
  public DatastoreService.RollbackResponse call(
      CallOptions options, DatastoreService.RollbackRequest req) throws RpcException {
    // The transaction is read without a has-check, so a request without one passes the proto
    // default value to the client.
    datastoreClient.rollback(req.getTransaction());
    // Success carries no data, so the shared empty instance is returned.
    return DatastoreService.RollbackResponse.getDefaultInstance();
  }

  @Override
  public Parser<DatastoreService.RollbackRequest> getParser() {
    return DatastoreService.RollbackRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.RollbackRequest> getRequestClass() {
    return DatastoreService.RollbackRequest.class;
  }

  @Override
  public DatastoreService.RollbackResponse makeError(Codes.Code errorCode, String message) {
    // Error responses hold only the header with the code and message.
    return DatastoreService.RollbackResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * Rollback needs read-write permission, like commit.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.RollbackRequest request) {
    return RequestPermissions.READ_WRITE;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.RollbackRequest request) {
    return request.getHeader();
  }
}
