/*
 * Read-only view of a library entry with optional name and version, each having a presence check,
 * String getter and raw ByteString getter.
 */
package com.google.appengine.tools.development.proto;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageOrBuilder;

public interface LibraryOrBuilder extends
    MessageOrBuilder {

  boolean hasName();
  String getName();
  ByteString
      getNameBytes();

  boolean hasVersion();
  String getVersion();
  ByteString
      getVersionBytes();
}
