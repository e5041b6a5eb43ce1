/*
 * Drives MessageReflector, which reads, writes and builds protocol messages by field name instead
 * of through generated accessors. A name path such as DATASET_ID walks into nested messages, and
 * convert moves a message to another class with the same wire form. The tests cover generated
 * messages with builders, missing or mistyped fields (which read as null or false), and the
 * old-style PartitionMessage, whose instances serve as their own builders.
 */
package com.google.appengine.repackaged.com.google.protobuf.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.io.protocol.PartitionMessage;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.MessageLiteOrBuilder;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MessageReflectorTest {
  /**
   * This path leads from a Key to its partition's dataset id: partition_id in the Key, then
   * dataset_id in that nested message.
   */
  private static final List<String> DATASET_ID = Arrays.asList("partition_id", "dataset_id");

  @Test
  public void readsWritesAndConvertsMessagesByFieldName() {
    MessageLiteOrBuilder partition = MessageReflector.newBuilder(EntityV4.PartitionId.class);
    // The set form without a value type still succeeds here, because dataset_id holds a string.
    assertTrue(MessageReflector.set("dataset_id", partition, "ds"));
    MessageLiteOrBuilder key = MessageReflector.newBuilder(EntityV4.Key.class);
    // The partition is built before it is set, because the Key's field takes a message, not a
    // builder.
    assertTrue(MessageReflector.set(
        MessageLite.class, "partition_id", key, MessageReflector.build(partition)));
    EntityV4.Key built = (EntityV4.Key) MessageReflector.build(key);
    assertTrue(MessageReflector.has(String.class, DATASET_ID, built));
    // hasFieldDeclared checks the class's declaration, not a message's contents.
    assertTrue(MessageReflector.hasFieldDeclared(EntityV4.Key.class, MessageLite.class,
        "partition_id"));

    // Editing a builder taken from built leaves built unchanged, as the "ds" read below confirms.
    MessageLiteOrBuilder edited = MessageReflector.toBuilder(built);
    assertTrue(MessageReflector.set(String.class, DATASET_ID, edited, "other"));
    EntityV4.Key renamed = (EntityV4.Key) MessageReflector.build(edited);
    assertEquals("other", MessageReflector.get(String.class, DATASET_ID, renamed));
    assertEquals("ds", MessageReflector.get(String.class, DATASET_ID, built));

    DatastoreV4.LookupRequest request =
        DatastoreV4.LookupRequest.newBuilder().addKey(built).addKey(renamed).build();
    // The keys carry over in order, so index 1 of the converted request is renamed.
    DatastoreService.LookupRequest converted =
        MessageReflector.convert(DatastoreService.LookupRequest.class, request);
    assertEquals(renamed, converted.getKey(1));
    // Converting back gives a message equal to the original, so nothing is lost either way.
    assertEquals(request, MessageReflector.convert(DatastoreV4.LookupRequest.class, converted));
  }

  @Test
  public void absentOrMistypedFieldsReadAsAbsentAndSetNothing() {
    EntityV4.Key key = EntityV4.Key.getDefaultInstance();
    // partition_id exists but holds a message, so asking for it as a String reports it absent.
    assertFalse(MessageReflector.hasFieldDeclared(EntityV4.Key.class, String.class,
        "partition_id"));
    assertNull(MessageReflector.get(String.class, "no_such_field", key));
    // A path whose first step is missing yields null rather than an exception.
    assertNull(MessageReflector.get(String.class, Arrays.asList("no_such_field", "x"), key));
    // The default Key has no partition, so the path reaches no dataset id.
    assertFalse(MessageReflector.has(String.class, DATASET_ID, key));

    MessageLiteOrBuilder builder = MessageReflector.toBuilder(key);
    assertFalse(MessageReflector.set(String.class, "no_such_field", builder, "x"));
    // A String can't go into the message field partition_id, so set returns false.
    assertFalse(MessageReflector.set("partition_id", builder, "x"));
    assertFalse(MessageReflector.set(Arrays.asList("no_such_field", "x"), builder, "x"));
    // The field exists, but it holds a string, not a Long.
    assertFalse(MessageReflector.set(Long.class, DATASET_ID, builder, 1L));
  }

  @Test
  public void oldStyleMessagesAreTheirOwnBuilders() {
    MessageLiteOrBuilder builder = MessageReflector.newBuilder(PartitionMessage.class);
    // newBuilder gives a fresh message, not the shared default instance, so setting fields leaves
    // getDefaultInstance untouched.
    assertNotSame(PartitionMessage.getDefaultInstance(), builder);
    assertTrue(MessageReflector.set(String.class, "dataset_id", builder, "ds"));
    PartitionMessage message = (PartitionMessage) MessageReflector.build(builder);
    // build returns the very object whose field was set.
    assertSame(builder, message);
    ((PartitionMessage) MessageReflector.toBuilder(message)).setDatasetId("other");
    // toBuilder returned a copy, so setting "other" on it left message at "ds".
    assertEquals("ds", MessageReflector.get(String.class, "dataset_id", message));

    EntityV4.PartitionId partitionId =
        MessageReflector.convert(EntityV4.PartitionId.class, message);
    assertEquals("ds", partitionId.getDatasetId());
    assertEquals("ds",
        MessageReflector.convert(PartitionMessage.class, partitionId).getDatasetId());
    // A message set into a field of another, wire-compatible type is converted to that type.
    MessageLiteOrBuilder key = MessageReflector.newBuilder(EntityV4.Key.class);
    assertTrue(MessageReflector.set(MessageLite.class, "partition_id", key, message));
    assertEquals("ds", MessageReflector.get(String.class, DATASET_ID, MessageReflector.build(key)));
  }
}
