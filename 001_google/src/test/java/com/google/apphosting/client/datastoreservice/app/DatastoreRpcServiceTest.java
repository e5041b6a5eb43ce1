/*
 * Drives the datastore RPC handlers end to end. Each test calls a handler from a ServiceRegistry
 * by its "/datastore/<version>/<method>" path, and the handler reaches an in-memory datastore
 * through the "datastore_v4" backend registered with ApiProxy. The backend wrapper records each
 * method name it receives in calls, so a test can count the backend calls one RPC made after
 * clearing the list. Every call passes a byte limit through RpcHandler.CallOptions: most use MAX,
 * and some use smaller or larger limits to make lookups defer results and queries stop early.
 * Writes go through upsert or commit before the reads that check them.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appengine.repackaged.com.google.common.base.Functions;
import com.google.appengine.repackaged.com.google.common.base.Predicates;
import com.google.appengine.repackaged.com.google.common.collect.ImmutableSet;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.ErrorProto;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.client.serviceapp.ServiceRegistry;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.PartitionId;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.datastore.InMemoryDatastoreV4;

public class DatastoreRpcServiceTest {
  /**
   * One mebibyte, 1 << 20 = 1,048,576 bytes, and the default response byte limit; the large-entity
   * query case sizes its values and limit against it.
   */
  private static final int MAX = 1 << 20;
  /**
   * Backend method names in call order, such as "Lookup" or "ContinueQuery"; tests clear it right
   * before the RPC whose backend calls they count.
   */
  private final List<String> calls = new ArrayList<>();
  /**
   * JUnit 4 makes a new test instance for each test method, so each test gets its own registry and
   * its own calls list.
   */
  private final ServiceRegistry registry = new ServiceRegistry();

  @Before
  public void setUp() {
    // A new store for each test, so no data written in one test is seen by another; the lambda
    // below captures it.
    final InMemoryDatastoreV4 backend = new InMemoryDatastoreV4();
    ApiProxy.registerBackend("datastore_v4", (method, request) -> {
      // The method name is recorded before forwarding, so a call is counted even when the store
      // then throws.
      calls.add(method);
      return backend.makeSyncCall(method, request);
    });
    // The service is registered for the "test-app" dataset; the lookup test later checks that
    // found keys carry it as their partition's dataset id.
    new DatastoreRpcService("test-app").registerService(registry);
  }

  @SuppressWarnings("unchecked")
  private <S extends MessageLite> S call(String path, MessageLite req, int maxBytes)
      throws RpcException {
    // The cast is unchecked: the caller's assigned type picks S, so a wrong type fails only at
    // that assignment, with ClassCastException.
    RpcHandler<MessageLite, S> handler =
        (RpcHandler<MessageLite, S>) registry.getHandler("/datastore/" + path);
    return handler.call(new RpcHandler.CallOptions(maxBytes), req);
  }

  private static Key key(long id) {
    // A complete key with one path element of kind "Task" and the given numeric id, and no
    // partition id set.
    return Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind("Task").setId(id))
        .build();
  }

  private static Value string(String s) {
    return Value.newBuilder().setStringValue(s).build();
  }

  /**
   * Upserts ids from through to, both inclusive, each with property "s" set to s, in one
   * non-transactional commit; upsert(1, 3, ...) writes three entities.
   */
  private DatastoreService.CommitResponse upsert(int from, int to, String s) throws RpcException {
    DatastoreService.CommitRequest.Builder req = DatastoreService.CommitRequest.newBuilder()
        .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL);
    for (int id = from; id <= to; id++) {
      req.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT).getEntityBuilder()
          .setKey(key(id)).addPropertyBuilder().setName("s").setValue(string(s));
    }
    return call("v1beta2/commit", req.build(), MAX);
  }

  /**
   * Keys from through to, inclusive and in order; lookupRequest(1, 700) holds 700 keys.
   */
  private DatastoreService.LookupRequest lookupRequest(int from, int to) {
    DatastoreService.LookupRequest.Builder req = DatastoreService.LookupRequest.newBuilder();
    for (int id = from; id <= to; id++) {
      req.addKey(key(id));
    }
    return req.build();
  }

  @Test
  public void lookupFindsMissesBatchesAndDefers() throws RpcException {
    // %200s pads "x" to a 200-character string, which gives each entity a known size for the
    // byte-limited lookup below.
    DatastoreService.CommitResponse commit = upsert(1, 3, String.format("%200s", "x"));
    assertEquals(3, commit.getMutationResultCount());
    assertTrue(commit.getMutationResult(2).getNewVersion() > 0);

    calls.clear();
    // Keys 1 to 3 exist and 4 to 700 don't, so 3 found plus 697 missing cover all 700 keys, read
    // in three backend calls.
    DatastoreService.LookupRequest req = lookupRequest(1, 700);
    DatastoreService.LookupResponse res = call("v1beta2/lookup", req, MAX);
    assertEquals(3, res.getFoundCount());
    assertEquals("test-app", res.getFound(0).getEntity().getKey().getPartitionId().getDatasetId());
    assertEquals(697, res.getMissingCount());
    assertEquals(Collections.nCopies(3, "Lookup"), calls);

    // Room for every key and one found entity: the other entities, and all keys of the batches
    // not read, come back deferred.
    int keyBytes = 0;
    for (Key key : req.getKeyList()) {
      // computeMessageSize counts the tag for field 3 and the length prefix as well as the key.
      // The partition id is set first because found keys come back with it, so the sum matches the
      // bytes each returned key takes.
      keyBytes += CodedOutputStream.computeMessageSize(3, key.toBuilder()
          .setPartitionId(res.getFound(0).getEntity().getKey().getPartitionId()).build());
    }
    // 300 bytes past the keys fits one 200-character entity but not two. The counts still cover
    // all 700 keys: 1 found + 297 missing + 402 deferred.
    res = call("v1beta2/lookup", req, keyBytes + 300);
    assertEquals(1, res.getFoundCount());
    assertEquals(297, res.getMissingCount());
    assertEquals(402, res.getDeferredCount());
  }

  @Test
  public void blindWriteOnV1beta1ReadsBackInV1beta3Format() throws RpcException {
    // indexed = false is the old way to mark a value unindexed; the v1beta3 read below expects
    // exclude_from_indexes set and indexed left unset.
    Value unindexed = string("note").toBuilder().setIndexed(false).build();
    // A multi-valued property in the deprecated form, a multi flag plus repeated deprecated
    // values, expected back as one value holding a list.
    Property list = Property.newBuilder().setName("tags").setDeprecatedMulti(true)
        .addDeprecatedValue(string("a")).addDeprecatedValue(string("b")).build();
    // The "child" property nests the same list inside an entity value, so the conversion has to
    // reach into nested entities too.
    Entity entity = Entity.newBuilder().setKey(key(7)).addProperty(list)
        .addProperty(Property.newBuilder().setName("note").addDeprecatedValue(unindexed))
        .addProperty(Property.newBuilder().setName("child").addDeprecatedValue(Value.newBuilder()
            .setEntityValue(Entity.newBuilder().addProperty(list))))
        .build();
    DatastoreService.BlindWriteResponse written = call("v1beta1/blindWrite",
        DatastoreService.BlindWriteRequest.newBuilder().setDeprecatedMutation(
            DatastoreV4.DeprecatedMutation.newBuilder().addUpsert(entity)).build(), MAX);
    assertEquals(1, written.getDeprecatedMutationResult().getVersionCount());
    // blindWrite has a handler under v1beta1 but none under v1beta2.
    assertNull(registry.getHandler("/datastore/v1beta2/blindWrite"));

    // Read in a different API version from the one it was written in; the index-based checks below
    // rely on properties coming back in the order they were written.
    DatastoreService.LookupResponse res = call("v1beta3/lookup", lookupRequest(7, 7), MAX);
    Entity found = res.getFound(0).getEntity();
    Value tags = Value.newBuilder().addListValue(string("a")).addListValue(string("b")).build();
    assertEquals(tags, found.getProperty(0).getValue());
    assertTrue(found.getProperty(1).getValue().getExcludeFromIndexes());
    assertFalse(found.getProperty(1).getValue().hasIndexed());
    assertEquals(tags,
        found.getProperty(2).getValue().getEntityValue().getProperty(0).getValue());
  }

  @Test
  public void runQueryReadsEveryBatch() throws RpcException {
    upsert(1, 25, "x");
    DatastoreService.RunQueryRequest.Builder req = DatastoreService.RunQueryRequest.newBuilder();
    req.getQueryBuilder().setKind("Task");
    // All 25 entities come back in one response, yet the backend saw ContinueQuery, so the handler
    // read more than one backend batch and joined them.
    DatastoreService.RunQueryResponse res = call("v1/runQuery", req.build(), MAX);
    assertEquals(25, res.getBatch().getEntityResultCount());
    assertFalse(res.getBatch().getEndCursor().isEmpty());
    assertEquals(DatastoreV4.QueryResultBatch.MoreResultsType.NO_MORE_RESULTS,
        res.getBatch().getMoreResults());
    assertTrue(calls.contains("ContinueQuery"));

    // The builder is reused, so this run keeps kind "Task" and adds only the offset: 25 − 5 = 20
    // results.
    req.getQueryBuilder().setOffset(5);
    DatastoreService.RunQueryResponse skipped = call("v1/runQuery", req.build(), MAX);
    assertEquals(20, skipped.getBatch().getEntityResultCount());
    assertEquals(5, skipped.getBatch().getSkippedResults());

    // clearQuery drops the structured query, so the GQL string is the only query sent; it must
    // return the same results in the same order.
    req.clearQuery().getGqlQueryBuilder().setQueryString("SELECT * FROM Task");
    DatastoreService.RunQueryResponse gql = call("v1/runQuery", req.build(), MAX);
    assertEquals(res.getBatch().getEntityResultList(), gql.getBatch().getEntityResultList());

    // A byte limit that stops the query inside its second batch returns the first batch, and the
    // last key of what it returns.
    int resultBytes = CodedOutputStream.computeMessageSize(2, res.getBatch().getEntityResult(0));
    DatastoreV4.RunQueryRequest v4 = DatastoreV4.RunQueryRequest.newBuilder()
        .setPartitionId(PartitionId.newBuilder().setDatasetId("test-app"))
        .setQuery(DatastoreV4.Query.newBuilder().setKind("Task")).build();
    // Calls the client directly rather than through the registry, so the test can see the last key
    // it reports alongside the cut response.
    DatastoreClient.QueryResponseKey cut = new DatastoreClient(new InternDatastoreRpcService())
        .runQuery(new RpcHandler.CallOptions(15 * resultBytes),
            Functions.<DatastoreV4.EntityResult>identity(), v4, Predicates.alwaysTrue());
    List<DatastoreV4.EntityResult> first = cut.getQueryResponse().getBatch().getEntityResultList();
    assertEquals(InMemoryDatastoreV4.BATCH_SIZE, first.size());
    assertEquals(first.get(first.size() - 1).getEntity().getKey(), cut.getLastKey());

    // Results too large for one response end it with a cursor that the next query goes on from.
    DatastoreService.CommitRequest.Builder big = DatastoreService.CommitRequest.newBuilder()
        .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL);
    for (int id = 1; id <= 5; id++) {
      // Each value is 1,100,000 characters, a little over MAX, and is marked unindexed.
      big.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT).getEntityBuilder()
          .setKey(Key.newBuilder().addPathElement(
              Key.PathElement.newBuilder().setKind("Big").setId(id)))
          .addPropertyBuilder().setName("s").setValue(string(String.format("%1100000s", "x"))
              .toBuilder().setIndexed(false));
    }
    call("v1beta2/commit", big.build(), MAX);
    // clearGqlQuery drops the GQL query set above, so the structured query of kind "Big" is what
    // runs.
    req.clearGqlQuery().getQueryBuilder().setKind("Big");
    // With 4 * MAX = 4,194,304 bytes, three entities of about 1.1 MB fit (about 3.3 MB) and a
    // fourth would not, so 3 come back along with an end cursor.
    DatastoreService.RunQueryResponse head = call("v1/runQuery", req.build(), 4 * MAX);
    assertEquals(3, head.getBatch().getEntityResultCount());
    // Only the start cursor changes, so the query resumes where head stopped and returns the other
    // 2 of the 5.
    req.getQueryBuilder().setStartCursor(head.getBatch().getEndCursor());
    DatastoreService.RunQueryResponse tail = call("v1/runQuery", req.build(), 4 * MAX);
    assertEquals(2, tail.getBatch().getEntityResultCount());

    // A filter's key value finds the entities whose property holds it, in a list too.
    Key u1 = Key.newBuilder().addPathElement(
        Key.PathElement.newBuilder().setKind("User").setName("u1")).build();
    Value owner = Value.newBuilder().setKeyValue(u1).build();
    DatastoreService.CommitRequest.Builder refs = DatastoreService.CommitRequest.newBuilder()
        .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL);
    for (int id = 1; id <= 2; id++) {
      // Ref 1 holds u1 inside a list and Ref 2 holds a Task key, so only Ref 1 should match an
      // owner filter on u1.
      Value value = id == 1 ? Value.newBuilder().addListValue(owner).build()
          : Value.newBuilder().setKeyValue(key(id)).build();
      refs.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT).getEntityBuilder()
          .setKey(Key.newBuilder().addPathElement(
              Key.PathElement.newBuilder().setKind("Ref").setId(id)))
          .addPropertyBuilder().setName("owner").setValue(value);
    }
    // Written through v1beta3 and read back through v1.
    call("v1beta3/commit", refs.build(), MAX);
    // The query is cleared first so that the earlier start cursor and kind don't carry over into
    // the filter query.
    req.clearQuery().getQueryBuilder().setKind("Ref").getPropertyFilterBuilder()
        .setPropertyName("owner").setOperator(DatastoreV4.PropertyFilter.Operator.EQUAL)
        .setValue(owner);
    DatastoreService.RunQueryResponse owned = call("v1/runQuery", req.build(), MAX);
    assertEquals(1, owned.getBatch().getEntityResultCount());
    assertEquals(1, owned.getBatch().getEntityResult(0).getEntity().getKey().getPathElement(0)
        .getId());
  }

  /**
   * Starts a transaction from an empty request and returns its handle for a later commit or
   * rollback.
   */
  private ByteString begin() throws RpcException {
    DatastoreService.BeginTransactionResponse res = call("v1beta2/beginTransaction",
        DatastoreService.BeginTransactionRequest.getDefaultInstance(), MAX);
    return res.getTransaction();
  }

  @Test
  public void rolledBackTransactionCannotCommit() throws RpcException {
    DatastoreService.CommitRequest.Builder commit = DatastoreService.CommitRequest.newBuilder()
        .setTransaction(begin());
    commit.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT).getEntityBuilder()
        .setKey(key(1));
    call("v1beta2/commit", commit.build(), MAX);
    DatastoreService.LookupResponse res = call("v1beta2/lookup", lookupRequest(1, 1), MAX);
    assertEquals(1, res.getFoundCount());

    // A second transaction, rolled back before use. The builder keeps its upsert and only swaps
    // the handle, so the failing commit differs from the first one only there.
    ByteString rolledBack = begin();
    call("v1beta2/rollback",
        DatastoreService.RollbackRequest.newBuilder().setTransaction(rolledBack).build(), MAX);
    try {
      call("v1beta2/commit", commit.setTransaction(rolledBack).build(), MAX);
      fail();
    } catch (RpcException e) {
      assertEquals(Code.INVALID_ARGUMENT, e.getCode());
    }
  }

  @Test
  public void allocateIdsCompletesKeysInBatches() throws RpcException {
    // An incomplete key written gets an id that no stored entity has.
    upsert(1, 3, "x");
    DatastoreService.CommitRequest.Builder insert = DatastoreService.CommitRequest.newBuilder()
        .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL);
    insert.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.INSERT).getEntityBuilder()
        .getKeyBuilder().addPathElementBuilder().setKind("Task");
    DatastoreService.CommitResponse inserted = call("v1beta2/commit", insert.build(), MAX);
    // The > 3 check covers the three ids written just above.
    assertTrue(inserted.getMutationResult(0).getKey().getPathElement(0).getId() > 3);

    calls.clear();
    DatastoreService.AllocateIdsRequest.Builder req = DatastoreService.AllocateIdsRequest.newBuilder();
    // 1200 incomplete keys of kind "Task". The set copy drops duplicates, so a size of 1200 means
    // every completed key is distinct, and the backend must see exactly three AllocateIds calls.
    for (int i = 0; i < 1200; i++) {
      req.addKeyBuilder().addPathElementBuilder().setKind("Task");
    }
    DatastoreService.AllocateIdsResponse res = call("v1beta3/allocateIds", req.build(), MAX);
    assertEquals(1200, ImmutableSet.copyOf(res.getKeyList()).size());
    assertEquals(Collections.nCopies(3, "AllocateIds"), calls);
  }

  @Test
  public void badKeysAndBackendErrorsAreRefused() throws RpcException {
    // A path element with an id but no kind.
    Key noKind = Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setId(1)).build();
    // An ancestor element with a kind but neither id nor name, above a complete Task element.
    Key badAncestor = Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind("Task"))
        .addPathElement(key(1).getPathElement(0)).build();
    DatastoreService.CommitRequest.Builder noEntityKey = DatastoreService.CommitRequest.newBuilder();
    // An upsert whose entity is present but has no key.
    noEntityKey.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT)
        .setEntity(Entity.getDefaultInstance());
    // An upsert without its entity, and a delete without its key.
    DatastoreService.CommitRequest.Builder noEntity = DatastoreService.CommitRequest.newBuilder();
    noEntity.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.UPSERT).setKey(key(1));
    DatastoreService.CommitRequest.Builder noKey = DatastoreService.CommitRequest.newBuilder();
    noKey.addMutationBuilder().setOp(DatastoreV4.Mutation.Operation.DELETE)
        .getEntityBuilder().setKey(key(1));
    // Each case pairs a handler path with a request that the handler must reject with
    // INVALID_ARGUMENT.
    Object[][] cases = {
        {"v1/lookup", DatastoreService.LookupRequest.newBuilder().addKey(noKind).build()},
        {"v1/lookup", DatastoreService.LookupRequest.newBuilder().addKey(badAncestor).build()},
        {"v1/commit", noEntityKey.build()},
        {"v1/commit", noEntity.build()},
        {"v1/commit", noKey.build()}};
    for (Object[] c : cases) {
      try {
        call((String) c[0], (MessageLite) c[1], MAX);
        fail();
      } catch (RpcException e) {
        assertEquals(Code.INVALID_ARGUMENT, e.getCode());
      }
    }
    // makeError builds an error response without any backend call; its header carries one
    // ErrorProto with the code domain, the code's name and the message.
    DatastoreService.CommitResponse error = (DatastoreService.CommitResponse)
        registry.getHandler("/datastore/v1/commit").makeError(Code.INVALID_ARGUMENT, "bad");
    assertEquals(ErrorProto.newBuilder().setDomain("util.error.Code").setCode("INVALID_ARGUMENT")
        .setExternalErrorMessage("bad").build(), error.getHeader().getErrors().getError(0));

    // A backend error code that is no canonical one comes back as UNKNOWN.
    ApiProxy.registerBackend("datastore_v4", (method, request) -> {
      throw new ApiProxy.ApplicationException(99, "odd");
    });
    try {
      // beginTransaction needs no request fields, so it goes straight to the failing backend.
      call("v1/beginTransaction", DatastoreService.BeginTransactionRequest.getDefaultInstance(), MAX);
      fail();
    } catch (RpcException e) {
      assertEquals(Code.UNKNOWN, e.getCode());
    }
  }
}
