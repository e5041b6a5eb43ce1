package com.google.appengine.repackaged.com.google.common.annotations;

/**
 * Marks a type or member whose visibility is wider than production code needs, so that tests can
 * reach it. {@link #productionVisibility} tells how visible it would otherwise be.
 */
public @interface VisibleForTesting {

  /** The visibility the element would have if tests did not need it. */
  Visibility productionVisibility() default Visibility.PRIVATE;

  /** Visibilities that an element may have in production. */
  enum Visibility {
    PACKAGE_PRIVATE,
    PRIVATE,
    /** The element is not used in production at all. */
    NONE
  }
}
