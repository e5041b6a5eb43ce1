package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.base.Preconditions;
import com.google.appengine.repackaged.com.google.common.base.Predicate;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Higher level interface to the Datastore RPC service.
 * 
 * <p>
 * Provides blocking methods that make v4 RPC calls, and handles any necessary request/ response
 * marshalling and fanout/ coalescing.
 */
public class DatastoreClient {

  /** Internal entity format (translated to/from the v4 format). */
  public static final EntityTranslator.Format INTERNAL_FORMAT = EntityTranslator.Format.V1BETA2;

  /** Max keys per Datastore v4 Lookup request. */
  @VisibleForTesting public static final int INTERN_MAX_KEYS_PER_REQUEST = 300;

  /** RpcSpec for calling Intern's Datastore BeginTransaction method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.BeginTransactionResponse>
      BT_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "BeginTransaction",
          DatastoreV4.BeginTransactionResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore Lookup method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.LookupResponse>
      LOOKUP_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "Lookup",
          DatastoreV4.LookupResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore Commit method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.CommitResponse>
      COMMIT_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "Commit",
          DatastoreV4.CommitResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore AllocateIds method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.AllocateIdsResponse>
      ALLOC_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "AllocateIds",
          DatastoreV4.AllocateIdsResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore Rollback method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RollbackResponse>
      ROLLBACK_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4", "Rollback",
          DatastoreV4.RollbackResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore continueQuery method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.ContinueQueryResponse>
      CONTINUE_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4",
          "ContinueQuery", DatastoreV4.ContinueQueryResponse.PARSER);

  /** RpcSpec for calling Intern's Datastore runQuery method. */
  @VisibleForTesting public static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RunQueryResponse>
      RUNQUERY_RPC_SPEC = InternDatastoreRpcService.createRpcSpec("datastore_v4",
          "RunQuery", DatastoreV4.RunQueryResponse.PARSER);

  private final InternDatastoreRpcService internService;

  /** Req to call Intern BeginTransaction to enable cross-request cross-group txns. */
  @VisibleForTesting
  public static final DatastoreV4.BeginTransactionRequest BEGIN_TXN_REQUEST =
      DatastoreV4.BeginTransactionRequest.newBuilder()
          .setCrossGroup(true)
          .setCrossRequest(true)
          .build();

  /** Construct client from a specific intern service endpoint. */
  public DatastoreClient(InternDatastoreRpcService internService) {
    this.internService = internService;
  }

  /**
   * Return a newly started Intern transaction.
   *
   * @throws RpcException with a Code.ABORTED status if the transaction handle is not returned
   */
  public ByteString beginTransaction() throws RpcException {
    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.BeginTransactionResponse>
        internResponse = internService.call(BT_RPC_SPEC, BEGIN_TXN_REQUEST);

    ByteString transaction = null;
    // Both a null wrapper and a null response end in the ABORTED error below.
    if (internResponse != null && internResponse.getResponse() != null) {
      transaction = internResponse.getResponse().getTransaction();
    }

    if (transaction == null) {
      throw new RpcException(
          Codes.Code.ABORTED, "Internal Datastore error.  Could not get transaction handle.");
    }

    return transaction;
  }

