/*
 * Turns a blindWrite request into a non-transactional commit. It copies the header and deprecated
 * mutation into a commit request and runs that through the commit handler, so keys and entities
 * get the same normalization and checks as a commit. Only the deprecated mutation result is
 * returned.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;

/**
 * A Datastore blindWrite RPC handler: writes its deprecated mutation non-transactionally through
 * the commit handler.
 */
class BlindWriteHandler
    implements RpcHandler<DatastoreService.BlindWriteRequest, DatastoreService.BlindWriteResponse> {
  /**
   * Shared commit path, whose key and entity checks apply to blind writes as well.
   */
  private final CommitHandler commitHandler;

  BlindWriteHandler(CommitHandler commitHandler) {
    this.commitHandler = commitHandler;
  }

  @Override
  public DatastoreService.BlindWriteResponse call(
      CallOptions options, DatastoreService.BlindWriteRequest req) throws RpcException {
    // The call options are passed on. The mode is forced to NON_TRANSACTIONAL and no transaction
    // is set, so the commit handler passes null for it. An RpcException from the commit, such as
    // one for an invalid key, propagates unchanged instead of becoming a BlindWriteResponse here.
    DatastoreService.CommitResponse commitResponse = commitHandler.call(options,
        DatastoreService.CommitRequest.newBuilder()
            .setHeader(req.getHeader())
            .setDeprecatedMutation(req.getDeprecatedMutation())
            .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL)
            .build());
    // Mutation results, index updates and the commit header are dropped. If the commit had no
    // deprecated result, the getter yields its default instance.
    return DatastoreService.BlindWriteResponse.newBuilder()
        .setDeprecatedMutationResult(commitResponse.getDeprecatedMutationResult())
        .build();
  }

  @Override
  public Parser<DatastoreService.BlindWriteRequest> getParser() {
    return DatastoreService.BlindWriteRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.BlindWriteRequest> getRequestClass() {
    return DatastoreService.BlindWriteRequest.class;
  }

  @Override
  public DatastoreService.BlindWriteResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.BlindWriteResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.BlindWriteRequest request) {
    return RequestPermissions.READ_WRITE;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.BlindWriteRequest request) {
    return request.getHeader();
  }
}
