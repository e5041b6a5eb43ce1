package com.google.appengine.repackaged.com.google.protos.gdata.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/**
 * Descriptor of gdata/rosy/proto/core.proto, found by its class name by the descriptor
 * classes that import that file.
 */
public final class CoreInternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = Core.getDescriptor();
}
