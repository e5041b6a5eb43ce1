/*
 * Holds one MySQL connection setting (host, port, user, password and an optional socket) and
 * converts it to and from the protocol buffer wire format. A message is made either by parsing,
 * where PARSER calls the private stream constructor, or by filling a Builder whose buildPartial
 * copies its values and presence bits into a new instance. Each field has one presence bit in
 * bitField0_. The has methods, isInitialized, getSerializedSize and writeTo all read these bits.
 * String fields hold either a String or a ByteString and are converted on demand, with the
 * converted form cached. The message class caches its required-field check and its encoded size,
 * since none of its own methods change field values or presence bits after construction.
 */
package com.google.appengine.tools.development.proto;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.UnknownFieldSet;

public final class CloudSQL extends
    com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage
    implements CloudSQLOrBuilder {
  // Use CloudSQL.newBuilder() to construct.
  private CloudSQL(com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.Builder builder) {
    super(builder);
  }
  /**
   * Skips field setup; only the static initializer uses it, and it calls initFields itself
   * afterwards.
   */
  private CloudSQL(boolean noInit) {}
  
  /**
   * Shared instance with no presence bits set; Builder.mergeFrom compares against it by identity
   * to skip merging an empty message.
   */
  private static final CloudSQL defaultInstance;
  public static CloudSQL getDefaultInstance() {
    return defaultInstance;
  }
  
  public CloudSQL getDefaultInstanceForType() {
    return defaultInstance;
  }
  
  /**
   * Holds the unknown fields collected by the parsing constructor, or copied by the superclass
   * from the builder.
   */
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until tag 0 (end of input) or until parseUnknownField returns false. Each tag is
   * the field number shifted left three bits, ORed with the wire type. For example, 10 is 1<<3|2
   * (field 1, length-delimited), 16 is 2<<3|0 (field 2, varint), and 26, 34 and 42 are fields 3, 4
   * and 5, each length-delimited. If a field appears twice, the later value replaces the earlier
   * one.
   */
  private CloudSQL(
      com.google.appengine.repackaged.com.google.protobuf.CodedInputStream input,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
    // Sets defaults first, so fields absent from the input read as "" or 0 rather than null.
    initFields();
    int mutable_bitField0_ = 0;
    com.google.appengine.repackaged.com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        com.google.appengine.repackaged.com.google.protobuf.UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tags of unknown fields are kept in unknownFields, so writing the message again
          // reproduces them.
          default: {
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            bitField0_ |= 0x00000001;
            // Keeps the raw bytes; decoding to UTF-8 waits until getMysqlHost is called.
            mysqlHost_ = input.readBytes();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            mysqlPort_ = input.readInt32();
            break;
          }
          case 26: {
            bitField0_ |= 0x00000004;
            mysqlUser_ = input.readBytes();
            break;
          }
          case 34: {
            bitField0_ |= 0x00000008;
            mysqlPassword_ = input.readBytes();
            break;
          }
          case 42: {
            bitField0_ |= 0x00000010;
            mysqlSocket_ = input.readBytes();
            break;
          }
        }
      }
    } catch (com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException e) {
      // Attaches the partly filled message, so Builder.mergeFrom can still merge the fields read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so an unfinished message still carries the unknown
      // fields seen so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return RuntimeConfig.internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor;
  }
  
  protected com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RuntimeConfig.internal_static_apphosting_tools_devappserver2_CloudSQL_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            CloudSQL.class, CloudSQL.Builder.class);
  }
  
  /**
   * Every static parseFrom and parseDelimitedFrom overload delegates here. parsePartialFrom itself
   * does not check required fields.
   */
  public static final com.google.appengine.repackaged.com.google.protobuf.Parser<CloudSQL> PARSER =
      new com.google.appengine.repackaged.com.google.protobuf.AbstractParser<CloudSQL>() {
    public CloudSQL parsePartialFrom(
        com.google.appengine.repackaged.com.google.protobuf.CodedInputStream input,
        com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
      return new CloudSQL(input, extensionRegistry);
    }
  };
  
  @Override
  public com.google.appengine.repackaged.com.google.protobuf.Parser<CloudSQL> getParserForType() {
    return PARSER;
  }
  
  /**
   * Bit 0x01 marks field 1, 0x02 field 2, 0x04 field 3, 0x08 field 4 and 0x10 field 5. A set bit
   * means present even when the value equals the default.
   */
  private int bitField0_;
  // required string mysql_host = 1;
  public static final int MYSQL_HOST_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, depending on which getter last converted it.
   */
  private Object mysqlHost_;
  /**
   * <code>required string mysql_host = 1;</code>
   */
  public boolean hasMysqlHost() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <code>required string mysql_host = 1;</code>
   */
  public String getMysqlHost() {
    // Bytes are decoded on each call until they prove to be valid UTF-8. Only then is the String
    // cached, so invalid bytes stay stored as-is and are written back unchanged.
    Object ref = mysqlHost_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        mysqlHost_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string mysql_host = 1;</code>
   */
  public ByteString getMysqlHostBytes() {
    // Encodes a cached String once and stores the ByteString, which writeTo and getSerializedSize
    // then reuse.
    Object ref = mysqlHost_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      mysqlHost_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  
  // required int32 mysql_port = 2;
  public static final int MYSQL_PORT_FIELD_NUMBER = 2;
  private int mysqlPort_;
  /**
   * <code>required int32 mysql_port = 2;</code>
   */
  public boolean hasMysqlPort() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <code>required int32 mysql_port = 2;</code>
   */
  public int getMysqlPort() {
    // Returns 0 when the field is absent, because initFields sets that default.
    return mysqlPort_;
  }
  
  // required string mysql_user = 3;
  public static final int MYSQL_USER_FIELD_NUMBER = 3;
  private Object mysqlUser_;
  /**
   * <code>required string mysql_user = 3;</code>
   */
  public boolean hasMysqlUser() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * <code>required string mysql_user = 3;</code>
   */
  public String getMysqlUser() {
    // Uses the same decode-and-cache rule as getMysqlHost.
    Object ref = mysqlUser_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        mysqlUser_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string mysql_user = 3;</code>
   */
  public ByteString getMysqlUserBytes() {
    // Uses the same encode-and-cache rule as getMysqlHostBytes.
    Object ref = mysqlUser_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      mysqlUser_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  
  // required string mysql_password = 4;
  public static final int MYSQL_PASSWORD_FIELD_NUMBER = 4;
  private Object mysqlPassword_;
  /**
   * <code>required string mysql_password = 4;</code>
   */
  public boolean hasMysqlPassword() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  /**
   * <code>required string mysql_password = 4;</code>
   */
  public String getMysqlPassword() {
    // Uses the same decode-and-cache rule as getMysqlHost; invalid UTF-8 is never cached as a
    // String.
    Object ref = mysqlPassword_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        mysqlPassword_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string mysql_password = 4;</code>
   */
  public ByteString getMysqlPasswordBytes() {
    // Uses the same encode-and-cache rule as getMysqlHostBytes.
    Object ref = mysqlPassword_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      mysqlPassword_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  
  // optional string mysql_socket = 5;
  public static final int MYSQL_SOCKET_FIELD_NUMBER = 5;
  private Object mysqlSocket_;
  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  public boolean hasMysqlSocket() {
    // The only field that isInitialized does not require.
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  public String getMysqlSocket() {
    // Returns "" when absent, so use hasMysqlSocket to tell an unset socket from an empty one.
    Object ref = mysqlSocket_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        mysqlSocket_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string mysql_socket = 5;</code>
   */
  public ByteString getMysqlSocketBytes() {
    // Uses the same encode-and-cache rule as getMysqlHostBytes.
    Object ref = mysqlSocket_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      mysqlSocket_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  
  /**
   * Called by the parsing constructor before reading and by the static initializer. It leaves
   * presence bits untouched.
   */
  private void initFields() {
    mysqlHost_ = "";
    mysqlPort_ = 0;
    mysqlUser_ = "";
    mysqlPassword_ = "";
    mysqlSocket_ = "";
  }
  /**
   * A value of -1 means not yet checked, 0 means a required field is missing, and 1 means all
   * required fields are present.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;
    
    // The four required fields are checked; the socket is optional and skipped.
    if (!hasMysqlHost()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMysqlPort()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMysqlUser()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMysqlPassword()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }
  
  public void writeTo(com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Computes and caches the size before any bytes are written.
    getSerializedSize();
    // Presence, not value, decides what is written: a host set explicitly to "" is still written
    // as field 1 with length 0.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeBytes(1, getMysqlHostBytes());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeInt32(2, mysqlPort_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.writeBytes(3, getMysqlUserBytes());
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      output.writeBytes(4, getMysqlPasswordBytes());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      output.writeBytes(5, getMysqlSocketBytes());
    }
    // Unknown fields go last, after the known fields in field-number order.
    unknownFields.writeTo(output);
  }
  
  /**
   * -1 means the size is not computed yet. Caching is possible because the message's field values
   * do not change.
   */
  private int memoizedSerializedSize = -1;
  private static final long serialVersionUID = 0L;
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
  
    size = 0;
    // Each term counts tag, length and payload bytes. For example, host "db" gives 1 + 1 + 2 = 4,
    // and port 3306 gives a 1-byte tag plus a 2-byte varint = 3, for a total of 7.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream
        .computeBytesSize(1, getMysqlHostBytes());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, mysqlPort_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream
        .computeBytesSize(3, getMysqlUserBytes());
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream
        .computeBytesSize(4, getMysqlPasswordBytes());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      size += com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream
        .computeBytesSize(5, getMysqlSocketBytes());
    }
    // Adds unknown fields, so the total matches what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }
  
  protected Object writeReplace()
      throws java.io.ObjectStreamException {
    // Java serialization is handed to the superclass's replacement object rather than to this
    // class's fields.
    return super.writeReplace();
  }
  
  public static CloudSQL parseFrom(
      com.google.appengine.repackaged.com.google.protobuf.ByteString data)
      throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
    // Throws InvalidProtocolBufferException for malformed input; the library parser's non-partial
    // parse also rejects messages missing required fields.
    return PARSER.parseFrom(data);
  }
  public static CloudSQL parseFrom(
      com.google.appengine.repackaged.com.google.protobuf.ByteString data,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CloudSQL parseFrom(byte[] data)
      throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static CloudSQL parseFrom(
      byte[] data,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static CloudSQL parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return PARSER.parseFrom(input);
  }
  public static CloudSQL parseFrom(
      java.io.InputStream input,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, so several messages can be read one after another from one
   * stream.
   */
  public static CloudSQL parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return PARSER.parseDelimitedFrom(input);
  }
  public static CloudSQL parseDelimitedFrom(
      java.io.InputStream input,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseDelimitedFrom(input, extensionRegistry);
  }
  public static CloudSQL parseFrom(
      com.google.appengine.repackaged.com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return PARSER.parseFrom(input);
  }
  public static CloudSQL parseFrom(
      com.google.appengine.repackaged.com.google.protobuf.CodedInputStream input,
      com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }
  
  /**
   * A new builder starts with every field at its default and no presence bits set.
   */
  public static Builder newBuilder() { return Builder.create(); }
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder(CloudSQL prototype) {
    // Copies only the fields present in the prototype, plus its unknown fields.
    return newBuilder().mergeFrom(prototype);
  }
  public Builder toBuilder() { return newBuilder(this); }
  
  @Override
  protected Builder newBuilderForType(
      com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.BuilderParent parent) {
    // A builder created with a parent reports its edits to that parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of the message. It has its own fields and presence bits, which build or
   * buildPartial copy into a new message.
   */
  public static final class Builder extends
      com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.Builder<Builder>
     implements CloudSQLOrBuilder {
    public static final com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return RuntimeConfig.internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor;
    }
    
    protected com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RuntimeConfig.internal_static_apphosting_tools_devappserver2_CloudSQL_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              CloudSQL.class, CloudSQL.Builder.class);
    }
    
    
      private Builder() {
        maybeForceBuilderInitialization();
      }
    
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
    
      private void maybeForceBuilderInitialization() {
        // The message has no message-typed fields, so there are no nested builders to create.
        if (alwaysUseFieldBuilders) {
        }
      }
    
      private static Builder create() {
        return new Builder();
      }
    
      public Builder clear() {
        // The superclass clear resets unknown fields; each line below restores one default and
        // clears its bit.
        super.clear();
        mysqlHost_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        mysqlPort_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        mysqlUser_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        mysqlPassword_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        mysqlSocket_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }
    
      public Builder clone() {
        // Goes through buildPartial, so cloning a builder that is missing required fields does not
        // throw.
        return create().mergeFrom(buildPartial());
      }
    
      public com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return RuntimeConfig.internal_static_apphosting_tools_devappserver2_CloudSQL_descriptor;
      }
    
      public CloudSQL getDefaultInstanceForType() {
        return CloudSQL.getDefaultInstance();
      }
    
      public CloudSQL build() {
        CloudSQL result = buildPartial();
        // Throws if any of host, port, user or password was never set. For example, setting only
        // host and port still fails.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
    
      /**
       * Copies every value, set or not, but only carries over the presence bits that are set.
       * Unset fields therefore hold the builder's defaults. The String or ByteString objects are
       * shared, not copied, which is safe because both types are immutable.
       */
      public CloudSQL buildPartial() {
        CloudSQL result = new CloudSQL(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.mysqlHost_ = mysqlHost_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.mysqlPort_ = mysqlPort_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.mysqlUser_ = mysqlUser_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.mysqlPassword_ = mysqlPassword_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.mysqlSocket_ = mysqlSocket_;
        result.bitField0_ = to_bitField0_;
        // Signals the superclass that a message was built from this builder's current state.
        onBuilt();
        return result;
      }
    
      public Builder mergeFrom(com.google.appengine.repackaged.com.google.protobuf.Message other) {
        // Merges directly when the source has this type; other message types go through the
        // superclass's descriptor-based merge.
        if (other instanceof CloudSQL) {
          return mergeFrom((CloudSQL)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
    
      public Builder mergeFrom(CloudSQL other) {
        // The default instance has no fields present, so merging it would change nothing.
        if (other == CloudSQL.getDefaultInstance()) return this;
        // Present fields overwrite builder values; absent ones leave them unchanged. For example,
        // merging a source with only user set changes only user and its bit.
        if (other.hasMysqlHost()) {
          bitField0_ |= 0x00000001;
          // Copies the stored object as-is, whether String or ByteString, without decoding it.
          mysqlHost_ = other.mysqlHost_;
          onChanged();
        }
        if (other.hasMysqlPort()) {
          setMysqlPort(other.getMysqlPort());
        }
        if (other.hasMysqlUser()) {
          bitField0_ |= 0x00000004;
          mysqlUser_ = other.mysqlUser_;
          onChanged();
        }
        if (other.hasMysqlPassword()) {
          bitField0_ |= 0x00000008;
          mysqlPassword_ = other.mysqlPassword_;
          onChanged();
        }
        if (other.hasMysqlSocket()) {
          bitField0_ |= 0x00000010;
          mysqlSocket_ = other.mysqlSocket_;
          onChanged();
        }
        // Unknown fields from the source are added to the builder's own rather than replacing
        // them.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }
    
      /**
       * Not cached, because the builder's fields can change between calls.
       */
      public final boolean isInitialized() {
        if (!hasMysqlHost()) {
          return false;
        }
        if (!hasMysqlPort()) {
          return false;
        }
        if (!hasMysqlUser()) {
          return false;
        }
        if (!hasMysqlPassword()) {
          return false;
        }
        return true;
      }
    
      public Builder mergeFrom(
          com.google.appengine.repackaged.com.google.protobuf.CodedInputStream input,
          com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        CloudSQL parsedMessage = null;
        try {
          // parsePartialFrom does not check required fields; build does that later.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException e) {
          // Keeps the partly read message so the finally block can merge it before the exception
          // propagates.
          parsedMessage = (CloudSQL) e.getUnfinishedMessage();
          throw e;
        } finally {
          // On success this merges the full result. On failure it merges whatever was read, so the
          // builder keeps fields decoded before the error.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as the message's bitField0_: 0x01 through 0x10 for fields 1 through 5.
       */
      private int bitField0_;
      
      // required string mysql_host = 1;
      private Object mysqlHost_ = "";
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public boolean hasMysqlHost() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public String getMysqlHost() {
        // Same rule as the message getter: decoded bytes are cached as a String only when they are
        // valid UTF-8.
        Object ref = mysqlHost_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          if (((ByteString)ref).isValidUtf8()) {
            mysqlHost_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public ByteString getMysqlHostBytes() {
        // Replaces a stored String with its UTF-8 bytes and returns them.
        Object ref = mysqlHost_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          mysqlHost_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public Builder setMysqlHost(
          String value) {
        // Null is rejected with NullPointerException; an empty string is accepted and marks the
        // host present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        mysqlHost_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public Builder clearMysqlHost() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // The default instance's host is "", so this restores the empty default.
        mysqlHost_ = getDefaultInstance().getMysqlHost();
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_host = 1;</code>
       */
      public Builder setMysqlHostBytes(
          ByteString value) {
        // Stores the bytes without checking UTF-8; invalid bytes are only decoded when
        // getMysqlHost is called.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        mysqlHost_ = value;
        onChanged();
        return this;
      }
      
      // required int32 mysql_port = 2;
      private int mysqlPort_ ;
      /**
       * <code>required int32 mysql_port = 2;</code>
       */
      public boolean hasMysqlPort() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>required int32 mysql_port = 2;</code>
       */
      public int getMysqlPort() {
        // Returns 0 while unset, unless a value was assigned earlier and then merged in without
        // clearing.
        return mysqlPort_;
      }
      /**
       * <code>required int32 mysql_port = 2;</code>
       */
      public Builder setMysqlPort(int value) {
        // Accepts any int, negative ones included; setting 0 still marks the port present.
        bitField0_ |= 0x00000002;
        mysqlPort_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 mysql_port = 2;</code>
       */
      public Builder clearMysqlPort() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Clears the bit and restores 0, so build fails until the port is set again.
        mysqlPort_ = 0;
        onChanged();
        return this;
      }
      
      // required string mysql_user = 3;
      private Object mysqlUser_ = "";
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public boolean hasMysqlUser() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public String getMysqlUser() {
        // Same decode-and-cache rule as getMysqlHost.
        Object ref = mysqlUser_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          if (((ByteString)ref).isValidUtf8()) {
            mysqlUser_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public ByteString getMysqlUserBytes() {
        Object ref = mysqlUser_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          mysqlUser_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public Builder setMysqlUser(
          String value) {
        // Null is rejected; an empty string marks the user present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        mysqlUser_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public Builder clearMysqlUser() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Restores "" from the default instance.
        mysqlUser_ = getDefaultInstance().getMysqlUser();
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_user = 3;</code>
       */
      public Builder setMysqlUserBytes(
          ByteString value) {
        // Stores the bytes unchecked, as setMysqlHostBytes does.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        mysqlUser_ = value;
        onChanged();
        return this;
      }
      
      // required string mysql_password = 4;
      private Object mysqlPassword_ = "";
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public boolean hasMysqlPassword() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public String getMysqlPassword() {
        // Same decode-and-cache rule as getMysqlHost.
        Object ref = mysqlPassword_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          if (((ByteString)ref).isValidUtf8()) {
            mysqlPassword_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public ByteString getMysqlPasswordBytes() {
        Object ref = mysqlPassword_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          mysqlPassword_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public Builder setMysqlPassword(
          String value) {
        // Null is rejected; an empty string counts as present and satisfies the required check.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        mysqlPassword_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public Builder clearMysqlPassword() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Restores "" from the default instance and clears presence, so build fails until the
        // password is set again.
        mysqlPassword_ = getDefaultInstance().getMysqlPassword();
        onChanged();
        return this;
      }
      /**
       * <code>required string mysql_password = 4;</code>
       */
      public Builder setMysqlPasswordBytes(
          ByteString value) {
        // Stores the bytes unchecked, as setMysqlHostBytes does.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        mysqlPassword_ = value;
        onChanged();
        return this;
      }
      
      // optional string mysql_socket = 5;
      private Object mysqlSocket_ = "";
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public boolean hasMysqlSocket() {
        // Optional field, so its bit has no effect on isInitialized or build.
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public String getMysqlSocket() {
        // Same decode-and-cache rule as getMysqlHost.
        Object ref = mysqlSocket_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          if (((ByteString)ref).isValidUtf8()) {
            mysqlSocket_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public ByteString getMysqlSocketBytes() {
        Object ref = mysqlSocket_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          mysqlSocket_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public Builder setMysqlSocket(
          String value) {
        // Null is rejected; setting "" still writes field 5 with length 0.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        mysqlSocket_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public Builder clearMysqlSocket() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // Restores "" from the default instance and clears the bit, so writeTo omits field 5.
        mysqlSocket_ = getDefaultInstance().getMysqlSocket();
        onChanged();
        return this;
      }
      /**
       * <code>optional string mysql_socket = 5;</code>
       */
      public Builder setMysqlSocketBytes(
          ByteString value) {
        // Stores the bytes unchecked, as setMysqlHostBytes does.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        mysqlSocket_ = value;
        onChanged();
        return this;
      }
  }
  
  static {
    // Built without field setup, then given defaults by initFields; its presence bits stay 0, so
    // all its has methods return false.
    defaultInstance = new CloudSQL(true);
    defaultInstance.initFields();
  }
}
