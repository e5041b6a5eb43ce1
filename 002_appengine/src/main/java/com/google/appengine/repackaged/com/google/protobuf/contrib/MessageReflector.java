/*
 * Reads, tests, sets and builds protocol buffer messages by field name through Java reflection,
 * for both the older ProtocolMessage (proto1) classes and MessageLite/Builder (proto2) classes. A
 * lower_underscore field name becomes an UpperCamel accessor name with a get, is, has, set or
 * get…Builder pattern. Most resolved accessors are cached in Guava loading caches keyed by message
 * class, field type and name, and shared absent objects stand in when no method matches. Path
 * variants walk a list of names through nested messages and stop with null or false at the first
 * gap. Proto1 messages are edited in place, while proto2 edits go through a builder that build
 * finishes.
 */
package com.google.appengine.repackaged.com.google.protobuf.contrib;

import com.google.appengine.repackaged.com.google.common.base.CaseFormat;
import com.google.appengine.repackaged.com.google.common.base.Preconditions;
import com.google.appengine.repackaged.com.google.common.base.Supplier;
import com.google.appengine.repackaged.com.google.common.base.Throwables;
import com.google.appengine.repackaged.com.google.common.cache.CacheBuilder;
import com.google.appengine.repackaged.com.google.common.cache.CacheLoader;
import com.google.appengine.repackaged.com.google.common.cache.LoadingCache;
import com.google.appengine.repackaged.com.google.common.labs.reflect.ValueType;
import com.google.appengine.repackaged.com.google.common.primitives.Primitives;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolMessage;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.MessageLiteOrBuilder;

import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

public final class MessageReflector {

  private MessageReflector() {
  }

  /**
   * The getter is resolved and cached by this check, so a later get with the same arguments reuses
   * it; true means a public getter exists whose boxed return type is assignable to fieldType.
   */
  public static <T> boolean hasFieldDeclared(Class<? extends MessageLite> messageType,
      Class<T> fieldType, String fieldName) {
    return GETTERS.getUnchecked(new FieldKey(messageType, fieldType, fieldName)) != ABSENT_GETTER;
  }

  /**
   * The lookup keys on the runtime class of message, so each concrete class gets its own cache
   * entry; a missing or type-mismatched getter yields null, the same as a getter that itself
   * returns null.
   */
  public static <T> T get(Class<T> fieldType, String fieldName, MessageLite message) {
    Preconditions.checkNotNull(message);
    return fieldType.cast(
        GETTERS.getUnchecked(new FieldKey(message.getClass(), fieldType, fieldName)).get(message));
  }

  /**
   * Every name but the last is read as a MessageLite and becomes the next message, and the last is
   * read as fieldType; for ["a","b"] this is get(MessageLite,"a",msg) then
   * get(fieldType,"b",child). An empty path throws IllegalStateException because the loop body
   * never runs.
   */
  public static <T> T get(Class<T> fieldType, List<String> fieldPath, MessageLite message) {
    Preconditions.checkNotNull(message);
    int n = fieldPath.size();
    int i = 0;
    for (String fieldName : fieldPath) {
      if (i < n - 1) {
        message = get(MessageLite.class, fieldName, message);
        if (message == null) {
          return null;
        }
        i++;
      } else {
        return get(fieldType, fieldName, message);
      }
    }
    throw new IllegalStateException("never reached");
  }

  /**
   * A class without a matching hasX method answers false rather than failing; reflection errors
   * from the call are rethrown unchecked.
   */
  public static <T> boolean has(Class<T> fieldType, String fieldName, MessageLite message) {
    return HAS_CHECKERS.getUnchecked(new FieldKey(message.getClass(), fieldType, fieldName))
        .has(message);
  }

  /**
   * Presence is checked before each descent, so an unset intermediate message gives false instead
   * of descending into whatever its getter returns.
   */
  public static <T> boolean has(Class<T> fieldType, List<String> fieldPath, MessageLite message) {
    Preconditions.checkNotNull(message);
    int n = fieldPath.size();
    int i = 0;
    for (String fieldName : fieldPath) {
      if (i < n - 1) {
        if (!has(MessageLite.class, fieldName, message)) {
          return false;
        }
        message = get(MessageLite.class, fieldName, message);
        i++;
      } else {
        return has(fieldType, fieldName, message);
      }
    }
    throw new IllegalStateException("never reached");
  }

  /**
   * Proto1 types give a mutable clone of the default instance, proto2 types a fresh Builder; a
   * type lacking the factory method makes getUnchecked throw an unchecked exception.
   */
  public static MessageLiteOrBuilder newBuilder(Class<? extends MessageLite> type) {
    Preconditions.checkNotNull(type);
    return BUILDER_FACTORIES.getUnchecked(type).get();
  }

