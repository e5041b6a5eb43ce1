/*
 * Builds one DatastoreClient and one EntityV4Normalizer for this instance and hands them to RPC
 * handlers registered under the "datastore" service for every API version. Handlers for
 * allocateIds, beginTransaction and rollback are created once and shared across all versions.
 * Commit, lookup and runQuery handlers are built per version from its entity format; lookup and
 * runQuery also get a result transform for that format, taken from a static map. blindWrite is
 * registered only for v1beta1 and wraps that version's commit handler.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.ImmutableMap;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.client.serviceapp.RpcService;
import com.google.apphosting.client.serviceapp.ServiceRegistry;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.Map;

/**
 * Registers the Datastore API handlers for each supported API version.
 */
public class DatastoreRpcService implements RpcService {
  /**
   * Handed to the allocateIds handler when registerService builds it.
   */
  private static final int MAX_KEYS_PER_BATCH = 500;

  /** Fulfills Datastore requests. */
  private final DatastoreClient datastoreClient;

  /** Normalizes input keys/entities, as appropriate. */
  private final EntityV4Normalizer entityNormalizer;

  // Result transform for each known entity format.
  private static final Map<EntityTranslator.Format, Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult>>
      resultTransforms;
  static {
    // Built once at class load with one transform per Format value, so resultTransforms.get in the
    // handler factories finds an entry for any real format.
    ImmutableMap.Builder<EntityTranslator.Format, Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult>> b =
        ImmutableMap.builder();
    for (EntityTranslator.Format format : EntityTranslator.Format.values()) {
      b.put(format, newResultTransform(format));
    }
    resultTransforms = b.build();
  }

  /**
   * Constructs a DatastoreRpcService that connects to the v4 Datastore at Intern endpoints.
   */
  public DatastoreRpcService(String defaultDatasetId) {
    // Creates its own Intern service; the other constructor lets callers supply one.
    this(defaultDatasetId, new InternDatastoreRpcService());
  }

  /**
   * Internal/ testing-only constructor.
   */
  DatastoreRpcService(String defaultDatasetId, InternDatastoreRpcService internService) {
    // The normalizer is given DatastoreClient.INTERNAL_FORMAT and the caller's default dataset id.
    this(internService,
        new EntityV4Normalizer(EntityTranslator.DEFAULT, DatastoreClient.INTERNAL_FORMAT,
            defaultDatasetId));
  }

  private DatastoreRpcService(
      InternDatastoreRpcService internService, EntityV4Normalizer entityNormalizer) {
    this.entityNormalizer = entityNormalizer;
    // Every handler created by this instance shares this client and the normalizer.
    this.datastoreClient = new DatastoreClient(internService);
  }

  AllocateIdsHandler newAllocateIdsHandler(int maxKeysPerBatch) {
    return new AllocateIdsHandler(datastoreClient, entityNormalizer, maxKeysPerBatch);
  }

  BeginTransactionHandler newBeginTransactionHandler() {
    return new BeginTransactionHandler(datastoreClient);
  }

  CommitHandler newCommitHandler(EntityTranslator.Format inputFormat) {
    return new CommitHandler(datastoreClient, entityNormalizer, inputFormat);
  }

  RollbackHandler newRollbackHandler() {
    return new RollbackHandler(datastoreClient);
  }

  LookupHandler newLookupHandler(EntityTranslator.Format outputFormat) {
    return new LookupHandler(datastoreClient, entityNormalizer, resultTransforms.get(outputFormat));
  }

  RunQueryHandler newRunQueryHandler(EntityTranslator.Format outputFormat) {
    return new RunQueryHandler(datastoreClient, entityNormalizer, resultTransforms.get(outputFormat));
  }

  /** Enumeration of supported API versions and related translation needs. */
  private enum Version {
    V1BETA1("v1beta1", EntityTranslator.Format.V1BETA1),
    V1BETA2("v1beta2", EntityTranslator.Format.V1BETA2),
    V1BETA3("v1beta3", EntityTranslator.Format.V1BETA3),
    /**
     * v1 reuses the V1BETA3 format, so its commit, lookup and runQuery handlers get the same
     * format and transform as v1beta3's but are registered under the name "v1".
     */
    V1("v1", EntityTranslator.Format.V1BETA3);

    String name;
    EntityTranslator.Format format;

    Version(String name, EntityTranslator.Format format) {
      this.name = name;
      this.format = format;
    }
  }

  @Override
  public void registerService(ServiceRegistry registry) {
    AllocateIdsHandler allocateIdsHandler = newAllocateIdsHandler(MAX_KEYS_PER_BATCH);
    BeginTransactionHandler beginTransactionHandler = newBeginTransactionHandler();
    RollbackHandler rollbackHandler = newRollbackHandler();

    // Four versions times six methods gives 24 registrations, plus blindWrite for v1beta1 makes
    // 25.
    for (Version version : Version.values()) {
      // Register version-agnostic ones.
      registerHandler(registry, version, "allocateIds", allocateIdsHandler);
      registerHandler(registry, version, "beginTransaction", beginTransactionHandler);
      // Kept in a local because blindWrite for v1beta1 must wrap this same commit handler
      // instance.
      CommitHandler commitHandler = newCommitHandler(version.format);
      registerHandler(registry, version, "commit", commitHandler);
      registerHandler(registry, version, "rollback", rollbackHandler);
      registerHandler(registry, version, "lookup", newLookupHandler(version.format));
      registerHandler(registry, version, "runQuery", newRunQueryHandler(version.format));

      // Blind writes are only registered for v1beta1.
      if (version == Version.V1BETA1) {
        registerHandler(registry, version, "blindWrite", new BlindWriteHandler(commitHandler));
      }
    }
  }

  /** Register a RpcHandler for an explicitly-named method and version pair. */
  private <R extends MessageLite, S extends MessageLite> void registerHandler(
      ServiceRegistry registry,
      Version version,
      String methodName,
      RpcHandler<R, S> handler) {
    // Handlers are keyed by service, version name and method name; for example V1 and "lookup"
    // register as ("datastore", "v1", "lookup").
    registry.registerHandler("datastore", version.name, methodName, handler);
  }

  static Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> newResultTransform(
      final EntityTranslator.Format format) {
    return new Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult>() {
      @Override
      public DatastoreV4.EntityResult apply(DatastoreV4.EntityResult input) {
        // The result is rebuilt with only the converted entity set; any other fields of the input
        // EntityResult are not carried over.
        EntityV4.Entity entity = format.convert(input.getEntity());
        return DatastoreV4.EntityResult.newBuilder().setEntity(entity).build();
      }
    };
  }
}
