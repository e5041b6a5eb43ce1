package com.google.appengine.repackaged.com.google.io.base;

import com.google.appengine.repackaged.com.google.io.protocol.ProtocolMessage;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility class containing marshallers for various common Java classes.
 */
public class Marshallers extends CoreMarshallers {
  // Not instantiable
  private Marshallers() {}

  // Abstract marshaller classes, for use in type signatures.

  /**
   * Marshaller for objects that have a fixed size in bytes.
   */
  public abstract static class ConstantSizeMarshaller<T>
      extends CoreMarshallers.ConstantSizeMarshaller<T> {}

  /**
   * Local marshaller for objects that have a fixed size in bytes.
   */
  public abstract static class ConstantSizeLocalMarshaller<T>
      extends CoreMarshallers.ConstantSizeLocalMarshaller<T> {}

  /**
   * Marshaller for objects that don't have constant sizes.
   */
  public abstract static class VariableSizeMarshaller<T>
      extends CoreMarshallers.VariableSizeMarshaller<T> {}

  /**
   * Local marshaller for objects that don't have constant sizes.
   */
  public abstract static class VariableSizeLocalMarshaller<T>
      extends CoreMarshallers.VariableSizeLocalMarshaller<T> {}

  /**
   * Marshaller that just delegates to another underlying marshaller.
   */
  public abstract static class DelegatingMarshaller<T> extends
      CoreMarshallers.DelegatingMarshaller<T> {
    protected DelegatingMarshaller(Marshaller<T> delegate) {
      super(delegate);
    }
  }

  // String constants:

  /**
   * Variable-size UTF-8 string marshaller.
   */
  public static final Marshaller<String> UTF8_MARSHALLER =
      CoreMarshallers.UTF8_MARSHALLER;

  /**
   * Variable-size ISO-8859-1 string marshaller.
   */
  public static final Marshaller<String> ISO_8859_1_MARSHALLER =
      CoreMarshallers.ISO_8859_1_MARSHALLER;

  /**
   * Variable-size US-ASCII string marshaller.
   */
  public static final Marshaller<String> US_ASCII_MARSHALLER =
      CoreMarshallers.US_ASCII_MARSHALLER;

  /**
   * Returns a variable-size string marshaller that uses the given character
   * encoding.
   */
  public static Marshaller<String> stringMarshaller(String charsetName) {
    return CoreMarshallers.stringMarshaller(charsetName);
  }

  // Protocol message marshaling:

  /**
   * Marshal the given protocol message.
   */
  public static <T extends ProtocolMessage<T>> Marshaller<T> protocolMessageMarshaller(
      T message) {
    // Unmarshaling through this marshaller returns a new message each time; the given message
    // serves only as the factory.
    return new SafeProtocolMessageMarshaller<T>(message);
  }

  /**
   * Marshal the given protocol message using a single instance, recycling it
   * when unmarshaling.
   *
   * <p>This marshaller is not thread safe, obviously. Also note that
   * unmarshaled instances are modified when this marshaller is again
   * invoked, so this method should be used for cases where the unmarshaling
   * result need only be considered valid for a limited duration.
   */
  public static <T extends ProtocolMessage<T>> Marshaller<T> recyclingProtocolMessageMarshaller(
      T message) {
    // The returned marshaller holds a single instance, so it must not be shared between threads,
    // and each result is valid only until the next unmarshal.
    return new RecyclingProtocolMessageMarshaller<T>(message);
  }

  private abstract static class AbstractProtocolMessageMarshaller<T extends ProtocolMessage<T>>
      extends VariableSizeMarshaller<T> {
    /**
     * The safe marshaller only calls newInstance on this, but the recycling one parses into it
     * directly, so the field's role depends on the subclass.
     */
    final T template;

    AbstractProtocolMessageMarshaller(T template) {
      this.template = template;
    }

    @Override
    public void marshal(T object, ByteBuffer sink) {
      object.outputTo(sink);
    }

    @Override
    public int maxEncodingSize(T object) {
      return object.maxEncodingSize();
    }

    private static final long serialVersionUID = 233811181L;
  }

  private static class SafeProtocolMessageMarshaller<T extends ProtocolMessage<T>>
      extends AbstractProtocolMessageMarshaller<T> {

    SafeProtocolMessageMarshaller(T template) {
      super(template);
    }

    @Override
    public T unmarshal(ByteBuffer source) {
      // A new instance per call means returned messages never share state with each other or with
      // the template.
      T result = template.newInstance();
      // Undecodable input raises IllegalArgumentException rather than returning a partly filled
      // message.
      if (!result.mergeFrom(source)) {
        throw new IllegalArgumentException(
            "Failed to unmarshal protocol message of type " + template.getClass().getName());
      }
      return result;
    }

    private static final long serialVersionUID = 16435934L;
  }

