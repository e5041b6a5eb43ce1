package com.google.appengine.repackaged.com.google.io.protocol;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base of old-style protocol messages, which are mutable and serve as their own builders: a copy
 * comes from clone, an empty message from newInstance, and parsing merges into an existing
 * message. A subclass writes its fields (writeTo, getSerializedSize), reads them (merge), clears
 * them, and offers a public static getDefaultInstance(); the byte-level methods are built on those.
 */
public abstract class ProtocolMessage<T extends ProtocolMessage<T>> implements MessageLite {

  /**
   * Returns a new empty message of this type.
   */
  public abstract T newInstance();

  /**
   * Resets every field to unset, and returns this message.
   */
  public abstract T clear();

  /**
   * Reads fields from the input up to its end, merging them into this message. Returns false, or
   * throws IOException, when the input does not decode as this type.
   */
  protected abstract boolean merge(CodedInputStream input) throws IOException;

  /**
   * Merges the message encoded in the given bytes into this one, returning false when they do not
   * decode.
   */
  public boolean mergeFrom(byte[] bytes) {
    try {
      return merge(CodedInputStream.newInstance(bytes));
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Merges the message encoded in the rest of the source into this one, leaving the source at its
   * limit. Returns false when the bytes do not decode.
   */
  public boolean mergeFrom(ByteBuffer source) {
    byte[] bytes = new byte[source.remaining()];
    source.get(bytes);
    return mergeFrom(bytes);
  }

  /**
   * Replaces this message's fields with those encoded in the rest of the source.
   */
  public boolean parseFrom(ByteBuffer source) {
    clear();
    return mergeFrom(source);
  }

  /**
   * Writes this message at the sink's position, advancing it past the bytes written.
   */
  public void outputTo(ByteBuffer sink) {
    sink.put(toByteArray());
  }

  public int maxEncodingSize() {
    return getSerializedSize();
  }

  /**
   * Returns a deep copy, made by encoding this message and merging it into a new instance, so
   * editing the copy's nested messages leaves this one unchanged.
   */
  @Override
  public T clone() {
    T copy = newInstance();
    copy.mergeFrom(toByteArray());
    return copy;
  }

  @Override
  public byte[] toByteArray() {
    byte[] bytes = new byte[getSerializedSize()];
    CodedOutputStream output = CodedOutputStream.newInstance(bytes);
    try {
      writeTo(output);
    } catch (IOException e) {
      throw new IllegalStateException("Writing to a byte array threw an IOException", e);
    }
    output.checkNoSpaceLeft();
    return bytes;
  }

  @Override
  public ByteString toByteString() {
    return ByteString.copyFrom(toByteArray());
  }

  @Override
  public void writeTo(OutputStream output) throws IOException {
    CodedOutputStream codedOutput = CodedOutputStream.newInstance(output);
    writeTo(codedOutput);
    codedOutput.flush();
  }

  @Override
  public void writeDelimitedTo(OutputStream output) throws IOException {
    CodedOutputStream codedOutput = CodedOutputStream.newInstance(output);
    codedOutput.writeUInt32NoTag(getSerializedSize());
    writeTo(codedOutput);
    codedOutput.flush();
  }

  /**
   * Unsupported: parse through newInstance and mergeFrom instead.
   */
  @Override
  public Parser<? extends MessageLite> getParserForType() {
    throw new UnsupportedOperationException("Old-style messages are parsed by mergeFrom");
  }

  /**
   * Unsupported: the message is its own builder, so newInstance stands in for this.
   */
  @Override
  public MessageLite.Builder newBuilderForType() {
    throw new UnsupportedOperationException("Old-style messages are their own builders");
  }

  /**
   * Unsupported: the message is its own builder, so clone stands in for this.
   */
  @Override
  public MessageLite.Builder toBuilder() {
    throw new UnsupportedOperationException("Old-style messages are their own builders");
  }
}
