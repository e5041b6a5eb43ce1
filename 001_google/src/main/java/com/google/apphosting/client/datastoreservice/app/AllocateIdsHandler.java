/*
 * Handles an allocateIds request: it normalizes every requested key through the shared normalizer
 * and checks it, then passes the keys and the batch limit to the datastore client and returns the
 * client's response unchanged. A single bad key refuses the whole request before anything is sent.
 * Error responses carry the code and message only in the response header.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * A Datastore allocateIds RPC handler.
 */
class AllocateIdsHandler
    implements RpcHandler<DatastoreService.AllocateIdsRequest, DatastoreService.AllocateIdsResponse> {
  private final DatastoreClient datastoreClient;
  private final EntityV4Normalizer entityNormalizer;
  /**
   * Batch limit passed unchanged to the client on every call; this class never checks its value.
   */
  private final int maxKeysPerBatch;

  AllocateIdsHandler(DatastoreClient datastoreClient, EntityV4Normalizer entityNormalizer,
      int maxKeysPerBatch) {
    this.datastoreClient = datastoreClient;
    this.entityNormalizer = entityNormalizer;
    this.maxKeysPerBatch = maxKeysPerBatch;
  }

  /** Each key must be normal; the backend refuses one that is not incomplete. */
  @Override
  public DatastoreService.AllocateIdsResponse call(
      CallOptions options, DatastoreService.AllocateIdsRequest req) throws RpcException {
    // Sized to the key count because exactly one normalized key is added per request key, in
    // request order.
    List<EntityV4.Key> keys = Lists.newArrayListWithCapacity(req.getKeyCount());
    for (EntityV4.Key key : req.getKeyList()) {
      // A key without a dataset id gets the default one first. A key with no path, with an element
      // lacking a kind, or with a non-last element lacking both id and name then raises
      // INVALID_ARGUMENT. For example, path [Parent id 5, Child] passes, while [Parent, Child] is
      // refused.
      keys.add(entityNormalizer.normalizeValidKey(key, "Invalid incomplete key."));
    }
    return datastoreClient.allocateIds(maxKeysPerBatch, keys);
  }

  @Override
  public Parser<DatastoreService.AllocateIdsRequest> getParser() {
    return DatastoreService.AllocateIdsRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.AllocateIdsRequest> getRequestClass() {
    return DatastoreService.AllocateIdsRequest.class;
  }

  @Override
  public DatastoreService.AllocateIdsResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.AllocateIdsResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * Allocating ids needs read-write access, not read alone.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.AllocateIdsRequest request) {
    return RequestPermissions.READ_WRITE;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.AllocateIdsRequest request) {
    return request.getHeader();
  }
}
