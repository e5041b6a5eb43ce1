package stubs.devserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.apphosting.client.datastoreservice.proto.DatastoreService.CommitRequest;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.CommitResponse;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.LookupRequest;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.LookupResponse;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Datastore API calls over HTTP, through the servlets the dev server serves. */
public class DatastoreApiHttpTest {
  /**
   * The stub OAuthServiceFactory reads this header as user 7, scope 35600 and the admin flag; the
   * runtime's OAuth service instead checks a token issued by Google's OAuth server and does not
   * take a user id, scopes or admin status from plain header text.
   */
  private static final String ADMIN = "Bearer 7:35600:admin";
  private static final String SCOPE_NAME = "https://www.googleapis.com/auth/cloud-platform";
  private static final EntityV4.Key KEY = EntityV4.Key.newBuilder()
      .addPathElement(EntityV4.Key.PathElement.newBuilder().setKind("Greeting").setName("hello"))
      .build();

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

  /** POSTs the body to /datastore with the API header naming the method. */
  private static HttpURLConnection post(String method, String token, byte[] body)
      throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/datastore").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("X-Datastore-API", "/datastore/v1beta2/" + method);
    if (token != null) {
      connection.setRequestProperty("Authorization", token);
    }
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body);
    }
    return connection;
  }

  private static final byte[] LOOKUP = LookupRequest.newBuilder().addKey(KEY).build().toByteArray();

  private static LookupResponse lookup(String token, byte[] body) throws IOException {
    return LookupResponse.parseFrom(post("lookup", token, body).getInputStream());
  }

  private static String lookupError(String token, byte[] body) throws IOException {
    return lookup(token, body).getHeader().getErrors().getError(0).getCode();
  }

  @Test
  public void commitThenLookup() throws Exception {
    CommitRequest commit = CommitRequest.newBuilder()
        .setMode(CommitRequest.Mode.NON_TRANSACTIONAL)
        .addMutation(DatastoreV4.Mutation.newBuilder()
            .setOp(DatastoreV4.Mutation.Operation.UPSERT)
            .setEntity(EntityV4.Entity.newBuilder().setKey(KEY).addProperty(
                EntityV4.Property.newBuilder().setName("text")
                    .setValue(EntityV4.Value.newBuilder().setStringValue("hi")))))
        .build();
    // An admin signed in with a scope name may write; any user with the scope code may read.
    CommitResponse committed = CommitResponse.parseFrom(
        post("commit", "Bearer 7:" + SCOPE_NAME + ":admin", commit.toByteArray()).getInputStream());
    assertFalse(committed.getHeader().hasErrors());
    assertEquals(1, committed.getMutationResultCount());

    LookupResponse found = lookup("Bearer 8:35600", LOOKUP);
    assertFalse(found.getHeader().hasErrors());
    assertEquals("hi", found.getFound(0).getEntity().getProperty(0).getValue().getStringValue());
  }

  @Test
  public void errors() throws Exception {
    // No token, a scope name without admin, and a write by a user who is not an admin.
    assertEquals("PERMISSION_DENIED", lookupError(null, LOOKUP));
    assertEquals("PERMISSION_DENIED", lookupError("Bearer 7:" + SCOPE_NAME, LOOKUP));
    CommitRequest delete = CommitRequest.newBuilder()
        .setMode(CommitRequest.Mode.NON_TRANSACTIONAL)
        .addMutation(DatastoreV4.Mutation.newBuilder()
            .setOp(DatastoreV4.Mutation.Operation.DELETE).setKey(KEY))
        .build();
    assertEquals("PERMISSION_DENIED", CommitResponse.parseFrom(
        post("commit", "Bearer 7:35600", delete.toByteArray()).getInputStream())
        .getHeader().getErrors().getError(0).getCode());

    assertEquals(404, post("frobnicate", ADMIN, LOOKUP).getResponseCode());
    assertEquals("INVALID_ARGUMENT", lookupError(ADMIN, new byte[] {(byte) 0xff}));
  }
}
