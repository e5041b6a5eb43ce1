package com.google.appengine.repackaged.com.google.io.base;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Converts objects of one type to and from bytes in a ByteBuffer.
 */
public interface Marshaller<T> extends Serializable {

  /**
   * Writes the given object at the sink's position, advancing it past the bytes written.
   */
  void marshal(T object, ByteBuffer sink);

  /**
   * Reads an object from the source's position, advancing it past the bytes read. A variable-size
   * object takes the rest of the buffer.
   */
  T unmarshal(ByteBuffer source);

  /**
   * Returns an upper bound on the number of bytes that marshal writes for the given object.
   */
  int maxEncodingSize(T object);
}
