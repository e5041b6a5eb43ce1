/*
 * Round-trips Marshallers constants and factories through bytes and checks the encodings callers
 * depend on: byte order, the varint layout, and whether unmarshalled arrays and buffers copy the
 * source or alias it. Two enums carry MarshalledBy so that Marshallers.of can build their
 * marshallers, one through a constructor taking the class and one through a no-argument
 * constructor. The last test uses PartitionMessage to compare a marshaller that makes a fresh
 * message on each read with one that reuses a single message.
 */
package com.google.appengine.repackaged.com.google.io.base;

import static com.google.appengine.repackaged.com.google.io.base.Marshallers.toByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.io.protocol.PartitionMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import org.junit.Test;

public class MarshallersTest {

  @MarshalledBy(EnumMarshaller.class)
  public enum Color { RED, GREEN }

  @MarshalledBy(ShadeMarshaller.class)
  public enum Shade { LIGHT, DARK }

  /** Takes the marshalled class, so Marshallers.of passes it in. */
  public static class EnumMarshaller<E extends Enum<E>>
      extends Marshallers.VariableSizeMarshaller<E> {
    private final Class<E> type;

    /**
     * The type kept here is what unmarshal hands to Enum.valueOf, so a name that is read back maps
     * to a constant of this enum.
     */
    public EnumMarshaller(Class<E> type) {
      this.type = type;
    }

    @Override
    public void marshal(E object, ByteBuffer sink) {
      // Writes the constant's name, so the bytes depend on names rather than ordinals; a renamed
      // constant no longer reads back from old bytes.
      Marshallers.UTF8_MARSHALLER.marshal(object.name(), sink);
    }

    @Override
    public E unmarshal(ByteBuffer source) {
      // Enum.valueOf throws IllegalArgumentException when the name read matches no constant.
      return Enum.valueOf(type, Marshallers.UTF8_MARSHALLER.unmarshal(source));
    }

    @Override
    public int maxEncodingSize(E object) {
      return Marshallers.UTF8_MARSHALLER.maxEncodingSize(object.name());
    }
  }

