package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.base.Predicate;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.common.collect.Maps;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.apphosting.client.datastoreservice.app.DatastoreClient;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitResponse;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ConflictResolutionRule;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.Mutation;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.MutationResult;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ReceiptData;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryResponse;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler.CallOptions;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Mobile operations over the {@link DatastoreClient}: conflict-resolving commits with receipts,
 * and queries answered in the mobile response.
 */
public class DatastoreMobileClient {
  /** Property of the receipt entity that holds the serialized {@link ReceiptData}. */
  static final String RECEIPT_DATA_PROPERTY = "__receipt_data__";

  private final DatastoreClient datastoreClient;
  /** Turns looked-up results into the internal format the mutations are in. */
  private final Function<EntityResult, EntityResult> internalTransform;
  private final DatastoreMobileValidator validator;

  public DatastoreMobileClient(DatastoreClient datastoreClient,
      Function<EntityResult, EntityResult> internalTransform,
      DatastoreMobileValidator validator) {
    this.datastoreClient = datastoreClient;
    this.internalTransform = internalTransform;
    this.validator = validator;
  }

  /** A mobile query response and the key of its last result, null when there is none. */
  public static final class QueryResponseKey {
    private final RunQueryResponse response;
    private final EntityV4.Key lastKey;

    QueryResponseKey(RunQueryResponse response, @Nullable EntityV4.Key lastKey) {
      this.response = response;
      this.lastKey = lastKey;
    }

    public RunQueryResponse getQueryResponse() {
      return response;
    }

    @Nullable
    public EntityV4.Key getLastKey() {
      return lastKey;
    }
  }

  /**
   * Commits the request's mutations, each resolved against the server's entity by its rule when
   * the server's version is newer than the mutation's base version, and stores the results in the
   * receipt entity. A request whose receipt entity already exists is answered from it, writing
   * nothing.
   */
  public CommitResponse commit(CallOptions callOptions,
      Function<EntityResult, EntityResult> resultTransform, CommitRequest req)
      throws RpcException {
    validator.validateCommitRequest(req);

    List<EntityV4.Key> keys = Lists.newArrayList();
    for (Mutation mutation : req.getMutationList()) {
      keys.add(getKey(mutation));
    }
    if (req.hasReceiptEntity()) {
      keys.add(req.getReceiptEntity().getKey());
    }
    // Nothing looked up goes back to the caller, so the lookup is not held to the response size.
    DatastoreService.LookupResponse lookup = datastoreClient.lookup(
        new CallOptions(Integer.MAX_VALUE), internalTransform,
        DatastoreV4.ReadOptions.getDefaultInstance(), keys);
    Map<EntityV4.Key, EntityResult> serverResults = Maps.newHashMap();
    for (EntityResult found : lookup.getFoundList()) {
      serverResults.put(found.getEntity().getKey(), found);
    }

    if (req.hasReceiptEntity()) {
      EntityResult receipt = serverResults.get(req.getReceiptEntity().getKey());
      if (receipt != null) {
        return CommitResponse.newBuilder()
            .addAllMutationResult(readReceiptData(receipt.getEntity()).getMutationResultList())
            .setFromReceipt(true)
            .build();
      }
    }

    MutationResult.Builder[] results = new MutationResult.Builder[req.getMutationCount()];
    List<DatastoreV4.Mutation> writes = Lists.newArrayList();
    // Index in results of each write, in the order of writes.
    List<Integer> writeIndexes = Lists.newArrayList();
    for (int i = 0; i < req.getMutationCount(); i++) {
      Mutation mutation = req.getMutation(i);
      EntityV4.Key key = getKey(mutation);
      EntityResult server = serverResults.get(key);
      results[i] = MutationResult.newBuilder().setKey(key);
      if (server == null || server.getVersion() <= mutation.getBaseVersion()) {
        results[i].setConflictResolution(MutationResult.ConflictResolution.NO_CONFLICT);
      } else if (clientWins(mutation, server.getEntity())) {
        results[i].setConflictResolution(MutationResult.ConflictResolution.RESOLVED_CLIENT);
      } else {
        results[i].setConflictResolution(MutationResult.ConflictResolution.RESOLVED_SERVER)
            .setNewVersion(server.getVersion());
        continue;
      }
      writes.add(toV4Mutation(mutation));
      writeIndexes.add(i);
    }

    if (!writes.isEmpty()) {
      DatastoreV4.CommitResponse written = datastoreClient.commit(
          null, DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL, writes);
      // The backend's key has the id that it gave an incomplete key.
      for (int w = 0; w < writeIndexes.size(); w++) {
        results[writeIndexes.get(w)].setKey(written.getMutationResult(w).getKey())
            .setNewVersion(written.getMutationResult(w).getNewVersion());
      }
    }

    CommitResponse.Builder response = CommitResponse.newBuilder();
    for (MutationResult.Builder result : results) {
      response.addMutationResult(result);
    }
    // The receipt needs the new versions, so it is written after the mutations.
    if (req.hasReceiptEntity()) {
      ReceiptData receiptData = ReceiptData.newBuilder()
          .addAllMutationResult(response.getMutationResultList())
          .build();
      EntityV4.Entity receipt = req.getReceiptEntity().toBuilder()
          .addProperty(EntityV4.Property.newBuilder()
              .setName(RECEIPT_DATA_PROPERTY)
              .setValue(EntityV4.Value.newBuilder()
                  .setBlobValue(receiptData.toByteString())
                  .setIndexed(false)))
          .build();
      datastoreClient.commit(null, DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL,
          Lists.newArrayList(DatastoreV4.Mutation.newBuilder()
              .setOp(DatastoreV4.Mutation.Operation.UPSERT)
              .setEntity(receipt)
              .build()));
    }
    return response.build();
  }

