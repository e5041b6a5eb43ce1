package com.google.appengine.tools.development.proto;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageOrBuilder;
import com.google.appengine.repackaged.com.google.protobuf.ProtocolStringList;

/**
 * Implemented by both the immutable message and its Builder, so code that only reads jvm_args can
 * take either one.
 */
public interface JavaConfigOrBuilder extends
    MessageOrBuilder {

  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  ProtocolStringList
  getJvmArgsList();
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  int getJvmArgsCount();
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  String getJvmArgs(int index);
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  ByteString
      getJvmArgsBytes(int index);
}