  /** Perform a blocking lookup request, handling deferred keys and call size limits. */
  public DatastoreService.LookupResponse lookup(
      RpcHandler.CallOptions callOptions,
      Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform,
      DatastoreV4.ReadOptions readOptions,
      Collection<EntityV4.Key> keys)
      throws RpcException {
    // The response budget starts at the caller's byte limit and first pays for every key, as each
    // one may come back as found, missing or deferred. A 40-byte key costs 42 bytes here (1 tag
    // byte, 1 length byte and the 40-byte body).
    int remainingApiResponseBytes = callOptions.getMaxResponseBytes();
    // Copied so the caller's collection is never changed, because createInternRequest removes sent
    // keys from this list.
    List<EntityV4.Key> normalizedKeys = Lists.newArrayList(keys);

    for (EntityV4.Key key : normalizedKeys) {
      remainingApiResponseBytes -= getMaxResponseBytes(key);
    }

    // Rejected before any RPC when the keys alone exceed the limit, even though no entity bodies
    // are counted yet.
    if (remainingApiResponseBytes < 0) {
      throw new RpcException(Codes.Code.INVALID_ARGUMENT, "Too many keys for the response size limit.");
    }

    // This takes at most INTERN_MAX_KEYS_PER_REQUEST keys out of normalizedKeys, so the list only
    // ever holds keys not yet sent.
    DatastoreV4.LookupRequest internReq = createInternRequest(readOptions, normalizedKeys);
    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.LookupResponse> internRpc =
        internService.call(LOOKUP_RPC_SPEC, internReq);

    DatastoreService.LookupResponse.Builder res = DatastoreService.LookupResponse.newBuilder();

    // Each pass waits on the current batch and issues the next request before handling results, so
    // the next RPC runs while this one is processed.
    do {
      DatastoreV4.LookupResponse internRes = internRpc.getResponse();

      // Any deferred entities go right back to the loop for another batch
      normalizedKeys.addAll(internRes.getDeferredList());

      // With no unsent keys left, no further request is made and the loop ends after this batch.
      if (normalizedKeys.isEmpty()) {
        internRpc = null;
      } else {
        internReq = createInternRequest(readOptions, normalizedKeys);
        internRpc = internService.call(LOOKUP_RPC_SPEC, internReq);
      }

      // Missing results are added without being charged against the byte budget.
      res.addAllMissing(Lists.transform(internRes.getMissingList(), resultTransform));

      // Apply the response transform, and add as many of those entities to our response as
      // will fit.  Entities that don't fit are returned as deferred and no further
      // lookup batches are requested.
      for (DatastoreV4.EntityResult found : Lists.transform(internRes.getFoundList(), resultTransform)) {
        // The key was already paid for up front, so only the rest of the result is charged. A
        // 500-byte result with a 42-byte key costs 458.
        int nonKeyBytes =
            CodedOutputStream.computeMessageSize(DatastoreService.LookupResponse.FOUND_FIELD_NUMBER,
                found) - getMaxResponseBytes(found.getEntity().getKey());
        // Later, smaller results in the same batch may still fit; the null only stops further
        // passes of the loop.
        if (nonKeyBytes > remainingApiResponseBytes) {
          if (internRpc != null) {
            // The batch already requested is never read, so its keys are returned as deferred.
            normalizedKeys.addAll(internReq.getKeyList());
          }
          internRpc = null;
          res.addDeferred(found.getEntity().getKey());
        } else {
          res.addFound(found);
          remainingApiResponseBytes -= nonKeyBytes;
        }
      }
    } while (internRpc != null);

    // Keys still unsent, and those of a batch requested but never read, are returned as deferred
    // so the caller can look them up again.
    res.addAllDeferred(normalizedKeys);

    return res.build();
  }

  /**
   * Commit a deprecated mutation, optionally within a transaction.
   */
  public DatastoreV4.CommitResponse commit(
      @Nullable ByteString transaction,
      DatastoreService.CommitRequest.Mode mode,
      @Nullable DatastoreV4.DeprecatedMutation deprecatedMutation) throws RpcException {
    DatastoreV4.CommitRequest.Builder internReq = DatastoreV4.CommitRequest.newBuilder();
    if (transaction != null) {
      internReq.setTransaction(transaction);
    }
    // Mode is set only when it differs from the v4 default, and the mapping relies on both Mode
    // enums using the same numbers.
    if (mode.getNumber() != DatastoreV4.CommitRequest.getDefaultInstance().getMode().getNumber()) {
      internReq.setMode(DatastoreV4.CommitRequest.Mode.valueOf(mode.getNumber()));
    }
    if(deprecatedMutation != null) {
      internReq.setDeprecatedMutation(deprecatedMutation);
    }

    // Blocks until the Commit RPC completes.
    return internService.call(COMMIT_RPC_SPEC, internReq.build()).getResponse();
  }

  /**
   * Commit a batch of mutations, optionally within a transaction.
   */
  public DatastoreV4.CommitResponse commit(
      @Nullable ByteString transaction,
      DatastoreService.CommitRequest.Mode mode,
      List<DatastoreV4.Mutation> mutationList) throws RpcException {
    DatastoreV4.CommitRequest.Builder internReq = DatastoreV4.CommitRequest.newBuilder();

    if (transaction != null) {
      internReq.setTransaction(transaction);
    }
    if (mode.getNumber() != DatastoreV4.CommitRequest.getDefaultInstance().getMode().getNumber()) {
      internReq.setMode(DatastoreV4.CommitRequest.Mode.valueOf(mode.getNumber()));
    }
    // All mutations go in a single request; unlike allocateIds, there is no batching here.
    internReq.addAllMutation(mutationList);
    return internService.call(COMMIT_RPC_SPEC, internReq.build()).getResponse();
  }