  /**
   * Proto1 messages are cloned so edits to the result leave the original untouched.
   */
  public static MessageLiteOrBuilder toBuilder(MessageLite message) {
    if (isProto1(message.getClass())) {
      return ((ProtocolMessage) message).clone();
    } else {
      return message.toBuilder();
    }
  }

  /**
   * For proto1 the nested message itself is returned and can be edited in place; for proto2 the
   * getXBuilder method is called, and null comes back when there is none.
   */
  public static MessageLiteOrBuilder getFieldBuilder(MessageLiteOrBuilder builder,
      String fieldName) {
    if (builder instanceof ProtocolMessage) {
      return get(MessageLite.class, fieldName, (ProtocolMessage) builder);
    }
    return (MessageLite.Builder) PROTO2_BUILDER_GETTERS.getUnchecked(
        new FieldKey(builder.getClass(), MessageLite.Builder.class, fieldName)).get(builder);
  }

  /**
   * Returns false when no setter with the exact parameter type exists for the runtime class of
   * messageOrBuilder.
   */
  public static <T> boolean set(Class<T> fieldType, String fieldName,
      MessageLiteOrBuilder messageOrBuilder, T value) {
    Preconditions.checkNotNull(messageOrBuilder);
    return SETTERS.getUnchecked(
        new FieldKey(messageOrBuilder.getClass(), fieldType, fieldName)).set(messageOrBuilder, value);
  }

  public static <T> boolean set(Class<T> fieldType, List<String> fieldPath,
      MessageLiteOrBuilder messageOrBuilder, T value) {
    messageOrBuilder = getMessage(fieldPath, messageOrBuilder);
    if (messageOrBuilder == null) {
      return false;
    }
    return set(fieldType, fieldPath.get(fieldPath.size() - 1), messageOrBuilder, value);
  }

  /**
   * Returns the container of the last field, not the field: for ["a","b","c"] it returns the
   * builder of b, and a one-name path returns the input unchanged.
   */
  @Nullable
  public static MessageLiteOrBuilder getMessage(List<String> fieldPath,
      MessageLiteOrBuilder messageOrBuilder) {
    Preconditions.checkNotNull(messageOrBuilder);
    int n = fieldPath.size();
    int i = 0;
    for (String fieldName : fieldPath) {
      if (i < n - 1) {
        messageOrBuilder = getFieldBuilder(messageOrBuilder, fieldName);
        if (messageOrBuilder == null) {
          return null;
        }
        i++;
      } else {
        return messageOrBuilder;
      }
    }
    throw new IllegalStateException("never reached");
  }

  /**
   * The setter is chosen by the runtime class of value, so value must not be null; the public
   * methods are scanned on every call because nothing here is cached.
   */
  public static boolean set(String fieldName, MessageLiteOrBuilder messageOrBuilder, Object value) {
    Method setter = findSetterMethod(messageOrBuilder.getClass(), fieldName, value.getClass());
    if (setter == null) {
      return false;
    }
    set(messageOrBuilder, value, setter);
    return true;
  }

  public static boolean set(List<String> fieldPath, MessageLiteOrBuilder messageOrBuilder,
      Object value) {
    messageOrBuilder = getMessage(fieldPath, messageOrBuilder);
    if (messageOrBuilder == null) {
      return false;
    }
    return set(fieldPath.get(fieldPath.size() - 1), messageOrBuilder, value);
  }

  /**
   * A proto1 message is its own builder, so it is returned as is.
   */
  public static MessageLite build(MessageLiteOrBuilder message) {
    if (message instanceof ProtocolMessage) {
      return (MessageLite) message;
    }
    return ((MessageLite.Builder) message).build();
  }

  public static boolean isProto1(Class<?> type) {
    return ProtocolMessage.class.isAssignableFrom(type);
  }

  /**
   * Extensions are only recognised when a registry is passed to the three-argument form.
   */
  public static <T extends MessageLite> T convert(Class<T> toType, MessageLite value) {
    return convert(toType, value, ExtensionRegistry.getEmptyRegistry());
  }

  /**
   * Converts by serialising value and merging the bytes into a new builder of toType, so it only
   * makes sense when both types share a wire format; the same class returns value itself, and a
   * parse failure is rethrown as RuntimeException.
   */
  public static <T extends MessageLite> T convert(Class<T> toType, MessageLite value,
      ExtensionRegistry registry) {
    if (value.getClass().equals(toType)) {
      return toType.cast(value);
    } else {
      MessageLiteOrBuilder builder = newBuilder(toType);
      if (builder instanceof ProtocolMessage) {
        ((ProtocolMessage) builder).mergeFrom(value.toByteArray());
      } else {
        try {
          ((MessageLite.Builder) builder).mergeFrom(value.toByteArray(), registry);
        } catch (InvalidProtocolBufferException e) {
          throw new RuntimeException(e);
        }
      }
      return toType.cast(build(builder));
    }
  }