  /** Runs the query, keeping the results the predicate accepts. */
  public QueryResponseKey runQuery(CallOptions options,
      Function<EntityResult, EntityResult> resultTransform, DatastoreV4.RunQueryRequest req,
      Predicate<? super EntityResult> predicate) throws RpcException {
    DatastoreClient.QueryResponseKey result =
        datastoreClient.runQuery(options, resultTransform, req, predicate);
    return new QueryResponseKey(
        RunQueryResponse.newBuilder().setBatch(result.getQueryResponse().getBatch()).build(),
        result.getLastKey());
  }

  /**
   * Runs the since-query, keeping the entities changed after {@code minVersion}, except the ones
   * the commit of the same request wrote and the ones under another user's {@code __gcd_user}
   * root. An entity the commit kept for the server is returned, so the client learns it.
   */
  public QueryResponseKey retrieveModifiedServerEntities(CallOptions options,
      Function<EntityResult, EntityResult> resultTransform, DatastoreV4.RunQueryRequest req,
      final long minVersion, @Nullable final String fullUserId,
      @Nullable CommitResponse commitResponse) throws RpcException {
    final Map<EntityV4.Key, Long> writtenVersions = Maps.newHashMap();
    if (commitResponse != null) {
      for (MutationResult result : commitResponse.getMutationResultList()) {
        if (result.getConflictResolution()
            != MutationResult.ConflictResolution.RESOLVED_SERVER) {
          writtenVersions.put(result.getKey(), result.getNewVersion());
        }
      }
    }
    return runQuery(options, resultTransform, req, new Predicate<EntityResult>() {
      @Override
      public boolean apply(EntityResult result) {
        EntityV4.Key key = result.getEntity().getKey();
        Long written = writtenVersions.get(key);
        if (result.getVersion() <= minVersion
            || (written != null && written == result.getVersion())) {
          return false;
        }
        EntityV4.Key.PathElement root = key.getPathElement(0);
        return !root.getKind().equals("__gcd_user") || root.getName().equals(fullUserId);
      }
    });
  }

