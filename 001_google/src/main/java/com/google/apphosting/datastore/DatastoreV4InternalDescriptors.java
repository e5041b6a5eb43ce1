package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/**
 * Descriptor of apphosting/datastore/datastore_v4.proto, found by its class name by the descriptor
 * classes that import that file.
 */
public final class DatastoreV4InternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = DatastoreV4.getDescriptor();
}
