package com.google.appengine.repackaged.com.google.io.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Marshallers for common Java classes, handed on by Marshallers. A variable-size marshaller
 * unmarshals from the rest of the buffer.
 */
public class CoreMarshallers {
  // Only for Marshallers to extend
  protected CoreMarshallers() {}

  /**
   * Marshaller for objects that have a fixed size in bytes, which maxEncodingSize reports.
   */
  public abstract static class ConstantSizeMarshaller<T> implements Marshaller<T> {}

  /**
   * Marshaller for objects that have a fixed size in bytes, written in the byte order of the
   * buffer it is given, so the bytes read back only in that same order.
   */
  public abstract static class ConstantSizeLocalMarshaller<T> implements Marshaller<T> {}

  /**
   * Marshaller for objects that don't have constant sizes.
   */
  public abstract static class VariableSizeMarshaller<T> implements Marshaller<T> {}

  /**
   * Marshaller for objects that don't have constant sizes, written in the byte order of the
   * buffer it is given.
   */
  public abstract static class VariableSizeLocalMarshaller<T> implements Marshaller<T> {}

  /**
   * Marshaller that passes every call to another underlying marshaller.
   */
  public abstract static class DelegatingMarshaller<T> implements Marshaller<T> {
    protected final Marshaller<T> delegate;

    protected DelegatingMarshaller(Marshaller<T> delegate) {
      this.delegate = delegate;
    }

    @Override
    public void marshal(T object, ByteBuffer sink) {
      delegate.marshal(object, sink);
    }

    @Override
    public T unmarshal(ByteBuffer source) {
      return delegate.unmarshal(source);
    }

    @Override
    public int maxEncodingSize(T object) {
      return delegate.maxEncodingSize(object);
    }
  }

  // Strings:

  public static final Marshaller<String> UTF8_MARSHALLER = new StringMarshaller("UTF-8");

  public static final Marshaller<String> ISO_8859_1_MARSHALLER =
      new StringMarshaller("ISO-8859-1");

  public static final Marshaller<String> US_ASCII_MARSHALLER = new StringMarshaller("US-ASCII");

  public static Marshaller<String> stringMarshaller(String charsetName) {
    return new StringMarshaller(charsetName);
  }

  private static class StringMarshaller extends VariableSizeMarshaller<String> {
    /**
     * The name, not the Charset, is kept because Charset is not serializable.
     */
    private final String charsetName;

    StringMarshaller(String charsetName) {
      this.charsetName = charsetName;
    }

    @Override
    public void marshal(String object, ByteBuffer sink) {
      sink.put(object.getBytes(Charset.forName(charsetName)));
    }

    @Override
    public String unmarshal(ByteBuffer source) {
      return new String(remaining(source), Charset.forName(charsetName));
    }

    @Override
    public int maxEncodingSize(String object) {
      return (int) Math.ceil(
          Charset.forName(charsetName).newEncoder().maxBytesPerChar() * object.length());
    }
  }

  // Numbers as strings:

  public static final Marshaller<Integer> STRING_INTEGER_MARSHALLER =
      new StringValueMarshaller<Integer>() {
        @Override
        Integer valueOf(String s) {
          return Integer.valueOf(s);
        }
      };

  public static final Marshaller<Long> STRING_LONG_MARSHALLER =
      new StringValueMarshaller<Long>() {
        @Override
        Long valueOf(String s) {
          return Long.valueOf(s);
        }
      };

  public static final Marshaller<Double> STRING_DOUBLE_MARSHALLER =
      new StringValueMarshaller<Double>() {
        @Override
        Double valueOf(String s) {
          return Double.valueOf(s);
        }
      };

  /**
   * Writes the object's toString in US-ASCII and reads it back with valueOf.
   */
  private abstract static class StringValueMarshaller<T> extends VariableSizeMarshaller<T> {
    abstract T valueOf(String s);

    @Override
    public void marshal(T object, ByteBuffer sink) {
      US_ASCII_MARSHALLER.marshal(object.toString(), sink);
    }

    @Override
    public T unmarshal(ByteBuffer source) {
      return valueOf(US_ASCII_MARSHALLER.unmarshal(source));
    }

    @Override
    public int maxEncodingSize(T object) {
      return object.toString().length();
    }
  }

  // Numbers in the buffer's byte order, and big-endian:

