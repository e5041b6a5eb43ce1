/*
 * Handles a lookup request. It normalizes and checks every requested key, then hands the keys, the
 * optional read options and the result transform to the datastore client, and returns the client's
 * response directly. The transform comes from the handler's creator, so this class does not fix
 * the output entity format itself.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * A Datastore lookup RPC handler.
 */
class LookupHandler
    implements RpcHandler<DatastoreService.LookupRequest, DatastoreService.LookupResponse> {
  private final DatastoreClient datastoreClient;
  private final EntityV4Normalizer entityNormalizer;

  /** Converts each result entity into the output format. */
  private final Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform;

  LookupHandler(DatastoreClient datastoreClient, EntityV4Normalizer entityNormalizer,
      Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform) {
    this.datastoreClient = datastoreClient;
    this.entityNormalizer = entityNormalizer;
    this.resultTransform = resultTransform;
  }

  @Override
  public DatastoreService.LookupResponse call(
      CallOptions options, DatastoreService.LookupRequest req) throws RpcException {
    List<EntityV4.Key> keys = Lists.newArrayListWithCapacity(req.getKeyCount());
    for (EntityV4.Key key : req.getKeyList()) {
      // A key missing its dataset id gets the default one. A key with no path, an element lacking
      // a kind, or a non-last element lacking both id and name aborts the request with
      // INVALID_ARGUMENT. For example, [Book id 7, Page] passes even though its last element has
      // no id.
      keys.add(entityNormalizer.normalizeValidKey(key, "Invalid key."));
    }
    // Absent read options are passed as null rather than as the default instance, and the call
    // options are passed along too.
    return datastoreClient.lookup(options, resultTransform,
        req.hasReadOptions() ? req.getReadOptions() : null, keys);
  }

  @Override
  public Parser<DatastoreService.LookupRequest> getParser() {
    return DatastoreService.LookupRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.LookupRequest> getRequestClass() {
    return DatastoreService.LookupRequest.class;
  }

  @Override
  public DatastoreService.LookupResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.LookupResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * A lookup needs read permission only.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.LookupRequest request) {
    return RequestPermissions.READ;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.LookupRequest request) {
    return request.getHeader();
  }
}
