package stubs.devserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core.ErrorProto;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitResponse;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ConflictResolutionRule;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ConflictResolutionRule.ResolutionPolicy;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.Mutation;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.MutationResult;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.MutationResult.ConflictResolution;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RequestHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ResponseHeader;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryResponse;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.SyncRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.SyncResponse;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.DatastoreV4.PropertyFilter;
import com.google.apphosting.datastore.DatastoreV4.Query;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mobile API (sync, runQuery, sign-in) over HTTP, through the dev server. */
public class DatastoreMobileApiTest {
  /**
   * The stub sign-in reads this header as user 1234 granted scope 43610, with no admin flag; the
   * runtime's OAuth service needs a real issued token here, and a caller cannot name their own
   * user id or scopes in the header.
   */
  private static final String ME = "Bearer 1234:43610";
  private static final RequestHeader HEADER =
      RequestHeader.newBuilder().setClientTokenProjectId("dev-app").build();

  private static DevServer server;
  private static int port;

  @BeforeClass
  public static void start() throws Exception {
    server = new DevServer();
    port = server.start(0);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** POSTs the request to /datastoremobile with the API header naming the method. */
  private static InputStream post(String method, MessageLite request, String token)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("http://127.0.0.1:" + port + "/datastoremobile").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty(
        "X-AppEngine-DatastoreMobile-API", "/datastoremobile/v1beta1/" + method);
    if (token != null) {
      connection.setRequestProperty("Authorization", token);
    }
    try (OutputStream out = connection.getOutputStream()) {
      request.writeTo(out);
    }
    return connection.getInputStream();
  }

  private static SyncResponse sync(SyncRequest.Builder request, String token) throws IOException {
    return SyncResponse.parseFrom(post("sync", request.setHeader(HEADER).build(), token));
  }

  private static SyncRequest.Builder commitRequest(Entity receipt, Mutation.Builder... mutations) {
    CommitRequest.Builder commit =
        CommitRequest.newBuilder().setMode(CommitRequest.Mode.NON_TRANSACTIONAL);
    for (Mutation.Builder mutation : mutations) {
      commit.addMutation(mutation);
    }
    if (receipt != null) {
      commit.setReceiptEntity(receipt);
    }
    return SyncRequest.newBuilder().setCommitRequest(commit);
  }

  private static CommitResponse commit(String token, Entity receipt, Mutation.Builder... mutations)
      throws IOException {
    SyncResponse response = sync(commitRequest(receipt, mutations), token);
    assertFalse(response.getHeader().toString(), response.getHeader().hasErrors());
    return response.getCommitResponse();
  }

  private static RunQueryResponse query(RunQueryRequest.Builder request) throws IOException {
    return RunQueryResponse.parseFrom(post("runQuery", request.setHeader(HEADER).build(), ME));
  }

  private static List<EntityResult> query(String kind) throws IOException {
    return query(RunQueryRequest.newBuilder().setQuery(Query.newBuilder().setKind(kind)))
        .getBatch().getEntityResultList();
  }

  /** A key under the {@code __gcd_user} root of the user, or of no one named when null. */
  private static Key key(String user, String kind, String name) {
    Key.PathElement.Builder root = Key.PathElement.newBuilder().setKind("__gcd_user");
    if (user != null) {
      root.setName(user);
    }
    return Key.newBuilder().addPathElement(root)
        .addPathElement(Key.PathElement.newBuilder().setKind(kind).setName(name)).build();
  }

  /** An upsert of the caller's entity kind/name with a score, resolved by the policy. */
  private static Mutation.Builder upsert(
      String kind, String name, long score, long baseVersion, ResolutionPolicy policy) {
    Entity entity = Entity.newBuilder().setKey(key(null, kind, name))
        .addProperty(Property.newBuilder().setName("score")
            .setValue(Value.newBuilder().setIntegerValue(score)))
        .build();
    return Mutation.newBuilder().setOp(Mutation.Operation.UPSERT).setEntity(entity)
        .setBaseVersion(baseVersion).setResolveConflict(true)
        .setRule(ConflictResolutionRule.newBuilder().setPolicy(policy).setPropertyName("score"));
  }

