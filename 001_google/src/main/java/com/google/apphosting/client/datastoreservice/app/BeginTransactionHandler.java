/*
 * Handles a beginTransaction request by asking the datastore client for a new transaction and
 * returning it in the response. Only the request header is read, by getRequestHeader; call ignores
 * the request body. Failures are returned as responses whose header holds the error code and
 * message.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;

/**
 * A Datastore beginTransaction RPC handler.
 */
class BeginTransactionHandler implements RpcHandler<DatastoreService.BeginTransactionRequest,
    DatastoreService.BeginTransactionResponse> {
  private final DatastoreClient datastoreClient;

  BeginTransactionHandler(DatastoreClient datastoreClient) {
    this.datastoreClient = datastoreClient;
  }

  @Override
  public DatastoreService.BeginTransactionResponse call(
      CallOptions options, DatastoreService.BeginTransactionRequest req) throws RpcException {
    // The transaction comes straight from the client, and anything the client throws leaves call
    // before a response is built.
    return DatastoreService.BeginTransactionResponse.newBuilder()
        .setTransaction(datastoreClient.beginTransaction())
        .build();
  }

  @Override
  public Parser<DatastoreService.BeginTransactionRequest> getParser() {
    return DatastoreService.BeginTransactionRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.BeginTransactionRequest> getRequestClass() {
    return DatastoreService.BeginTransactionRequest.class;
  }

  /**
   * Error responses hold only the header; no transaction is set.
   */
  @Override
  public DatastoreService.BeginTransactionResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.BeginTransactionResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * Requires read-write permission, the same as commit and rollback, even though call sends no
   * mutation.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.BeginTransactionRequest request) {
    return RequestPermissions.READ_WRITE;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.BeginTransactionRequest request) {
    return request.getHeader();
  }
}
