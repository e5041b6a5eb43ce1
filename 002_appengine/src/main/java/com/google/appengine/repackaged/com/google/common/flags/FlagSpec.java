package com.google.appengine.repackaged.com.google.common.flags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link Flag} field as a flag, and describes it.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FlagSpec {
  /** The short flag name; empty to take it from the field name. */
  String name() default "";

  /** The flag's documentation. */
  String help();

  /** Another name for the flag; empty for none. */
  String altName() default "";

  DocLevel docLevel() default DocLevel.PUBLIC;
}
