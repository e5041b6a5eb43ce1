package com.google.appengine.repackaged.com.google.io.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the default marshaller of the annotated type, as built by Marshallers.of. The marshaller
 * class has one public constructor, taking either nothing or the annotated Class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MarshalledBy {
  @SuppressWarnings("rawtypes")
  Class<? extends Marshaller> value();
}