  /**
   * Allocate IDs for a list of incomplete keys.
   *
   * <p>
   * This method may make multiple RPCs if necessary to avoid frontend RPC size limits.
   */
  public DatastoreService.AllocateIdsResponse allocateIds(
      int maxKeysPerBatch, List<EntityV4.Key> keys) throws RpcException {
    // Issue all batches before waiting for any of the responses.
    List<InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.AllocateIdsResponse>> futures =
        Lists.newArrayListWithExpectedSize(keys.size() / maxKeysPerBatch + 1);
    // maxKeysPerBatch must be positive, because zero fails at the division above. For 1200 keys in
    // batches of 500, the ranges are [0,500), [500,1000) and [1000,1200), giving three RPCs. An
    // empty list makes no RPC and returns an empty response.
    for (int fromIndex = 0; fromIndex < keys.size(); fromIndex += maxKeysPerBatch) {
      int toIndex = Math.min(keys.size(), fromIndex + maxKeysPerBatch);

      DatastoreV4.AllocateIdsRequest internReq =
          DatastoreV4.AllocateIdsRequest.newBuilder()
              .addAllAllocate(keys.subList(fromIndex, toIndex))
              .build();
      futures.add(internService.call(ALLOC_RPC_SPEC, internReq));
    }

    DatastoreService.AllocateIdsResponse.Builder res =
        DatastoreService.AllocateIdsResponse.newBuilder();
    // Responses are read in the order the batches were issued, so allocated keys follow batch
    // order.
    for (InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.AllocateIdsResponse> future
        : futures) {
      res.addAllKey(future.getResponse().getAllocatedList());
    }
    return res.build();
  }

  /** Roll back a specific Intern transaction. */
  public void rollback(ByteString transaction) throws RpcException {
    DatastoreV4.RollbackRequest req = DatastoreV4.RollbackRequest
            .newBuilder().setTransaction(transaction).build();
    // The response is fetched only to block and surface errors; its content is ignored.
    internService.call(ROLLBACK_RPC_SPEC, req).getResponse();
  }

  /** Return value of a runQuery request that also contains the last key for that query result. */
  public static final class QueryResponseKey {
    private final DatastoreService.RunQueryResponse response;
    private final EntityV4.Key lastKey;

    QueryResponseKey(DatastoreService.RunQueryResponse response, EntityV4.Key lastKey) {
      this.response = response;
      this.lastKey = lastKey;
    }

    /**
     * Returns the query response.
     */
    public DatastoreService.RunQueryResponse getQueryResponse() {
      return response;
    }

    /**
     * Returns the key of the last result in the response, or null when it holds none.
     */
    public EntityV4.Key getLastKey() {
      return lastKey;
    }
  }