  private static ErrorProto error(ResponseHeader header) {
    return header.getErrors().getError(0);
  }

  @Test
  public void staleUpsertsAreResolvedByTheirRule() throws Exception {
    List<String> names = Arrays.asList("client", "server", "maxServer", "maxClient", "current");
    Mutation.Builder[] writes = new Mutation.Builder[names.size()];
    for (int i = 0; i < writes.length; i++) {
      writes[i] = upsert("Game", names.get(i), 5, 0, ResolutionPolicy.SERVER);
    }
    CommitResponse first = commit(ME, null, writes);

    // All but the last are stale: the server has a version above their base version 0.
    CommitResponse second = commit(ME, null,
        upsert("Game", "client", 1, 0, ResolutionPolicy.CLIENT),
        upsert("Game", "server", 9, 0, ResolutionPolicy.SERVER),
        upsert("Game", "maxServer", 3, 0, ResolutionPolicy.MAX),
        upsert("Game", "maxClient", 9, 0, ResolutionPolicy.MAX),
        upsert("Game", "current", 1, first.getMutationResult(4).getNewVersion(),
            ResolutionPolicy.SERVER));
    ConflictResolution[] resolutions = {ConflictResolution.RESOLVED_CLIENT,
        ConflictResolution.RESOLVED_SERVER, ConflictResolution.RESOLVED_SERVER,
        ConflictResolution.RESOLVED_CLIENT, ConflictResolution.NO_CONFLICT};
    long[] scores = {1, 5, 5, 9, 1};
    for (int i = 0; i < resolutions.length; i++) {
      MutationResult result = second.getMutationResult(i);
      assertEquals(names.get(i), resolutions[i], result.getConflictResolution());
      // The server's entity keeps its version; a written one gets a new one.
      assertEquals(names.get(i), resolutions[i] == ConflictResolution.RESOLVED_SERVER,
          result.getNewVersion() == first.getMutationResult(i).getNewVersion());
    }
    for (EntityResult result : query("Game")) {
      int i = names.indexOf(result.getEntity().getKey().getPathElement(1).getName());
      assertEquals(names.get(i), scores[i],
          result.getEntity().getProperty(0).getValue().getIntegerValue());
    }
  }

  @Test
  public void sameCommitAgainIsAnsweredFromItsReceipt() throws Exception {
    Entity receipt = Entity.newBuilder().setKey(key(null, "Receipt", "r1")).build();
    Mutation.Builder write = upsert("Doc", "d", 1, 0, ResolutionPolicy.CLIENT);
    CommitResponse first = commit(ME, receipt, write);
    CommitResponse again = commit(ME, receipt, write);
    assertFalse(first.getFromReceipt());
    assertTrue(again.getFromReceipt());
    assertEquals(first.getMutationResultList(), again.getMutationResultList());
    assertEquals(first.getMutationResult(0).getNewVersion(), query("Doc").get(0).getVersion());

    // A receipt key that names an entity without receipt data is refused, writing nothing.
    Entity notReceipt = Entity.newBuilder().setKey(key(null, "Doc", "d")).build();
    assertEquals("INTERNAL", error(sync(commitRequest(notReceipt,
        upsert("Doc", "e", 1, 0, ResolutionPolicy.CLIENT)), ME).getHeader()).getCode());
    assertEquals(1, query("Doc").size());
  }

