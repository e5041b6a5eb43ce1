/*
 * Holds a Java-specific dev server configuration message whose one field is a repeated list of JVM
 * argument strings, with field number 1. Bytes are read by the private stream constructor, reached
 * through PARSER and every parseFrom overload, and are written back by writeTo using sizes that
 * getSerializedSize caches. The nested Builder collects arguments in a copy-on-write list and
 * hands it to a new immutable message in buildPartial. A bit in bitField0_ tells whether the
 * builder's list is its own mutable copy or a list shared with a built message, the default EMPTY
 * list or a merged source.
 */
package com.google.appengine.tools.development.proto;

import com.google.appengine.repackaged.com.google.protobuf.AbstractMessageLite;
import com.google.appengine.repackaged.com.google.protobuf.AbstractParser;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite;
import com.google.appengine.repackaged.com.google.protobuf.GeneratedMessage;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.LazyStringArrayList;
import com.google.appengine.repackaged.com.google.protobuf.LazyStringList;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protobuf.ProtocolStringList;
import com.google.appengine.repackaged.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Protobuffer type {@code apphosting.tools.devappserver2.JavaConfig}
 *
 * <pre>
 * Configuration information specific to java
 * </pre>
 */
public  final class JavaConfig extends
    GeneratedMessage
    implements JavaConfigOrBuilder {
  // Use JavaConfig.newBuilder() to construct.
  private JavaConfig(GeneratedMessage.Builder builder) {
    // Takes the builder's base state; buildPartial assigns jvmArgs_ right after this returns.
    super(builder);
  }
  /**
   * Skips field setup; used only by the static block, which calls initFields itself afterwards.
   */
  private JavaConfig(boolean noInit) {}

  /**
   * Shared empty message returned for defaults and compared by identity in Builder.mergeFrom to
   * skip merging it.
   */
  private static final JavaConfig defaultInstance;

  public static JavaConfig getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public JavaConfig getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return unknownFields;
  }

  private JavaConfig(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the EMPTY list so a message with no field-1 records still has a usable, empty
    // list.
    initFields();
    // Bit 0 records whether this parse has allocated its own jvmArgs_ list, so the first argument
    // replaces the shared EMPTY list and later ones append to it.
    int mutableBitField0 = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag of 0 means end of input; any tag not handled below is kept in unknownFields unless
        // parseUnknownField reports an end-group tag, which also stops the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string; each
          // occurrence appends one argument, so duplicates are kept in wire order.
          case 10: {
            // The raw bytes are stored without UTF-8 conversion; LazyStringArrayList turns them
            // into a String when first read through getJvmArgs.
            ByteString bs = input.readBytes();
            if ((mutableBitField0 & 0x00000001) != 0x00000001) {
              jvmArgs_ = new LazyStringArrayList();
              mutableBitField0 |= 0x00000001;
            }
            jvmArgs_.add(bs);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches this half-built message so callers such as Builder.mergeFrom can still merge the
      // arguments read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // Runs even on failure, so a partially parsed message also ends with a read-only list and
      // built unknown fields; if no argument was read, the EMPTY list from initFields stays in
      // place.
      if ((mutableBitField0 & 0x00000001) == 0x00000001) {
        jvmArgs_ = jvmArgs_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RuntimeConfig.internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RuntimeConfig.internal_static_apphosting_tools_devappserver2_JavaConfig_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            JavaConfig.class, Builder.class);
  }

  /**
   * Every static parseFrom and parseDelimitedFrom below delegates here; the AbstractParser
   * wrappers also check isInitialized, which cannot fail for this type.
   */
  public static final Parser<JavaConfig> PARSER =
      new AbstractParser<JavaConfig>() {
    @Override
    public JavaConfig parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new JavaConfig(input, extensionRegistry);
    }
  };

  @Override
  public Parser<JavaConfig> getParserForType() {
    return PARSER;
  }

  public static final int JVM_ARGS_FIELD_NUMBER = 1;
  private LazyStringList jvmArgs_;
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  
  @Override
  public ProtocolStringList
      getJvmArgsList() {
    // Returns the stored list itself, which is read-only after parsing or building.
    return jvmArgs_;
  }
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  @Override
  public int getJvmArgsCount() {
    return jvmArgs_.size();
  }
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  @Override
  public String getJvmArgs(int index) {
    return jvmArgs_.get(index);
  }
  /**
   * Extra JVM args to pass when booting the instance.
   *
   * <code>repeated string jvm_args = 1;</code>
   */
  @Override
  public ByteString
      getJvmArgsBytes(int index) {
    return jvmArgs_.getByteString(index);
  }

  private void initFields() {
    jvmArgs_ = LazyStringArrayList.EMPTY;
  }
  /**
   * Cache for isInitialized where -1 means not yet computed and 1 means true; with no required
   * fields the answer is always true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fills memoizedSerializedSize before any bytes are written; the returned value is not used
    // here.
    getSerializedSize();
    // Each argument is written as its own field-1 record in list order, followed by any unknown
    // fields kept from parsing.
    for (int i = 0; i < jvmArgs_.size(); i++) {
      output.writeBytes(1, jvmArgs_.getByteString(i));
    }
    unknownFields.writeTo(output);
  }

  /**
   * -1 means not yet computed; the message cannot change after construction, so the first result
   * stays valid.
   */
  private int memoizedSerializedSize = -1;
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < jvmArgs_.size(); i++) {
        dataSize += CodedOutputStream
          .computeBytesSizeNoTag(jvmArgs_.getByteString(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since tag 10 fits in a single varint byte. For example the
      // argument -Xmx1g costs 1 tag + 1 length + 6 data = 8 bytes.
      size += 1 * getJvmArgsList().size();
    }
    size += unknownFields.getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected Object writeReplace()
      throws ObjectStreamException {
    return super.writeReplace();
  }

  private static final long serialVersionUID = 0L;

  public static JavaConfig parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JavaConfig parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JavaConfig parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JavaConfig parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JavaConfig parseFrom(InputStream input)
      throws IOException {
    return PARSER.parseFrom(input);
  }
  public static JavaConfig parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }
  public static JavaConfig parseDelimitedFrom(InputStream input)
      throws IOException {
    return PARSER.parseDelimitedFrom(input);
  }
  public static JavaConfig parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return PARSER.parseDelimitedFrom(input, extensionRegistry);
  }
  public static JavaConfig parseFrom(
      CodedInputStream input)
      throws IOException {
    return PARSER.parseFrom(input);
  }
  public static JavaConfig parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }

  public static Builder newBuilder() { return Builder.create(); }
  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from an empty builder and merges prototype, so the builder shares prototype's read-only
   * list until its first change.
   */
  public static Builder newBuilder(JavaConfig prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() { return newBuilder(this); }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // This builder reports changes to the given parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuffer type {@code apphosting.tools.devappserver2.JavaConfig}
   *
   * <pre>
   * Configuration information specific to java
   * </pre>
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder>
     implements JavaConfigOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RuntimeConfig.internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RuntimeConfig.internal_static_apphosting_tools_devappserver2_JavaConfig_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JavaConfig.class, Builder.class);
    }

    // Construct using com.google.appengine.tools.development.proto.JavaConfig.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessage.alwaysUseFieldBuilders) {
      }
    }
    private static Builder create() {
      return new Builder();
    }

    @Override
    public Builder clear() {
      super.clear();
      // Back to the shared EMPTY list with bit 0 cleared, so the next add copies it instead of
      // changing the shared instance.
      jvmArgs_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }

    @Override
    public Builder clone() {
      // buildPartial freezes the list and clears bit 0, so the clone and this builder share that
      // read-only list and each copies it on its next change.
      return create().mergeFrom(buildPartial());
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RuntimeConfig.internal_static_apphosting_tools_devappserver2_JavaConfig_descriptor;
    }

    @Override
    public JavaConfig getDefaultInstanceForType() {
      return JavaConfig.getDefaultInstance();
    }

    @Override
    public JavaConfig build() {
      JavaConfig result = buildPartial();
      // Cannot throw here, since isInitialized always returns true for this message.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JavaConfig buildPartial() {
      JavaConfig result = new JavaConfig(this);
      int from_bitField0_ = bitField0_;
      // Freezes the builder's own list and gives up ownership, so the message keeps a read-only
      // list and later builder edits first make a fresh copy instead of changing the built
      // message.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        jvmArgs_ = jvmArgs_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.jvmArgs_ = jvmArgs_;
      onBuilt();
      return result;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof JavaConfig) {
        return mergeFrom((JavaConfig)other);
      } else {
        // Other message types go through the base class's descriptor-driven merge.
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(JavaConfig other) {
      // Identity check only; an equal but distinct empty message still walks the steps below.
      if (other == JavaConfig.getDefaultInstance()) return this;
      if (!other.jvmArgs_.isEmpty()) {
        // An empty builder list adopts the other list, which is read-only, and clears bit 0 so the
        // next edit copies it; otherwise elements are appended after the existing ones, e.g. [a]
        // merged with [b, c] gives [a, b, c].
        if (jvmArgs_.isEmpty()) {
          jvmArgs_ = other.jvmArgs_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureJvmArgsIsMutable();
          jvmArgs_.addAll(other.jvmArgs_);
        }
        onChanged();
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      JavaConfig parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partial message is taken from the exception and merged in the finally block before
        // the exception propagates, so arguments read before the error stay in this builder.
        parsedMessage = (JavaConfig) e.getUnfinishedMessage();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means jvmArgs_ is a mutable list owned only by this builder.
     */
    private int bitField0_;

    private LazyStringList jvmArgs_ = LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write step that every mutator calls first: it wraps the current contents in a new
     * LazyStringArrayList once, and later calls reuse that copy.
     */
    private void ensureJvmArgsIsMutable() {
      if (!((bitField0_ & 0x00000001) == 0x00000001)) {
        jvmArgs_ = new LazyStringArrayList(jvmArgs_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public ProtocolStringList
        getJvmArgsList() {
      // Read-only view, so callers cannot edit the list without going through
      // ensureJvmArgsIsMutable.
      return jvmArgs_.getUnmodifiableView();
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public int getJvmArgsCount() {
      return jvmArgs_.size();
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public String getJvmArgs(int index) {
      return jvmArgs_.get(index);
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public ByteString
        getJvmArgsBytes(int index) {
      return jvmArgs_.getByteString(index);
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public Builder setJvmArgs(
        int index, String value) {
      // Null is rejected before the list is copied or changed; an index outside 0..count-1 fails
      // in the list's set call.
      if (value == null) {
  throw new NullPointerException();
}
ensureJvmArgsIsMutable();
      jvmArgs_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public Builder addJvmArgs(
        String value) {
      // Null is rejected before the list is copied, so a failed call leaves the builder untouched.
      if (value == null) {
  throw new NullPointerException();
}
ensureJvmArgsIsMutable();
      jvmArgs_.add(value);
      onChanged();
      return this;
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public Builder addAllJvmArgs(
        Iterable<String> values) {
      // Copies first so a shared or frozen list is never appended to.
      ensureJvmArgsIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, jvmArgs_);
      onChanged();
      return this;
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public Builder clearJvmArgs() {
      // Same reset as in clear: back to the shared EMPTY list with ownership dropped.
      jvmArgs_ = LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * Extra JVM args to pass when booting the instance.
     *
     * <code>repeated string jvm_args = 1;</code>
     */
    public Builder addJvmArgsBytes(
        ByteString value) {
      if (value == null) {
  throw new NullPointerException();
}
ensureJvmArgsIsMutable();
      // Stores the bytes as given; they are decoded to a String only when read.
      jvmArgs_.add(value);
      onChanged();
      return this;
    }
  }

  static {
    // The noInit constructor skips initFields, so it is called here to give the default instance
    // its empty list.
    defaultInstance = new JavaConfig(true);
    defaultInstance.initFields();
  }
}
