/*
 * Handles a commit request. Each key and entity it carries is normalized (entities into the
 * internal format, with the default dataset id filled in) and then checked, and the rewritten
 * mutations go to the datastore client with the request's transaction and mode. A request with a
 * deprecated mutation takes only that path, and its mutation list is ignored. Any invalid key
 * aborts the whole request with INVALID_ARGUMENT before anything is sent.
 */
package com.google.apphosting.client.datastoreservice.app;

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
 * A Datastore commit RPC handler. Entities come in the handler's input format and are written in
 * the internal one.
 */
class CommitHandler
    implements RpcHandler<DatastoreService.CommitRequest, DatastoreService.CommitResponse> {
  private final DatastoreClient datastoreClient;
  private final EntityV4Normalizer entityNormalizer;
  /**
   * Format the request entities are written in, passed to the normalizer with each entity.
   */
  private final EntityTranslator.Format inputFormat;

  CommitHandler(DatastoreClient datastoreClient, EntityV4Normalizer entityNormalizer,
      EntityTranslator.Format inputFormat) {
    this.datastoreClient = datastoreClient;
    this.entityNormalizer = entityNormalizer;
    this.inputFormat = inputFormat;
  }

  /** Commits the deprecated mutation if the request has one, else the list of mutations. */
  @Override
  public DatastoreService.CommitResponse call(
      CallOptions options, DatastoreService.CommitRequest req) throws RpcException {
    DatastoreV4.CommitResponse internRes;
    if (req.hasDeprecatedMutation()) {
      DatastoreV4.DeprecatedMutation mutation = req.getDeprecatedMutation();
      // Copies the mutation with its five key and entity lists cleared, so its other fields carry
      // over and each list is refilled with normalized items in the original order.
      DatastoreV4.DeprecatedMutation.Builder normalized =
          mutation.toBuilder().clearUpsert().clearUpdate().clearInsert().clearInsertAutoId()
              .clearDelete();
      for (EntityV4.Entity entity : mutation.getUpsertList()) {
        normalized.addUpsert(normalizeEntity(entity));
      }
      for (EntityV4.Entity entity : mutation.getUpdateList()) {
        normalized.addUpdate(normalizeEntity(entity));
      }
      for (EntityV4.Entity entity : mutation.getInsertList()) {
        normalized.addInsert(normalizeEntity(entity));
      }
      for (EntityV4.Entity entity : mutation.getInsertAutoIdList()) {
        normalized.addInsertAutoId(normalizeEntity(entity));
      }
      // Deleted keys get only the key check, so a path whose last element has no id or name still
      // passes.
      for (EntityV4.Key key : mutation.getDeleteList()) {
        normalized.addDelete(entityNormalizer.normalizeValidKey(key, "Invalid key."));
      }
      // An absent transaction is passed as null, not as the default instance the getter would
      // return.
      internRes = datastoreClient.commit(
          req.hasTransaction() ? req.getTransaction() : null, req.getMode(), normalized.build());
    } else {
      List<DatastoreV4.Mutation> mutations = Lists.newArrayListWithCapacity(req.getMutationCount());
      for (DatastoreV4.Mutation mutation : req.getMutationList()) {
        // Only a key or an entity that is present is replaced; a mutation with neither goes
        // through unchanged.
        DatastoreV4.Mutation.Builder normalized = mutation.toBuilder();
        if (mutation.hasKey()) {
          normalized.setKey(
              entityNormalizer.normalizeValidKey(mutation.getKey(), "Invalid key."));
        }
        if (mutation.hasEntity()) {
          normalized.setEntity(normalizeEntity(mutation.getEntity()));
        }
        mutations.add(normalized.build());
      }
      internRes = datastoreClient.commit(
          req.hasTransaction() ? req.getTransaction() : null, req.getMode(), mutations);
    }

    // Optional parts are copied only when present, so an absent one stays unset rather than
    // becoming an empty message.
    DatastoreService.CommitResponse.Builder res = DatastoreService.CommitResponse.newBuilder()
        .addAllMutationResult(internRes.getMutationResultList());
    if (internRes.hasDeprecatedMutationResult()) {
      res.setDeprecatedMutationResult(internRes.getDeprecatedMutationResult());
    }
    if (internRes.hasIndexUpdates()) {
      res.setIndexUpdates(internRes.getIndexUpdates());
    }
    return res.build();
  }

  /** The entity must have a normal key. */
  private EntityV4.Entity normalizeEntity(EntityV4.Entity entity) throws RpcException {
    // Fills in the default dataset id on the entity key and on key values in its properties; those
    // property key values are not checked.
    EntityV4.Entity normalized = entityNormalizer.normalizeEntity(entity, inputFormat);
    // The check runs after normalization, so a key without a dataset id passes. An entity with no
    // key yields the default key, which has no path and is refused.
    if (!entityNormalizer.isNormalKey(normalized.getKey())) {
      throw new RpcException(Codes.Code.INVALID_ARGUMENT, "Invalid entity key.");
    }
    return normalized;
  }

  @Override
  public Parser<DatastoreService.CommitRequest> getParser() {
    return DatastoreService.CommitRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.CommitRequest> getRequestClass() {
    return DatastoreService.CommitRequest.class;
  }

  @Override
  public DatastoreService.CommitResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.CommitResponse.newBuilder()
        .setHeader(ErrorHeaders.of(errorCode, message))
        .build();
  }

  /**
   * Every commit, including a non-transactional one, needs read-write access.
   */
  @Override
  public RequestPermissions getRequiredPermissions(DatastoreService.CommitRequest request) {
    return RequestPermissions.READ_WRITE;
  }

  @Override
  public MessageLite getRequestHeader(DatastoreService.CommitRequest request) {
    return request.getHeader();
  }
}