  @Test
  public void sinceQueryReturnsOnlyTheCallersOtherChanges() throws Exception {
    long minVersion = commit(ME, null, upsert("Item", "old", 1, 0, ResolutionPolicy.SERVER))
        .getMutationResult(0).getNewVersion();
    commit(ME, null, upsert("Item", "changed", 2, 0, ResolutionPolicy.SERVER));
    commit("Bearer 5678:43610", null, upsert("Item", "theirs", 3, 0, ResolutionPolicy.SERVER));

    // The incomplete key written in the same sync comes back with its new id.
    Mutation.Builder incomplete = upsert("Item", "new", 5, 0, ResolutionPolicy.SERVER);
    incomplete.getEntityBuilder().getKeyBuilder().getPathElementBuilder(1).clearName();
    SyncResponse response = sync(
        commitRequest(null, upsert("Item", "mine", 4, 0, ResolutionPolicy.SERVER), incomplete)
            .setSinceQueryRequest(
                RunQueryRequest.newBuilder().setQuery(Query.newBuilder().setKind("Item")))
            .setMinVersion(minVersion),
        ME);
    List<EntityResult> results = response.getSinceQueryResponse().getBatch().getEntityResultList();
    assertEquals(1, results.size());
    Key changed = results.get(0).getEntity().getKey();
    assertEquals(key("google:1234", "Item", "changed").getPathElementList(),
        changed.getPathElementList());
    assertEquals(changed, response.getLastEntityKey());
    assertTrue(response.getCommitResponse().getMutationResult(1).getKey().getPathElement(1)
        .hasId());
  }

  @Test
  public void runQueryReturnsV1beta3Entities() throws Exception {
    Mutation.Builder write = upsert("Memo", "m", 1, 0, ResolutionPolicy.SERVER);
    write.getEntityBuilder().getPropertyBuilder(0).getValueBuilder().setExcludeFromIndexes(true);
    // A key value under the caller's root is stored as the filter on it is normalized.
    Value note = Value.newBuilder().setKeyValue(key(null, "Note", "b")).build();
    write.getEntityBuilder().addProperty(Property.newBuilder().setName("note").setValue(note));
    commit(ME, null, write);
    Value value = query("Memo").get(0).getEntity().getProperty(0).getValue();
    assertTrue(value.getExcludeFromIndexes());
    assertFalse(value.hasIndexed());
    Query byNote = Query.newBuilder().setKind("Memo").setPropertyFilter(PropertyFilter.newBuilder()
        .setPropertyName("note").setOperator(PropertyFilter.Operator.EQUAL).setValue(note)).build();
    assertEquals(1, query(RunQueryRequest.newBuilder().setQuery(byNote)).getBatch()
        .getEntityResultCount());

    assertEquals("INVALID_ARGUMENT",
        error(query(RunQueryRequest.newBuilder()).getHeader()).getCode());
  }

  @Test
  public void refusedRequestsCarryTheirErrorInTheHeader() throws Exception {
    ErrorProto error = error(sync(SyncRequest.newBuilder(), null).getHeader());
    assertEquals("PERMISSION_DENIED", error.getCode());
    assertTrue(error.getExternalErrorMessage().startsWith("Unauthorized.: "));

    SyncRequest otherProject = SyncRequest.newBuilder()
        .setHeader(RequestHeader.newBuilder().setClientTokenProjectId("other")).build();
    error = error(SyncResponse.parseFrom(post("sync", otherProject, ME)).getHeader());
    assertEquals("PERMISSION_DENIED", error.getCode());
    assertEquals("Invalid Client ID.: expected=dev-app, got=other",
        error.getExternalErrorMessage());

    error = error(sync(commitRequest(null,
        upsert("Note", "i", 1, 0, ResolutionPolicy.SERVER).setOp(Mutation.Operation.INSERT)),
        ME).getHeader());
    assertEquals("INVALID_ARGUMENT", error.getCode());
    assertTrue(error.getExternalErrorMessage().startsWith("mutation[0]"));

    // A refused since-query leaves the commit of its sync unwritten.
    SyncRequest.Builder badSince = commitRequest(null,
        upsert("Late", "l", 1, 0, ResolutionPolicy.SERVER)).setMinVersion(-1).setSinceQueryRequest(
            RunQueryRequest.newBuilder().setQuery(Query.newBuilder().setKind("Late")));
    assertEquals("INVALID_ARGUMENT", error(sync(badSince, ME).getHeader()).getCode());
    assertTrue(query("Late").isEmpty());

    // A key under another user's root.
    Mutation.Builder theirs = upsert("Note", "x", 1, 0, ResolutionPolicy.CLIENT);
    theirs.getEntityBuilder().getKeyBuilder().getPathElementBuilder(0).setName("google:5678");
    assertEquals("PERMISSION_DENIED",
        error(sync(commitRequest(null, theirs), ME).getHeader()).getCode());
  }
}