  /** Run a query, filtering results with the predicate and limiting the response size. */
  public QueryResponseKey runQuery(
      RpcHandler.CallOptions options,
      Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform,
      DatastoreV4.RunQueryRequest req,
      Predicate<? super DatastoreV4.EntityResult> predicate) throws RpcException {
    // A null predicate fails here, before any RPC is made.
    Preconditions.checkNotNull(predicate);

    // Query and synchronously run to first batch.
    DatastoreService.RunQueryResponse.Builder res =
        DatastoreService.RunQueryResponse.newBuilder();
    DatastoreV4.QueryResultBatch.Builder batch = res.getBatchBuilder();

    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.RunQueryResponse> internRpc =
        internService.call(RUNQUERY_RPC_SPEC, req);
    // The first batch is fetched synchronously; its query handle is needed for every continuation.
    DatastoreV4.RunQueryResponse initialInternResp = internRpc.getResponse();

    DatastoreV4.QueryResultBatch internBatch = initialInternResp.getBatch();
    // First batch provides the type for all results.
    batch.setEntityResultType(internBatch.getEntityResultType());

    DatastoreV4.ContinueQueryRequest continueReq = DatastoreV4.ContinueQueryRequest.newBuilder()
        .setQueryHandle(initialInternResp.getQueryHandle())
        .build();

    // Stays null when the response holds no result.
    EntityV4.Key lastEntityKey = null;

    int totalResultBytes = 0;
    int skippedResults = 0;
    batchLoop:
    while (true) {
      // The next batch is requested before this one is filtered, so the two overlap.
      InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.ContinueQueryResponse> nextRpc =
          internBatch.getMoreResults() == DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED
              ? internService.call(CONTINUE_RPC_SPEC, continueReq) : null;

      List<DatastoreV4.EntityResult> results = Lists.newArrayListWithCapacity(internBatch.getEntityResultCount());
      for (DatastoreV4.EntityResult result
          : Lists.transform(internBatch.getEntityResultList(), resultTransform)) {
        try {
          if (!predicate.apply(result)) {
            ++skippedResults;
            continue;
          }
        } catch (RuntimeException e) {
          // Predicate.apply cannot throw checked exceptions, so an RpcException arrives wrapped
          // and is unwrapped here. Any other runtime exception propagates unchanged.
          if (e.getCause() instanceof RpcException) {
            // Provide proper feedback by turning certain compound exceptions into their components.
            throw (RpcException) e.getCause();
          }
          throw e;
        }

        // Sized as an entity_result of the batch, including tag and length; only accepted results
        // are charged.
        int resultBytes =
            CodedOutputStream.computeMessageSize(
                DatastoreV4.QueryResultBatch.ENTITY_RESULT_FIELD_NUMBER, result);
        // A result that lands exactly on the limit is accepted. With a limit of 1000 and 900 used,
        // a 100-byte result fits and a 101-byte one stops the query.
        if (totalResultBytes + resultBytes <= options.getMaxResponseBytes()) {
          totalResultBytes += resultBytes;
          results.add(result);
        } else {
          // Response is full; report that more results remain.
          batch.setMoreResults(DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED);
          break batchLoop;
        }
      }

      // Server-side skips and predicate rejections are reported together.
      skippedResults += internBatch.getSkippedResults();
      batch.addAllEntityResult(results);
      if (!results.isEmpty()) {
        // Only results that go into the response count, so a batch cut short leaves it as it was.
        lastEntityKey = results.get(results.size() - 1).getEntity().getKey();
      }
      // Overwritten on every batch, so the cursor from the last fully processed batch is the one
      // returned.
      batch.setEndCursor(internBatch.getEndCursor());

      // Wait for the next batch if one was requested.
      if (nextRpc != null) {
        internBatch = nextRpc.getResponse().getBatch();
      } else {
        // With no further batch requested, the final batch's more-results state is passed through.
        batch.setMoreResults(internBatch.getMoreResults());
        break;
      }
    }

    // Left unset when zero, so the field stays absent from the response.
    if (skippedResults > 0) {
      batch.setSkippedResults(skippedResults);
    }

    return new QueryResponseKey(res.build(), lastEntityKey);
  }

  /**
   * Encoded size of the key as a deferred key of the response, including its tag and length
   * prefix.
   */
  private int getMaxResponseBytes(EntityV4.Key key) {
    return CodedOutputStream.computeMessageSize(
        DatastoreService.LookupResponse.DEFERRED_FIELD_NUMBER, key);
  }

  /** Convert to a v4 request, sublisting the keyList if necessary. */
  private DatastoreV4.LookupRequest createInternRequest(
      @Nullable DatastoreV4.ReadOptions readOptions, List<EntityV4.Key> keyList) {
    DatastoreV4.LookupRequest.Builder req = DatastoreV4.LookupRequest.newBuilder();
    if (readOptions != null) {
      req.setReadOptions(readOptions);
    }

    // subList returns a view, so clearing it below removes exactly the sent keys from keyList.
    List<EntityV4.Key> limitedKeyList =
        (keyList.size() <= INTERN_MAX_KEYS_PER_REQUEST)
            ? keyList
            : keyList.subList(0, INTERN_MAX_KEYS_PER_REQUEST);

    // The keys must be copied into the request before the clear below, otherwise the request would
    // be empty.
    req.addAllKey(limitedKeyList);
    // Removes the sent keys from keyList.
    limitedKeyList.clear();

    return req.build();
  }
}
