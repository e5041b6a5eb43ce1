// Stand-in for the Datastore v4 backend, holding everything in memory: entities with versions,
// lookups, queries by kind with a property filter, offset and limit answered in batches of at most
// 10 results or 1 MiB behind a query handle, transactions (committed data is their view) and id
// allocation. It answers the `datastore_v4` calls of DatastoreClient once registered with
// ApiProxy.registerBackend("datastore_v4", new InMemoryDatastoreV4()).
package stubs.datastore;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.DatastoreV4.Mutation;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch;
import com.google.apphosting.datastore.EntityV4;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.Value;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InMemoryDatastoreV4 implements ApiProxy.Delegate {
  /** Query results per batch; the batches after the first come through ContinueQuery. */
  public static final int BATCH_SIZE = 10;

  /** A query batch ends once its results hold this many bytes. */
  private static final int BATCH_BYTES = 1 << 20;

  /** Found entities per Lookup call; the keys after them come back as deferred. */
  public static final int LOOKUP_MAX_FOUND = 100;

  /** The only GQL understood: every entity of one kind. */
  private static final Pattern SELECT_ALL =
      Pattern.compile("\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE);

  /**
   * Key order: dataset id, namespace, then path elements one by one (kind, ids before names, id,
   * name), a shorter path first.
   */
  private static final Comparator<Key> KEY_ORDER = (a, b) -> {
    int c = a.getPartitionId().getDatasetId().compareTo(b.getPartitionId().getDatasetId());
    if (c == 0) {
      c = a.getPartitionId().getNamespace().compareTo(b.getPartitionId().getNamespace());
    }
    for (int i = 0; c == 0 && i < Math.min(a.getPathElementCount(), b.getPathElementCount()); i++) {
      Key.PathElement x = a.getPathElement(i);
      Key.PathElement y = b.getPathElement(i);
      c = x.getKind().compareTo(y.getKind());
      if (c == 0) {
        c = Boolean.compare(x.hasName(), y.hasName());
      }
      if (c == 0) {
        c = Long.compare(x.getId(), y.getId());
      }
      if (c == 0) {
        c = x.getName().compareTo(y.getName());
      }
    }
    return c != 0 ? c : Integer.compare(a.getPathElementCount(), b.getPathElementCount());
  };

  /** Each stored entity with the version of the commit that last wrote it, in key order. */
  private TreeMap<Key, EntityResult> entities = new TreeMap<>(KEY_ORDER);

  /** Handles of the transactions begun and not yet committed or rolled back. */
  private final Set<ByteString> liveTransactions = new HashSet<>();

  /** The batches still to be fetched by ContinueQuery, by query handle. */
  private final Map<ByteString, Deque<QueryResultBatch>> queries = new HashMap<>();

  private long lastVersion;
  private long lastId;
  private long lastTransaction;
  private long lastQuery;

  @Override
  public synchronized byte[] makeSyncCall(String methodName, byte[] request)
      throws ApiProxy.ApplicationException {
    try {
      switch (methodName) {
        case "Lookup":
          return lookup(DatastoreV4.LookupRequest.parseFrom(request)).toByteArray();
        case "RunQuery":
          return runQuery(DatastoreV4.RunQueryRequest.parseFrom(request)).toByteArray();
        case "ContinueQuery":
          return continueQuery(DatastoreV4.ContinueQueryRequest.parseFrom(request)).toByteArray();
        case "BeginTransaction":
          DatastoreV4.BeginTransactionRequest.parseFrom(request);
          ByteString transaction = ByteString.copyFromUtf8("transaction-" + ++lastTransaction);
          liveTransactions.add(transaction);
          return DatastoreV4.BeginTransactionResponse.newBuilder()
              .setTransaction(transaction).build().toByteArray();
        case "Commit":
          return commit(DatastoreV4.CommitRequest.parseFrom(request)).toByteArray();
        case "Rollback":
          endTransaction(DatastoreV4.RollbackRequest.parseFrom(request).getTransaction());
          return DatastoreV4.RollbackResponse.getDefaultInstance().toByteArray();
        case "AllocateIds":
          return allocateIds(DatastoreV4.AllocateIdsRequest.parseFrom(request)).toByteArray();
        default:
          throw error(Codes.Code.UNIMPLEMENTED, "Unknown method " + methodName);
      }
    } catch (InvalidProtocolBufferException e) {
      throw error(Codes.Code.INVALID_ARGUMENT, "Malformed " + methodName + " request: "
          + e.getMessage());
    }
  }

  /** Found and missing results in the order of the keys, deferring those after the limit. */
  private DatastoreV4.LookupResponse lookup(DatastoreV4.LookupRequest request) {
    checkReadOptions(request.getReadOptions());
    DatastoreV4.LookupResponse.Builder response = DatastoreV4.LookupResponse.newBuilder();
    for (Key key : request.getKeyList()) {
      if (response.getFoundCount() == LOOKUP_MAX_FOUND) {
        response.addDeferred(key);
      } else if (entities.containsKey(key)) {
        response.addFound(entities.get(key));
      } else {
        response.addMissing(
            EntityResult.newBuilder().setEntity(EntityV4.Entity.newBuilder().setKey(key)));
      }
    }
    return response.build();
  }

  /** Runs the whole query now and keeps the batches after the first for ContinueQuery. */
  private DatastoreV4.RunQueryResponse runQuery(DatastoreV4.RunQueryRequest request)
      throws InvalidProtocolBufferException {
    checkReadOptions(request.getReadOptions());
    DatastoreV4.Query query = request.getQuery();
    if (request.hasGqlQuery()) {
      Matcher matcher = SELECT_ALL.matcher(request.getGqlQuery().getQueryString());
      if (!matcher.matches()) {
        throw error(Codes.Code.INVALID_ARGUMENT,
            "Unsupported GQL query: " + request.getGqlQuery().getQueryString());
      }
      query = DatastoreV4.Query.newBuilder().setKind(matcher.group(1)).build();
    }
    DatastoreV4.PropertyFilter filter = query.getPropertyFilter();
    int filterType = type(filter.getValue());
    if (query.hasPropertyFilter() && (filterType == 0 || (filterType == Value.KEY_VALUE_FIELD_NUMBER
        && filter.getOperator() != DatastoreV4.PropertyFilter.Operator.EQUAL))) {
      throw error(Codes.Code.INVALID_ARGUMENT,
          "Unsupported property filter: " + TextFormat.printer().shortDebugString(filter));
    }

    // The start cursor is the key of the last result before it.
    NavigableMap<Key, EntityResult> scanned = query.getStartCursor().isEmpty()
        ? entities : entities.tailMap(Key.parseFrom(query.getStartCursor()), false);
    List<EntityResult> matches = new ArrayList<>();
    for (Map.Entry<Key, EntityResult> entry : scanned.entrySet()) {
      Key key = entry.getKey();
      if (key.getPartitionId().equals(request.getPartitionId())
          && key.getPathElementCount() > 0
          && key.getPathElement(key.getPathElementCount() - 1).getKind().equals(query.getKind())
          && (!query.hasPropertyFilter() || matches(filter, entry.getValue().getEntity()))) {
        matches.add(entry.getValue());
      }
    }

    int skipped = Math.min(query.getOffset(), matches.size());
    int end = query.hasLimit() ? Math.min(matches.size(), skipped + query.getLimit())
        : matches.size();
    QueryResultBatch.MoreResultsType last = end < matches.size()
        ? QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_LIMIT
        : QueryResultBatch.MoreResultsType.NO_MORE_RESULTS;
    ByteString position = skipped > 0 ? cursor(matches.get(skipped - 1)) : query.getStartCursor();
    List<EntityResult> results = matches.subList(skipped, end);
    Deque<QueryResultBatch> batches = new ArrayDeque<>();
    int from = 0;
    do {
      int to = from;
      int bytes = 0;
      while (to < results.size() && to - from < BATCH_SIZE && bytes < BATCH_BYTES) {
        bytes += results.get(to++).getSerializedSize();
      }
      List<EntityResult> batch = results.subList(from, to);
      if (!batch.isEmpty()) {
        position = cursor(batch.get(batch.size() - 1));
      }
      batches.add(QueryResultBatch.newBuilder()
          .setEntityResultType(EntityResult.ResultType.FULL)
          .addAllEntityResult(batch)
          .setEndCursor(position)
          .setMoreResults(to < results.size()
              ? QueryResultBatch.MoreResultsType.NOT_FINISHED : last)
          .setSkippedResults(from == 0 ? skipped : 0)
          .build());
      from = to;
    } while (from < results.size());

    ByteString handle = ByteString.copyFromUtf8("query-" + ++lastQuery);
    DatastoreV4.RunQueryResponse response = DatastoreV4.RunQueryResponse.newBuilder()
        .setBatch(batches.remove())
        .setQueryHandle(handle)
        .build();
    if (!batches.isEmpty()) {
      queries.put(handle, batches);
    }
    return response;
  }

  /** The next batch of a query; its handle is forgotten after the last one. */
  private DatastoreV4.ContinueQueryResponse continueQuery(
      DatastoreV4.ContinueQueryRequest request) {
    Deque<QueryResultBatch> batches = queries.get(request.getQueryHandle());
    if (batches == null) {
      throw error(Codes.Code.INVALID_ARGUMENT, "Unknown query handle");
    }
    QueryResultBatch batch = batches.remove();
    if (batches.isEmpty()) {
      queries.remove(request.getQueryHandle());
    }
    return DatastoreV4.ContinueQueryResponse.newBuilder().setBatch(batch).build();
  }

  /**
   * Applies every mutation of the request to a copy of the entities, and keeps the copy only when
   * all of them succeed. Every entity written gets the commit's version.
   */
  private DatastoreV4.CommitResponse commit(DatastoreV4.CommitRequest request) {
    if (request.hasTransaction()) {
      endTransaction(request.getTransaction());
    }
    TreeMap<Key, EntityResult> staged = new TreeMap<>(entities);
    long version = lastVersion + 1;
    int updates = 0;
    DatastoreV4.CommitResponse.Builder response = DatastoreV4.CommitResponse.newBuilder();
    for (Mutation mutation : request.getMutationList()) {
      Key key = mutation.getKey();
      if (mutation.getOp() == Mutation.Operation.DELETE ? !mutation.hasKey()
          : !mutation.hasEntity()) {
        throw error(Codes.Code.INVALID_ARGUMENT, "Mutation without the key or entity of its op: "
            + TextFormat.printer().shortDebugString(mutation));
      } else if (mutation.getOp() == Mutation.Operation.DELETE) {
        updates += staged.remove(key) != null ? 1 : 0;
      } else {
        key = put(staged, mutation.getOp(), mutation.getEntity(), version);
        updates++;
      }
      response.addMutationResult(
          DatastoreV4.MutationResult.newBuilder().setKey(key).setNewVersion(version));
    }
    if (request.hasDeprecatedMutation()) {
      DatastoreV4.DeprecatedMutation mutation = request.getDeprecatedMutation();
      DatastoreV4.DeprecatedMutationResult.Builder result =
          response.getDeprecatedMutationResultBuilder();
      for (EntityV4.Entity entity : mutation.getUpsertList()) {
        put(staged, Mutation.Operation.UPSERT, entity, version);
      }
      for (EntityV4.Entity entity : mutation.getUpdateList()) {
        put(staged, Mutation.Operation.UPDATE, entity, version);
      }
      for (EntityV4.Entity entity : mutation.getInsertList()) {
        put(staged, Mutation.Operation.INSERT, entity, version);
      }
      for (EntityV4.Entity entity : mutation.getInsertAutoIdList()) {
        result.addInsertAutoIdKey(put(staged, Mutation.Operation.INSERT, entity, version));
      }
      int written = mutation.getUpsertCount() + mutation.getUpdateCount()
          + mutation.getInsertCount() + mutation.getInsertAutoIdCount();
      updates += written;
      for (Key key : mutation.getDeleteList()) {
        updates += staged.remove(key) != null ? 1 : 0;
      }
      for (int i = 0; i < written + mutation.getDeleteCount(); i++) {
        result.addVersion(version);
      }
      result.setIndexUpdates(updates);
    }
    entities = staged;
    lastVersion = version;
    return response.setIndexUpdates(updates).build();
  }

  /**
   * Writes the entity as INSERT, UPDATE or UPSERT does, giving an incomplete key a new id, and
   * returns its key.
   */
  private Key put(TreeMap<Key, EntityResult> staged, Mutation.Operation op,
      EntityV4.Entity entity, long version) {
    Key key = entity.getKey();
    if (op != Mutation.Operation.UPDATE && isIncomplete(key)) {
      key = withNewId(staged, key);
    }
    if (op == Mutation.Operation.UNKNOWN) {
      throw error(Codes.Code.INVALID_ARGUMENT, "Mutation without an operation");
    } else if (op == Mutation.Operation.INSERT && staged.containsKey(key)) {
      throw error(Codes.Code.ALREADY_EXISTS,
          "Entity already exists: " + TextFormat.printer().shortDebugString(key));
    } else if (op == Mutation.Operation.UPDATE && !staged.containsKey(key)) {
      throw error(Codes.Code.NOT_FOUND,
          "No entity to update: " + TextFormat.printer().shortDebugString(key));
    }
    staged.put(key, EntityResult.newBuilder()
        .setEntity(entity.toBuilder().setKey(key)).setVersion(version).build());
    return key;
  }

  /** Gives each incomplete key a new id, in order. */
  private DatastoreV4.AllocateIdsResponse allocateIds(DatastoreV4.AllocateIdsRequest request) {
    DatastoreV4.AllocateIdsResponse.Builder response = DatastoreV4.AllocateIdsResponse.newBuilder();
    for (Key key : request.getAllocateList()) {
      if (!isIncomplete(key)) {
        throw error(Codes.Code.INVALID_ARGUMENT,
            "Key is not incomplete: " + TextFormat.printer().shortDebugString(key));
      }
      response.addAllocated(withNewId(entities, key));
    }
    return response.build();
  }

  /** Refuses a read in a transaction that is not live. */
  private void checkReadOptions(DatastoreV4.ReadOptions readOptions) {
    if (readOptions.hasTransaction() && !liveTransactions.contains(readOptions.getTransaction())) {
      throw error(Codes.Code.INVALID_ARGUMENT, "Unknown or finished transaction");
    }
  }

  /** Ends a live transaction. */
  private void endTransaction(ByteString transaction) {
    if (!liveTransactions.remove(transaction)) {
      throw error(Codes.Code.INVALID_ARGUMENT, "Unknown or finished transaction");
    }
  }

  /** Whether the key's last path element has neither an id nor a name. */
  private static boolean isIncomplete(Key key) {
    int last = key.getPathElementCount() - 1;
    return last >= 0 && !key.getPathElement(last).hasId() && !key.getPathElement(last).hasName();
  }

  /** The key completed with the next id that no stored entity of its path has. */
  private Key withNewId(Map<Key, EntityResult> stored, Key key) {
    Key.Builder result = key.toBuilder();
    do {
      result.getPathElementBuilder(key.getPathElementCount() - 1).setId(++lastId);
    } while (stored.containsKey(result.build()));
    return result.build();
  }

  /** The cursor just after a result: its key's bytes. */
  private static ByteString cursor(EntityResult result) {
    return result.getEntity().getKey().toByteString();
  }

  /** Whether any value of the filter's property (any element of a list) satisfies the filter. */
  private static boolean matches(DatastoreV4.PropertyFilter filter, EntityV4.Entity entity) {
    for (EntityV4.Property property : entity.getPropertyList()) {
      if (!property.getName().equals(filter.getPropertyName())) {
        continue;
      }
      List<Value> values = new ArrayList<>(property.getDeprecatedValueList());
      if (property.getValue().getListValueCount() > 0) {
        values.addAll(property.getValue().getListValueList());
      } else if (property.hasValue()) {
        values.add(property.getValue());
      }
      for (Value value : values) {
        if (type(value) == type(filter.getValue())
            && holds(filter.getOperator(), compare(value, filter.getValue()))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The field number of the value's comparable field, or 0 for a value queries don't compare. */
  private static int type(Value value) {
    return value.hasIntegerValue() ? Value.INTEGER_VALUE_FIELD_NUMBER
        : value.hasDoubleValue() ? Value.DOUBLE_VALUE_FIELD_NUMBER
        : value.hasStringValue() ? Value.STRING_VALUE_FIELD_NUMBER
        : value.hasBooleanValue() ? Value.BOOLEAN_VALUE_FIELD_NUMBER
        : value.hasTimestampMicrosecondsValue() ? Value.TIMESTAMP_MICROSECONDS_VALUE_FIELD_NUMBER
        : value.hasKeyValue() ? Value.KEY_VALUE_FIELD_NUMBER
        : 0;
  }

  /** Compares two values of the same type; keys are only equal (0) or not (1). */
  private static int compare(Value a, Value b) {
    switch (type(a)) {
      case Value.INTEGER_VALUE_FIELD_NUMBER:
        return Long.compare(a.getIntegerValue(), b.getIntegerValue());
      case Value.DOUBLE_VALUE_FIELD_NUMBER:
        return Double.compare(a.getDoubleValue(), b.getDoubleValue());
      case Value.STRING_VALUE_FIELD_NUMBER:
        return a.getStringValue().compareTo(b.getStringValue());
      case Value.BOOLEAN_VALUE_FIELD_NUMBER:
        return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
      case Value.TIMESTAMP_MICROSECONDS_VALUE_FIELD_NUMBER:
        return Long.compare(a.getTimestampMicrosecondsValue(), b.getTimestampMicrosecondsValue());
      default:
        return a.getKeyValue().equals(b.getKeyValue()) ? 0 : 1;
    }
  }

  private static boolean holds(DatastoreV4.PropertyFilter.Operator operator, int comparison) {
    switch (operator) {
      case LESS_THAN:
        return comparison < 0;
      case LESS_THAN_OR_EQUAL:
        return comparison <= 0;
      case GREATER_THAN:
        return comparison > 0;
      case GREATER_THAN_OR_EQUAL:
        return comparison >= 0;
      default:
        return comparison == 0;
    }
  }

  private static ApiProxy.ApplicationException error(Codes.Code code, String message) {
    return new ApiProxy.ApplicationException(code.getNumber(), message);
  }
}