  /** UPSERT takes the entity's key, DELETE the mutation's (as the validator checked). */
  private static EntityV4.Key getKey(Mutation mutation) {
    return mutation.getOp() == Mutation.Operation.UPSERT
        ? mutation.getEntity().getKey() : mutation.getKey();
  }

  private static DatastoreV4.Mutation toV4Mutation(Mutation mutation) {
    DatastoreV4.Mutation.Builder v4 = DatastoreV4.Mutation.newBuilder();
    if (mutation.getOp() == Mutation.Operation.UPSERT) {
      return v4.setOp(DatastoreV4.Mutation.Operation.UPSERT)
          .setEntity(mutation.getEntity()).build();
    }
    return v4.setOp(DatastoreV4.Mutation.Operation.DELETE).setKey(mutation.getKey()).build();
  }

  /**
   * Whether the mutation wins its conflict with the server's entity under its rule. For MIN and
   * MAX the entity with the smaller or larger value of the rule's property wins; a deletion or a
   * missing property counts as the smallest value, and a tie keeps the server's entity.
   */
  private static boolean clientWins(Mutation mutation, EntityV4.Entity server) {
    ConflictResolutionRule rule = mutation.getRule();
    switch (rule.getPolicy()) {
      case CLIENT:
        return true;
      case MIN:
      case MAX:
        EntityV4.Value clientValue = mutation.getOp() == Mutation.Operation.UPSERT
            ? getValue(mutation.getEntity(), rule.getPropertyName()) : null;
        int cmp = compare(clientValue, getValue(server, rule.getPropertyName()));
        return rule.getPolicy() == ConflictResolutionRule.ResolutionPolicy.MIN ? cmp < 0 : cmp > 0;
      default:
        return false;
    }
  }

  @Nullable
  private static EntityV4.Value getValue(EntityV4.Entity entity, String propertyName) {
    for (EntityV4.Property property : entity.getPropertyList()) {
      if (property.getName().equals(propertyName)) {
        return property.getValue();
      }
    }
    return null;
  }

  /**
   * Orders values by type (absent, boolean, integer or timestamp, double, string), then by
   * value within the type. Values of other types compare equal.
   */
  private static int compare(@Nullable EntityV4.Value a, @Nullable EntityV4.Value b) {
    int rank = Integer.compare(rank(a), rank(b));
    if (rank != 0) {
      return rank;
    }
    switch (rank(a)) {
      case 1:
        return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
      case 2:
        return Long.compare(
            a.hasIntegerValue() ? a.getIntegerValue() : a.getTimestampMicrosecondsValue(),
            b.hasIntegerValue() ? b.getIntegerValue() : b.getTimestampMicrosecondsValue());
      case 3:
        return Double.compare(a.getDoubleValue(), b.getDoubleValue());
      case 4:
        return a.getStringValue().compareTo(b.getStringValue());
      default:
        return 0;
    }
  }

  private static int rank(@Nullable EntityV4.Value value) {
    if (value == null) {
      return 0;
    } else if (value.hasBooleanValue()) {
      return 1;
    } else if (value.hasIntegerValue() || value.hasTimestampMicrosecondsValue()) {
      return 2;
    } else if (value.hasDoubleValue()) {
      return 3;
    } else if (value.hasStringValue()) {
      return 4;
    }
    return 5;
  }

  /** Refuses a receipt entity without receipt data, or with unreadable data, as INTERNAL. */
  private static ReceiptData readReceiptData(EntityV4.Entity receipt) throws RpcException {
    EntityV4.Value data = getValue(receipt, RECEIPT_DATA_PROPERTY);
    try {
      if (data != null) {
        return ReceiptData.parseFrom(data.getBlobValue());
      }
    } catch (InvalidProtocolBufferException e) {
      // Refused below, as a receipt without data is.
    }
    throw new RpcException(Code.INTERNAL, "Unreadable receipt entity.");
  }
}