  private static class RecyclingProtocolMessageMarshaller<T extends ProtocolMessage<T>>
      extends AbstractProtocolMessageMarshaller<T> {

    RecyclingProtocolMessageMarshaller(T template) {
      // The caller's message is never written to: a fresh instance is made here, and every
      // unmarshal reuses and overwrites that one instance.
      super(template.newInstance());
    }

    @Override
    public T unmarshal(ByteBuffer source) {
      // Each call overwrites and returns the same object, so a result from an earlier call changes
      // under whoever still holds it.
      template.parseFrom(source);
      return template;
    }

    private static final long serialVersionUID = 1027309L;
  }

  // Integer and Long (String):

  /**
   * Marshaller for Integer objects that serializes into a String and
   * deserializes back into a Integer.
   */
  public static final Marshaller<Integer> STRING_INTEGER_MARSHALLER =
      CoreMarshallers.STRING_INTEGER_MARSHALLER;

  /**
   * Marshaller for Long objects that serializes into a String and
   * deserializes back into a Long.
   */
  public static final Marshaller<Long> STRING_LONG_MARSHALLER =
      CoreMarshallers.STRING_LONG_MARSHALLER;

  // Float:

  /**
   * Constant size float (32bit) marshaller.
   */
  public static final Marshaller<Float> FLOAT_MARSHALLER =
      CoreMarshallers.FLOAT_MARSHALLER;

  /**
   * Constant size big-endian float (32bit) marshaller.
   */
  public static final Marshaller<Float> BIG_ENDIAN_FLOAT_MARSHALLER =
      CoreMarshallers.BIG_ENDIAN_FLOAT_MARSHALLER;

  // Double:

  /**
   * Constant size double (64bit) marshaller.
   */
  public static final Marshaller<Double> DOUBLE_MARSHALLER =
      CoreMarshallers.DOUBLE_MARSHALLER;

  /**
   * Constant size big-endian double (64bit) marshaller.
   */
  public static final Marshaller<Double> BIG_ENDIAN_DOUBLE_MARSHALLER =
      CoreMarshallers.BIG_ENDIAN_DOUBLE_MARSHALLER;

  // Integer & Short:

  /**
   * Constant size integer (32bit) marshaller.
   */
  public static final Marshaller<Integer> INTEGER_MARSHALLER =
      CoreMarshallers.INTEGER_MARSHALLER;

  /**
   * Constant size big-endian integer (32bit) marshaller.
   */
  public static final Marshaller<Integer> BIG_ENDIAN_INTEGER_MARSHALLER =
      CoreMarshallers.BIG_ENDIAN_INTEGER_MARSHALLER;

  /**
   * Constant size short integer (16bit) marshaller.
   */
  public static final Marshaller<Short> SHORT_MARSHALLER =
      CoreMarshallers.SHORT_MARSHALLER;

  /**
   * Constant size big-endian short integer (16bit) marshaller.
   */
  public static final Marshaller<Short> BIG_ENDIAN_SHORT_MARSHALLER =
      CoreMarshallers.BIG_ENDIAN_SHORT_MARSHALLER;

  // Long:

  /**
   * Constant size long (64bit) marshaller.
   */
  public static final Marshaller<Long> LONG_MARSHALLER =
      CoreMarshallers.LONG_MARSHALLER;

  /**
   * Constant size big-endian long (64bit) marshaller.
   */
  public static final Marshaller<Long> BIG_ENDIAN_LONG_MARSHALLER =
      CoreMarshallers.BIG_ENDIAN_LONG_MARSHALLER;

  // Double (String):

  /**
   * Marshaller for Double objects that serializes into a String and
   * deserializes back into a Double.
   */
  public static final Marshaller<Double> STRING_DOUBLE_MARSHALLER =
      CoreMarshallers.STRING_DOUBLE_MARSHALLER;

  // Longs (Var):

  /**
   * Marshaller that performs varint encoding of longs.
   */
  public static final Marshaller<Long> VAR_LONG_MARSHALLER =
      new VarLongMarshaller();

  private static class VarLongMarshaller extends VariableSizeMarshaller<Long> {
    @Override
    public void marshal(Long object, ByteBuffer sink) {
      // Output length varies with the value, from 1 byte for small values up to the bound in
      // maxEncodingSize.
      VarInt.putVarLong(object, sink);
    }