  private interface HasChecker {
    boolean has(MessageLite message);
  }

  private interface Getter {
    Object get(MessageLiteOrBuilder messageOrBuilder);
  }

  private interface Setter {
    boolean set(MessageLiteOrBuilder builder, Object value);
  }

  /**
   * fieldType is stored boxed, so int.class and Integer.class requests share one cache key; all
   * three parts must be non-null.
   */
  private static class FieldKey extends ValueType {
    final Class<?> messageType;
    final Class<?> fieldType;
    final String fieldName;

    public FieldKey(Class<?> messageType, Class<?> fieldType, String fieldName) {
      this.messageType = Preconditions.checkNotNull(messageType);
      this.fieldType = Preconditions.checkNotNull(Primitives.wrap(fieldType));
      this.fieldName = Preconditions.checkNotNull(fieldName);
    }
  }

  /**
   * The absent objects are returned by the loaders instead of null, which a Guava CacheLoader may
   * not return, and they also cache the miss so a missing method is not searched for again.
   */
  private static final Setter ABSENT_SETTER = new Setter() {
    public boolean set(MessageLiteOrBuilder builder, Object value) {
      return false;
    }
  };

  private static final Getter ABSENT_GETTER = new Getter() {
    public Object get(MessageLiteOrBuilder messageOrBuilder) {
      return null;
    }
  };

  private static final HasChecker ABSENT_HAS_CHECKER = new HasChecker() {
    public boolean has(MessageLite message) {
      return false;
    }
  };

