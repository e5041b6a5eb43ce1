/*
 * Loads the internal descriptor classes of several protos and checks that message types from other
 * files resolve to their expected full names. A handler on the root logger collects every log
 * message during loading, and any message that says something "can not be found" fails the test.
 */
package com.google.apphosting.client.datastoreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.socket.proto2api.SocketServicePbInternalDescriptors;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.apphosting.api.logservice.proto2api.LogServicePbInternalDescriptors;
import com.google.apphosting.api.proto2api.UserServicePbInternalDescriptors;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileServiceInternalDescriptors;
import com.google.apphosting.client.datastoreservice.proto.DatastoreServiceInternalDescriptors;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class InternalDescriptorsTest {

  @Test
  public void everyDescriptorLoadsWithItsDependenciesResolved() {
    final List<String> warnings = new ArrayList<>();
    Handler handler = new Handler() {
      @Override public void publish(LogRecord record) {
        warnings.add(record.getMessage());
      }
      @Override public void flush() {}
      @Override public void close() {}
    };
    // The handler is on the root logger so it sees messages from every logger, and the finally
    // block removes it even when an assertion fails.
    Logger.getLogger("").addHandler(handler);
    try {
      assertEquals("apphosting/api/remote_socket/remote_socket_service.proto",
          SocketServicePbInternalDescriptors.descriptor.getName());
      assertEquals("apphosting/api/user_service.proto",
          UserServicePbInternalDescriptors.descriptor.getName());

      // Flush's output type is declared in api_base.proto, so its full name and file show that the
      // import was resolved.
      FileDescriptor log = LogServicePbInternalDescriptors.descriptor;
      Descriptor flushOutput = log.findServiceByName("LogService").findMethodByName("Flush")
          .getOutputType();
      assertEquals("apphosting.base.VoidProto", flushOutput.getFullName());
      assertEquals("apphosting/api/api_base.proto", flushOutput.getFile().getName());

      // The found field must resolve to the v4 EntityResult with its entity field present, not
      // just a type with the right name.
      FieldDescriptor found = DatastoreServiceInternalDescriptors.descriptor
          .findMessageTypeByName("LookupResponse").findFieldByName("found");
      assertEquals("apphosting.datastore.v4.EntityResult", found.getMessageType().getFullName());
      assertTrue(found.getMessageType().findFieldByName("entity") != null);

      FieldDescriptor lastKey = DatastoreMobileServiceInternalDescriptors.descriptor
          .findMessageTypeByName("SyncResponse").findFieldByName("last_entity_key");
      assertEquals("apphosting.datastore.v4.Key", lastKey.getMessageType().getFullName());
    } finally {
      Logger.getLogger("").removeHandler(handler);
    }
    // Warnings are checked only after loading ends and the handler is removed. String.valueOf
    // turns a null message into text, so contains never fails on null.
    for (String warning : warnings) {
      assertFalse(warning, String.valueOf(warning).contains("can not be found"));
    }
  }
}