  public static final Marshaller<Float> FLOAT_MARSHALLER = new FloatMarshaller();

  public static final Marshaller<Float> BIG_ENDIAN_FLOAT_MARSHALLER =
      new BigEndianMarshaller<Float>(FLOAT_MARSHALLER);

  public static final Marshaller<Double> DOUBLE_MARSHALLER = new DoubleMarshaller();

  public static final Marshaller<Double> BIG_ENDIAN_DOUBLE_MARSHALLER =
      new BigEndianMarshaller<Double>(DOUBLE_MARSHALLER);

  public static final Marshaller<Integer> INTEGER_MARSHALLER = new IntegerMarshaller();

  public static final Marshaller<Integer> BIG_ENDIAN_INTEGER_MARSHALLER =
      new BigEndianMarshaller<Integer>(INTEGER_MARSHALLER);

  public static final Marshaller<Short> SHORT_MARSHALLER = new ShortMarshaller();

  public static final Marshaller<Short> BIG_ENDIAN_SHORT_MARSHALLER =
      new BigEndianMarshaller<Short>(SHORT_MARSHALLER);

  public static final Marshaller<Long> LONG_MARSHALLER = new LongMarshaller();

  public static final Marshaller<Long> BIG_ENDIAN_LONG_MARSHALLER =
      new BigEndianMarshaller<Long>(LONG_MARSHALLER);

  private static class FloatMarshaller extends ConstantSizeLocalMarshaller<Float> {
    @Override
    public void marshal(Float object, ByteBuffer sink) {
      sink.putFloat(object);
    }

    @Override
    public Float unmarshal(ByteBuffer source) {
      return source.getFloat();
    }

    @Override
    public int maxEncodingSize(Float object) {
      return 4;
    }
  }

  private static class DoubleMarshaller extends ConstantSizeLocalMarshaller<Double> {
    @Override
    public void marshal(Double object, ByteBuffer sink) {
      sink.putDouble(object);
    }

    @Override
    public Double unmarshal(ByteBuffer source) {
      return source.getDouble();
    }

    @Override
    public int maxEncodingSize(Double object) {
      return 8;
    }
  }

  private static class IntegerMarshaller extends ConstantSizeLocalMarshaller<Integer> {
    @Override
    public void marshal(Integer object, ByteBuffer sink) {
      sink.putInt(object);
    }

    @Override
    public Integer unmarshal(ByteBuffer source) {
      return source.getInt();
    }

    @Override
    public int maxEncodingSize(Integer object) {
      return 4;
    }
  }

  private static class ShortMarshaller extends ConstantSizeLocalMarshaller<Short> {
    @Override
    public void marshal(Short object, ByteBuffer sink) {
      sink.putShort(object);
    }

    @Override
    public Short unmarshal(ByteBuffer source) {
      return source.getShort();
    }

    @Override
    public int maxEncodingSize(Short object) {
      return 2;
    }
  }

  private static class LongMarshaller extends ConstantSizeLocalMarshaller<Long> {
    @Override
    public void marshal(Long object, ByteBuffer sink) {
      sink.putLong(object);
    }

    @Override
    public Long unmarshal(ByteBuffer source) {
      return source.getLong();
    }

    @Override
    public int maxEncodingSize(Long object) {
      return 8;
    }
  }

  /**
   * Runs a buffer-order marshaller with the buffer set to big-endian, then gives the buffer back
   * its own order.
   */
  private static class BigEndianMarshaller<T> extends ConstantSizeMarshaller<T> {
    private final Marshaller<T> local;

    BigEndianMarshaller(Marshaller<T> local) {
      this.local = local;
    }

    @Override
    public void marshal(T object, ByteBuffer sink) {
      ByteOrder order = sink.order();
      local.marshal(object, sink.order(ByteOrder.BIG_ENDIAN));
      sink.order(order);
    }

    @Override
    public T unmarshal(ByteBuffer source) {
      ByteOrder order = source.order();
      T result = local.unmarshal(source.order(ByteOrder.BIG_ENDIAN));
      source.order(order);
      return result;
    }

    @Override
    public int maxEncodingSize(T object) {
      return local.maxEncodingSize(object);
    }
  }

  // Java serialization and null:

  public static <T extends Serializable> Marshaller<T> serializationMarshaller() {
    return new SerializationMarshaller<T>();
  }

