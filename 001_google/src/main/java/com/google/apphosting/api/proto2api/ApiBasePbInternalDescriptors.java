package com.google.apphosting.api.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/**
 * Descriptor of apphosting/api/api_base.proto, found by its class name by the descriptor
 * classes that import that file.
 */
public final class ApiBasePbInternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = ApiBasePb.getDescriptor();
}