    @Override
    public Long unmarshal(ByteBuffer source) {
      return VarInt.getVarLong(source);
    }

    @Override
    public int maxEncodingSize(Long object) {
      // A varint carries 7 payload bits per byte, so a 64-bit long needs at most ceil(64 / 7) = 10
      // bytes, whatever its value.
      return 10;
    }
  }

  // Java Object Serialization:

  /**
   * Returns a variable size marshaller that uses java.io.Serializable.
   */
  public static <T extends Serializable> Marshaller<T> serializationMarshaller() {
    return CoreMarshallers.serializationMarshaller();
  }

  /**
   * Returns a constant size marshaller that does nothing but return null.
   */
  public static <T> Marshaller<T> nullMarshaller() {
    return CoreMarshallers.nullMarshaller();
  }

  // byte arrays:

  /**
   * Marshalling byte[] as raw bytes. Will copy the bytes on
   * unmarshalling to avoid data aliasing.
   */
  public static final Marshaller<byte[]> BYTE_ARRAY_MARSHALLER =
      CoreMarshallers.BYTE_ARRAY_MARSHALLER;

  /**
   * Marshalling byte[] as raw bytes. Will not copy the bytes on
   * unmarshalling, instead they are aliased bytes are wrapped directly.
   */
  public static final Marshaller<byte[]> ALIASING_BYTE_ARRAY_MARSHALLER =
      CoreMarshallers.ALIASING_BYTE_ARRAY_MARSHALLER;

  /**
   * Marshalling ByteBuffer as raw bytes. Will copy the bytes on
   * unmarshalling to avoid data aliasing.
   */
  public static final Marshaller<ByteBuffer> BYTE_BUFFER_MARSHALLER =
      CoreMarshallers.BYTE_BUFFER_MARSHALLER;

  /**
   * Marshalling ByteBuffer as raw bytes. Will not copy the bytes on
   * unmarshalling, instead the given ByteBuffer is aliased
   * (d.position()=0, d.limit()=size) and returned.
   */
  public static final Marshaller<ByteBuffer> ALIASING_BYTE_BUFFER_MARSHALLER =
      CoreMarshallers.ALIASING_BYTE_BUFFER_MARSHALLER;

  /**
   * Marshals the given object into its byte[] representation using the
   * given marshaller and byte order.
   */
  public static <T> byte[] toByteArray(Marshaller<T> marshaller, ByteOrder byteOrder, T object) {
    return CoreMarshallers.toByteArray(marshaller, byteOrder, object);
  }

  /**
   * Marshals the given object into its byte[] representation using the
   * given marshaller.
   */
  public static <T> byte[] toByteArray(Marshaller<T> marshaller, T object) {
    return CoreMarshallers.toByteArray(marshaller, object);
  }

  // For looking up the default marshaller for a given type:

  public static boolean hasDefault(Class<?> clazz) {
    return clazz.isAnnotationPresent(MarshalledBy.class);
  }

  /**
   * The cast is unchecked because the annotation's marshaller class cannot be tied to T at compile
   * time.
   */
  @SuppressWarnings("unchecked")
  public static <T> Marshaller<T> of(Class<T> clazz) {

    // Only types annotated with @MarshalledBy have a default marshaller, the same test hasDefault
    // makes.
    MarshalledBy by = clazz.getAnnotation(MarshalledBy.class);
    if (by == null) {
      throw new IllegalArgumentException("No @MarshalledBy annotation on " + clazz);
    }

    Class<? extends Marshaller> mclass = by.value();
    Constructor<?>[] ctors = mclass.getConstructors();
    // With more than one public constructor the choice would be ambiguous, and with none there is
    // nothing to call, so exactly one is required.
    if (ctors.length != 1) {
      throw new IllegalArgumentException("Expected exactly one public " +
          "constructor for " + mclass);
    }

    // The constructor takes either nothing or the data class.
    @SuppressWarnings("rawtypes")
    Constructor ctor = ctors[0];
    Class<?>[] types = ctor.getParameterTypes();
    Object[] args;
    // A no-argument constructor gets an empty argument array.
    if (types.length == 0) {
      args = new Object[0];
    } else if (types.length == 1 && types[0] == Class.class) {
      args = new Object[] { clazz };
    } else {
      throw new IllegalArgumentException("Constructor for " + mclass +
          " must take either no arguments, or one Class");
    }

    // Reflection failures, as well as exceptions thrown by the constructor itself, are rethrown as
    // IllegalArgumentException with the original as cause.
    try {
      return (Marshaller<T>) ctor.newInstance(args);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Error instantiating " + mclass, ex);
    }
  }
}
