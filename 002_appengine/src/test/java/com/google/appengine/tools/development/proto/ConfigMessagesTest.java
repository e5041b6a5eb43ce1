/*
 * Checks the generated CloudSQL and JavaConfig messages against their descriptor. The tests cover
 * the wire format, unknown-field retention, required-field checks on build, builder isolation and
 * descriptor-driven reflection. cloudSql sets the four required fields and leaves the optional
 * socket unset, so each test starts from a builder that builds.
 */
package com.google.appengine.tools.development.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.appengine.repackaged.com.google.protobuf.UninitializedMessageException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConfigMessagesTest {

  private static CloudSQL.Builder cloudSql() {
    return CloudSQL.newBuilder().setMysqlHost("db").setMysqlPort(3306).setMysqlUser("app")
        .setMysqlPassword("pw");
  }

  @Test
  public void messagesSerializeAndParseBack() throws Exception {
    CloudSQL sql = cloudSql().build();
    // The parsed message has no socket because the bytes hold no field 5.
    CloudSQL parsed = CloudSQL.parseFrom(sql.toByteArray());
    assertEquals(sql, parsed);
    assertFalse(parsed.hasMysqlSocket());

    JavaConfig java = JavaConfig.newBuilder().addJvmArgs("-Xmx1g").addJvmArgs("-ea").build();
    byte[] bytes = java.toByteArray();
    // Each arg costs a tag byte ((1 << 3) | 2 = 10), a length byte and its characters: (2 + 6) +
    // (2 + 3) = 13.
    assertEquals(13, bytes.length);
    assertEquals(java, JavaConfig.parseFrom(bytes));

    // Field 9 as a varint: tag (9 << 3) | 0 = 72, value 7.
    ByteArrayOutputStream withUnknown = new ByteArrayOutputStream();
    sql.writeTo(withUnknown);
    withUnknown.write(new byte[] {72, 7});
    CloudSQL kept = CloudSQL.parseFrom(withUnknown.toByteArray());
    assertTrue(kept.getUnknownFields().hasField(9));
    // The unknown field is written back after the known ones, so the output matches the input byte
    // for byte.
    assertArrayEquals(withUnknown.toByteArray(), kept.toByteArray());
  }

  @Test
  public void buildChecksRequiredFieldsAndFreezesTheResult() {
    CloudSQL.Builder noPassword = cloudSql().clearMysqlPassword();
    try {
      noPassword.build();
      fail();
    } catch (UninitializedMessageException expected) {
    }
    // buildPartial skips the required-field check, and the result reports itself uninitialized.
    assertFalse(noPassword.buildPartial().isInitialized());

    JavaConfig.Builder builder = JavaConfig.newBuilder().addJvmArgs("-ea");
    JavaConfig built = builder.build();
    // Later edits to the builder, including replacing index 0, don't reach the message built
    // earlier.
    builder.addJvmArgs("-Xmx1g").setJvmArgs(0, "-da");
    assertEquals(1, built.getJvmArgsCount());
    assertEquals("-ea", built.getJvmArgs(0));
  }

  @Test
  public void reflectionGoesThroughTheDescriptors() {
    CloudSQL sql = cloudSql().build();
    List<String> names = new ArrayList<>();
    for (FieldDescriptor field : sql.getAllFields().keySet()) {
      names.add(field.getName());
    }
    // getAllFields lists only the fields that are set, in field-number order, so the unset socket
    // is absent.
    assertEquals(List.of("mysql_host", "mysql_port", "mysql_user", "mysql_password"), names);
    // Text format prints the same fields under their proto names.
    assertEquals(
        "mysql_host: \"db\"\nmysql_port: 3306\nmysql_user: \"app\"\nmysql_password: \"pw\"\n",
        TextFormat.printer().printToString(sql));

    JavaConfig java = JavaConfig.newBuilder().addJvmArgs("-Xmx1g").addJvmArgs("-ea").build();
    // A repeated field prints one line per element, in the order the elements were added.
    assertEquals("jvm_args: \"-Xmx1g\"\njvm_args: \"-ea\"\n", TextFormat.printer().printToString(java));
  }
}