  private static class SerializationMarshaller<T extends Serializable>
      extends VariableSizeMarshaller<T> {
    @Override
    public void marshal(T object, ByteBuffer sink) {
      sink.put(serialize(object));
    }

    /**
     * Bytes that don't deserialize, or name a class not found here, raise
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T unmarshal(ByteBuffer source) {
      try (ObjectInputStream in =
          new ObjectInputStream(new ByteArrayInputStream(remaining(source)))) {
        return (T) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
        throw new IllegalArgumentException("Failed to deserialize object", e);
      }
    }

    @Override
    public int maxEncodingSize(T object) {
      return serialize(object).length;
    }

    private static byte[] serialize(Object object) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(object);
      } catch (IOException e) {
        throw new IllegalArgumentException("Failed to serialize " + object, e);
      }
      return bytes.toByteArray();
    }
  }

  public static <T> Marshaller<T> nullMarshaller() {
    return new NullMarshaller<T>();
  }

  private static class NullMarshaller<T> extends ConstantSizeMarshaller<T> {
    @Override
    public void marshal(T object, ByteBuffer sink) {}

    @Override
    public T unmarshal(ByteBuffer source) {
      return null;
    }

    @Override
    public int maxEncodingSize(T object) {
      return 0;
    }
  }

  // Raw bytes:

  public static final Marshaller<byte[]> BYTE_ARRAY_MARSHALLER = new ByteArrayMarshaller();

  public static final Marshaller<byte[]> ALIASING_BYTE_ARRAY_MARSHALLER =
      new ByteArrayMarshaller() {
        /**
         * A byte[] can alias only a source whose rest is its whole backing array; any other
         * source is copied.
         */
        @Override
        public byte[] unmarshal(ByteBuffer source) {
          if (source.hasArray() && source.arrayOffset() + source.position() == 0
              && source.remaining() == source.array().length) {
            source.position(source.limit());
            return source.array();
          }
          return super.unmarshal(source);
        }
      };

  public static final Marshaller<ByteBuffer> BYTE_BUFFER_MARSHALLER = new ByteBufferMarshaller();

  public static final Marshaller<ByteBuffer> ALIASING_BYTE_BUFFER_MARSHALLER =
      new ByteBufferMarshaller() {
        @Override
        public ByteBuffer unmarshal(ByteBuffer source) {
          ByteBuffer result = source.slice();
          source.position(source.limit());
          return result;
        }
      };

  private static class ByteArrayMarshaller extends VariableSizeMarshaller<byte[]> {
    @Override
    public void marshal(byte[] object, ByteBuffer sink) {
      sink.put(object);
    }

    @Override
    public byte[] unmarshal(ByteBuffer source) {
      return remaining(source);
    }

    @Override
    public int maxEncodingSize(byte[] object) {
      return object.length;
    }
  }

  /**
   * Writes the remaining bytes of the given buffer, leaving its position as it was.
   */
  private static class ByteBufferMarshaller extends VariableSizeMarshaller<ByteBuffer> {
    @Override
    public void marshal(ByteBuffer object, ByteBuffer sink) {
      sink.put(object.duplicate());
    }

    @Override
    public ByteBuffer unmarshal(ByteBuffer source) {
      return ByteBuffer.wrap(remaining(source));
    }

    @Override
    public int maxEncodingSize(ByteBuffer object) {
      return object.remaining();
    }
  }

  /**
   * Copies the rest of the source into a new array, leaving the source at its limit.
   */
  private static byte[] remaining(ByteBuffer source) {
    byte[] bytes = new byte[source.remaining()];
    source.get(bytes);
    return bytes;
  }

  // To byte arrays:

  public static <T> byte[] toByteArray(Marshaller<T> marshaller, ByteOrder byteOrder, T object) {
    ByteBuffer buffer = ByteBuffer.allocate(marshaller.maxEncodingSize(object)).order(byteOrder);
    marshaller.marshal(object, buffer);
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  /**
   * Uses big-endian order, a ByteBuffer's default, so ByteBuffer.wrap reads the bytes back.
   */
  public static <T> byte[] toByteArray(Marshaller<T> marshaller, T object) {
    return toByteArray(marshaller, ByteOrder.BIG_ENDIAN, object);
  }
}