  /** Has a no-argument constructor. */
  public static class ShadeMarshaller extends Marshallers.DelegatingMarshaller<Shade> {
    public ShadeMarshaller() {
      // Supplies the class-taking marshaller with Shade.class itself, since Marshallers.of calls
      // this constructor with no argument.
      super(new EnumMarshaller<Shade>(Shade.class));
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T roundTrip(Marshaller<T> marshaller, Object value) {
    // The cast is unchecked, so the compiler won't catch a case that lists a value of the wrong
    // type for its marshaller.
    return marshaller.unmarshal(ByteBuffer.wrap(toByteArray(marshaller, (T) value)));
  }

  @Test
  public void everyMarshallerRoundTrips() {
    // The values sit where an encoding can go wrong: minimum and maximum values, negatives,
    // non-ASCII text with a surrogate pair, and 0.1, which has no exact binary form. VAR_LONG with
    // -1 takes the 10-byte form that putVarLong writes for negatives.
    Object[][] cases = {
        {Marshallers.UTF8_MARSHALLER, "h\u00e9 \u20ac \ud83d\ude00"},
        {Marshallers.STRING_INTEGER_MARSHALLER, -42},
        {Marshallers.STRING_LONG_MARSHALLER, Long.MIN_VALUE},
        {Marshallers.STRING_DOUBLE_MARSHALLER, 0.1},
        {Marshallers.FLOAT_MARSHALLER, 1.5f},
        {Marshallers.BIG_ENDIAN_FLOAT_MARSHALLER, -2.25f},
        {Marshallers.DOUBLE_MARSHALLER, Math.PI},
        {Marshallers.BIG_ENDIAN_DOUBLE_MARSHALLER, -Math.E},
        {Marshallers.INTEGER_MARSHALLER, Integer.MIN_VALUE},
        {Marshallers.BIG_ENDIAN_INTEGER_MARSHALLER, 123456789},
        {Marshallers.SHORT_MARSHALLER, (short) -2},
        {Marshallers.BIG_ENDIAN_SHORT_MARSHALLER, Short.MAX_VALUE},
        {Marshallers.LONG_MARSHALLER, Long.MAX_VALUE},
        {Marshallers.BIG_ENDIAN_LONG_MARSHALLER, -5L},
        {Marshallers.VAR_LONG_MARSHALLER, -1L},
        {Marshallers.serializationMarshaller(), new ArrayList<Object>(Arrays.asList("a", 1))},
        {Marshallers.nullMarshaller(), null},
        {Marshallers.BYTE_ARRAY_MARSHALLER, new byte[] {1, 2}},
        {Marshallers.BYTE_BUFFER_MARSHALLER, ByteBuffer.wrap(new byte[] {4, 5})},
        {Marshallers.of(Color.class), Color.GREEN},
    };
    for (Object[] c : cases) {
      Object result = roundTrip((Marshaller<?>) c[0], c[1]);
      // deepEquals compares byte arrays by content and treats the null case's two nulls as equal;
      // plain equals would reject the array case.
      assertTrue(c[0] + " gave " + result, Objects.deepEquals(c[1], result));
    }
  }

  @Test
  public void encodingsFollowByteOrderAndVarintRules() {
    // The big-endian marshaller writes 1 as 00 00 00 01 even into a little-endian buffer, while
    // INTEGER_MARSHALLER follows the buffer's order and writes 01 00 00 00.
    assertArrayEquals(new byte[] {0, 0, 0, 1},
        toByteArray(Marshallers.BIG_ENDIAN_INTEGER_MARSHALLER, ByteOrder.LITTLE_ENDIAN, 1));
    assertArrayEquals(new byte[] {1, 0, 0, 0},
        toByteArray(Marshallers.INTEGER_MARSHALLER, ByteOrder.LITTLE_ENDIAN, 1));
    // 300 is binary 1_0010_1100. The low seven bits, 0x2C, plus the continuation bit give 0xAC;
    // then 300 >>> 7 = 2 ends the varint as 0x02.
    assertArrayEquals(new byte[] {(byte) 0xAC, 0x02},
        toByteArray(Marshallers.VAR_LONG_MARSHALLER, 300L));
  }

  @Test
  public void onlyAliasingMarshallersShareTheSourceBytes() {
    byte[] source = {1, 2, 3};
    byte[] copy = Marshallers.BYTE_ARRAY_MARSHALLER.unmarshal(ByteBuffer.wrap(source));
    byte[] alias = Marshallers.ALIASING_BYTE_ARRAY_MARSHALLER.unmarshal(ByteBuffer.wrap(source));
    ByteBuffer bufferCopy =
        Marshallers.BYTE_BUFFER_MARSHALLER.unmarshal(ByteBuffer.wrap(source, 1, 2));
    ByteBuffer bufferAlias =
        Marshallers.ALIASING_BYTE_BUFFER_MARSHALLER.unmarshal(ByteBuffer.wrap(source, 1, 2));
    // Changing the source after unmarshalling shows which results share its array: the copies keep
    // 3, and the aliases see 9.
    source[2] = 9;
    assertEquals(3, copy[2]);
    assertEquals(9, alias[2]);
    // Both buffers wrapped source from index 1, so their index 1 is source[2].
    assertEquals(3, bufferCopy.get(1));
    assertEquals(9, bufferAlias.get(1));
    // The aliasing buffer starts at 0 and ends at 2, so it covers just the two bytes that
    // remained, not the whole backing array.
    assertEquals(0, bufferAlias.position());
    assertEquals(2, bufferAlias.limit());
  }

  @Test
  public void ofNeedsTheAnnotation() {
    assertEquals(Shade.DARK, roundTrip(Marshallers.of(Shade.class), Shade.DARK));
    // String carries no MarshalledBy, so of has no marshaller class to build.
    assertThrows(IllegalArgumentException.class, () -> Marshallers.of(String.class));
  }

  @Test
  public void protocolMessageMarshallersMakeNewOrRecycledMessages() {
    PartitionMessage message = new PartitionMessage().setDatasetId("ds");
    Marshaller<PartitionMessage> safe = Marshallers.protocolMessageMarshaller(message);
    byte[] bytes = toByteArray(safe, message);
    PartitionMessage first = safe.unmarshal(ByteBuffer.wrap(bytes));
    assertEquals("ds", first.getDatasetId());
    // The non-recycling marshaller returns a new message on each unmarshal.
    assertNotSame(first, safe.unmarshal(ByteBuffer.wrap(bytes)));
    // A lone 0xFF is a varint tag whose continuation bit promises a byte that never comes, so the
    // bytes don't decode and unmarshal throws.
    assertThrows(IllegalArgumentException.class,
        () -> safe.unmarshal(ByteBuffer.wrap(new byte[] {(byte) 0xFF})));

    Marshaller<PartitionMessage> recycling =
        Marshallers.recyclingProtocolMessageMarshaller(message);
    PartitionMessage recycled = recycling.unmarshal(ByteBuffer.wrap(bytes));
    assertEquals("ds", recycled.getDatasetId());
    // Even empty input returns the same reused message, which comes back emptied: the earlier
    // dataset id does not survive the read.
    assertSame(recycled, recycling.unmarshal(ByteBuffer.wrap(new byte[0])));
    assertFalse(recycled.hasDatasetId());
    // The reused message is a separate object, not the prototype that was passed in.
    assertNotSame(message, recycled);
  }
}
