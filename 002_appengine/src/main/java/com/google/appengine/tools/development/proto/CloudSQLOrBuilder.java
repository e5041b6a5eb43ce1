package com.google.appengine.tools.development.proto;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by both the immutable message and its Builder, so code that only reads the
 * connection settings can take either one.
 */
public interface CloudSQLOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>required string mysql_host = 1;</code>
   */
  boolean hasMysqlHost();
  /**
   * <code>required string mysql_host = 1;</code>
   */
  String getMysqlHost();
  /**
   * <code>required string mysql_host = 1;</code>
   */
  ByteString
      getMysqlHostBytes();

  /**
   * <code>required int32 mysql_port = 2;</code>
   */
  boolean hasMysqlPort();
  /**
   * <code>required int32 mysql_port = 2;</code>
   */
  int getMysqlPort();

  /**
   * <code>required string mysql_user = 3;</code>
   */
  boolean hasMysqlUser();
  /**
   * <code>required string mysql_user = 3;</code>
   */
  String getMysqlUser();
  /**
   * <code>required string mysql_user = 3;</code>
   */
  ByteString
      getMysqlUserBytes();

  /**
   * <code>required string mysql_password = 4;</code>
   */
  boolean hasMysqlPassword();
  /**
   * <code>required string mysql_password = 4;</code>
   */
  String getMysqlPassword();
  /**
   * <code>required string mysql_password = 4;</code>
   */
  ByteString
      getMysqlPasswordBytes();

  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  boolean hasMysqlSocket();
  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  String getMysqlSocket();
  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  ByteString
      getMysqlSocketBytes();
}
