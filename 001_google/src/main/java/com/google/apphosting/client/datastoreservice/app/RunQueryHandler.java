/*
 * Handles a runQuery request. The normalizer builds the internal query request by copying the read
 * options, partition, query and GQL query and filling in the default dataset id. The request then
 * runs through the datastore client with the result transform, and the query response is taken
 * from the client's result and returned.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.base.Predicates;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;

/**
 * A Datastore runQuery RPC handler.
 */
class RunQueryHandler
    implements RpcHandler<DatastoreService.RunQueryRequest, DatastoreService.RunQueryResponse> {
  private final DatastoreClient datastoreClient;
  private final EntityV4Normalizer entityNormalizer;

  /** Converts each result entity into the output format. */
  private final Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform;

  RunQueryHandler(DatastoreClient datastoreClient, EntityV4Normalizer entityNormalizer,
      Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform) {
    this.datastoreClient = datastoreClient;
    this.entityNormalizer = entityNormalizer;
    this.resultTransform = resultTransform;
  }

  /**
   * Only one key in the query is normalized: a key value in a top-level property filter. Keys
   * anywhere else, such as inside a composite filter, are passed as sent and are not checked here.
   */
  @Override
  public DatastoreService.RunQueryResponse call(
      CallOptions options, DatastoreService.RunQueryRequest req) throws RpcException {
    // The always-true predicate keeps every result the query returns.
    return datastoreClient.runQuery(options, resultTransform,
        entityNormalizer.normalizeRunQueryRequest(req), Predicates.alwaysTrue())
        .getQueryResponse();
  }

  @Override
  public Parser<DatastoreService.RunQueryRequest> getParser() {
    return DatastoreService.RunQueryRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.RunQueryRequest> getRequestClass() {
    return DatastoreService.RunQueryRequest.class;
  }

  @Override
  public DatastoreService.RunQueryResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.RunQueryResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * Queries need read permission only.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.RunQueryRequest request) {
    return RequestPermissions.READ;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.RunQueryRequest request) {
    return request.getHeader();
  }
}