  /**
   * "user_name" becomes getUserName, or isUserName for a Boolean field of a proto1 class. A getter
   * returning int is boxed to Integer, so it matches a request for Number or Integer but yields
   * ABSENT_GETTER for String.
   */
  private static final LoadingCache<FieldKey, Getter> GETTERS = CacheBuilder.newBuilder().build(
      new CacheLoader<FieldKey, Getter>() {
        public Getter load(final FieldKey key) throws Exception {
          String fieldName = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key.fieldName);
          // Proto1 boolean fields are read through "is" accessors.
          if (isProto1(key.messageType) && key.fieldType.equals(Boolean.class)) {
            fieldName = "is" + fieldName;
          } else {
            fieldName = "get" + fieldName;
          }

          try {
            // getMethod finds public methods only, inherited ones included.
            final Method getter = key.messageType.getMethod(fieldName);
            Class<?> returnType = Primitives.wrap(getter.getReturnType());
            if (!key.fieldType.isAssignableFrom(returnType)) {
              return ABSENT_GETTER;
            }

            return new Getter() {
              public Object get(MessageLiteOrBuilder message) {
                try {
                  return getter.invoke(message);
                } catch (Exception e) {
                  throw Throwables.propagate(e);
                }
              }
            };
          } catch (NoSuchMethodException e) {
            return ABSENT_GETTER;
          }
        }
      });

  /**
   * "sub_msg" becomes getSubMsgBuilder; unlike GETTERS the return type is not checked against the
   * key's field type.
   */
  private static final LoadingCache<FieldKey, Getter> PROTO2_BUILDER_GETTERS = CacheBuilder
      .newBuilder().build(new CacheLoader<FieldKey, Getter>() {
        public Getter load(final FieldKey key) throws Exception {
          String fieldName = "get"
              + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key.fieldName) + "Builder";
          try {
            final Method getter = key.messageType.getMethod(fieldName);
            return new Getter() {
              public Object get(MessageLiteOrBuilder builder) {
                try {
                  return getter.invoke(builder);
                } catch (Exception e) {
                  throw Throwables.propagate(e);
                }
              }
            };
          } catch (NoSuchMethodException e) {
            return ABSENT_GETTER;
          }
        }
      });

  /**
   * The matched method's result is cast to Boolean, so a hasX method returning another type fails
   * at call time.
   */
  private static final LoadingCache<FieldKey, HasChecker> HAS_CHECKERS = CacheBuilder.newBuilder()
      .build(new CacheLoader<FieldKey, HasChecker>() {
        public HasChecker load(FieldKey key) throws Exception {
          String name =
              "has" + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key.fieldName);
          try {
            final Method method = key.messageType.getMethod(name);
            return new HasChecker() {
              public boolean has(MessageLite message) {
                try {
                  return (Boolean) method.invoke(message);
                } catch (Exception e) {
                  throw Throwables.propagate(e);
                }
              }
            };
          } catch (NoSuchMethodException e) {
            return ABSENT_HAS_CHECKER;
          }
        }
      });

  /**
   * Returns the first public one-argument setX whose boxed parameter type is expectedType or a
   * subtype of it, so an Integer value matches setX(int). For a generated proto2 builder with
   * MessageLite expected, setX(X.Builder) is skipped because a builder is not a MessageLite.
   * getMethods has no defined order, so with several matches which one wins is unspecified.
   */
  @Nullable
  private static Method findSetterMethod(Class<?> clazz, String fieldName, Class<?> expectedType) {
    String setterName = "set" + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, fieldName);
    for (Method m : clazz.getMethods()) {
      if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
          && expectedType.isAssignableFrom(
              Primitives.wrap(m.getParameterTypes()[0]))) {
        return m;
      }
    }
    return null;
  }

  /**
   * A message value whose class the parameter cannot accept is re-parsed into the parameter's type
   * through convert, for example a proto1 message passed to a proto2 setter; null and non-message
   * values are passed unchanged.
   */
  private static void set(MessageLiteOrBuilder builder, Object value,
      final Method setter) {
    Class<?> actualFieldType = setter.getParameterTypes()[0];
    try {
      // A message of a different but wire-compatible type is converted to the setter's type.
      if ((value != null) && !actualFieldType.isAssignableFrom(value.getClass())) {
        if (value instanceof MessageLite) {
          Class<? extends MessageLite> actualMessageType = (Class) actualFieldType;
          value = convert(actualMessageType, (MessageLite) value);
        }
      }

      setter.invoke(builder, value);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * For non-message field types the setter is found by exact parameter type, unboxing the key so
   * an Integer key finds setX(int); a MessageLite key falls through to weakSetter, which accepts
   * any setter taking a MessageLite subtype.
   */
  private static final LoadingCache<FieldKey, Setter> SETTERS = CacheBuilder.newBuilder().build(
      new CacheLoader<FieldKey, Setter>() {
        public Setter load(FieldKey key) throws Exception {
          String fieldName = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key.fieldName);
          if (!key.fieldType.equals(MessageLite.class)) {
            try {
              Method setter = key.messageType.getMethod("set" + fieldName,
                  Primitives.unwrap(key.fieldType));
              return new Setter() {
                public boolean set(MessageLiteOrBuilder builder, Object value) {
                  try {
                    // A value of the wrong type makes invoke throw IllegalArgumentException, which
                    // is rethrown; errors thrown by the setter arrive wrapped in a
                    // RuntimeException.
                    setter.invoke(builder, value);
                    return true;
                  } catch (Exception e) {
                    throw Throwables.propagate(e);
                  }
                }
              };
            } catch (NoSuchMethodException e) {
              return ABSENT_SETTER;
            }
          }
          return weakSetter(key, key.fieldName);
        }

        private Setter weakSetter(FieldKey key, String fieldName) {
          final Method setter =
              MessageReflector.findSetterMethod(key.messageType, fieldName,
                  MessageLite.class);
          if (setter == null) {
            return ABSENT_SETTER;
          } else {
            return new Setter() {
              public boolean set(MessageLiteOrBuilder builder, Object value) {
                if (value != null) {
                  // A non-null value that is not a message fails here with IllegalStateException
                  // before any conversion is tried.
                  Preconditions.checkState(value instanceof MessageLite);
                }
                MessageReflector.set(builder, value, setter);
                return true;
              }
            };
          }
        }
      });

  /**
   * The factory method is resolved once per class. Proto1 uses the static getDefaultInstance and
   * clones it so the shared default instance is never edited; proto2 uses the static newBuilder,
   * which is why invoke receives null as its target.
   */
  private static final LoadingCache<Class<? extends MessageLite>, Supplier<MessageLiteOrBuilder>> BUILDER_FACTORIES =
      CacheBuilder.newBuilder().build(
          new CacheLoader<Class<? extends MessageLite>, Supplier<MessageLiteOrBuilder>>() {
            public Supplier<MessageLiteOrBuilder> load(Class<? extends MessageLite> type)
                throws Exception {
              final boolean isProto1 = isProto1(type);
              final Method factory = isProto1 ? type
                  .getMethod("getDefaultInstance") : type
                  .getMethod("newBuilder");
                  return new Supplier<MessageLiteOrBuilder>() {
                    public MessageLiteOrBuilder get() {
                      try {
                        if (isProto1) {
                          return ((ProtocolMessage) factory.invoke(null)).clone();
                        }

                        return (MessageLite.Builder) factory.invoke(null);
                      } catch (Exception e) {
                        throw Throwables.propagate(e);
                      }
                    }
                  };
            }
          });
}
