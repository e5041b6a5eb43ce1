package com.google.appengine.repackaged.com.google.io.base;

import java.nio.ByteBuffer;

/**
 * Base-128 varint encoding: 7 bits per byte, least significant group first, the high bit set on
 * every byte but the last.
 */
public final class VarInt {
  // Not instantiable
  private VarInt() {}

  /**
   * Writes v as a varint at the sink's position. A negative value takes 10 bytes.
   */
  public static void putVarLong(long v, ByteBuffer sink) {
    while ((v & ~0x7FL) != 0) {
      sink.put((byte) ((v & 0x7F) | 0x80));
      v >>>= 7;
    }
    sink.put((byte) v);
  }

  /**
   * Reads a varint from the source's position.
   *
   * @throws IllegalArgumentException if the varint is longer than 10 bytes
   */
  public static long getVarLong(ByteBuffer source) {
    long result = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      byte b = source.get();
      result |= (long) (b & 0x7F) << shift;
      if (b >= 0) {
        return result;
      }
    }
    throw new IllegalArgumentException("Varint longer than 10 bytes");
  }
}
