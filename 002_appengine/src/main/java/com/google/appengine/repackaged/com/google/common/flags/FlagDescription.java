package com.google.appengine.repackaged.com.google.common.flags;

import javax.annotation.Nullable;

/**
 * An immutable object that represents the information that the flag library
 * knows about a flag.
 *
 * Each flag may be defined by one of the following mutually exclusive ways:
 *
 * 1. by defining a specially annotated public static final Flag variable: {@link FlagSpec}
 * 2. by manual registration with a <code>containerClassName</code>
 */
class FlagDescription implements Comparable<FlagDescription> {

  @Nullable private final String simpleFieldName;  // null for "manually registered flags"
  @Nullable private final String shortFlagName;  // null represents automatically choosing from field name
  private final String containerClassName;
  private final String type;
  private final String doc;
  private final DocLevel docLevel;
  @Nullable private final String altName;

  /**
   * Class for creating FlagDescriptions.  Null is used as a placeholder value
   * until the user sets the value.
   */
  static class Builder {
    private final String containerClassName;
    @Nullable private final String simpleFieldName;  // null for "manually registered flags"
    @Nullable private String shortFlagName;  // null represents automatically choosing from field name
    @Nullable private String type;
    @Nullable private String doc;
    @Nullable private DocLevel docLevel;
    @Nullable private String altName;

    private Builder(String containerClassName, @Nullable String simpleFieldName) {
      this.containerClassName = containerClassName;
      this.simpleFieldName = simpleFieldName;
    }

    Builder shortFlagName(@Nullable String shortFlagName) {
      this.shortFlagName = shortFlagName;
      return this;
    }

    Builder type(String type) {
      this.type = checkNotNull(type);
      return this;
    }

    Builder doc(String doc) {
      this.doc = checkNotNull(doc);
      return this;
    }

    Builder altName(@Nullable String altName) {
      this.altName = altName;
      return this;
    }

    Builder docLevel(DocLevel docLevel) {
      this.docLevel = checkNotNull(docLevel);
      return this;
    }

    FlagDescription build() {
      // Throws IllegalStateException if type, doc or docLevel was never set. shortFlagName and
      // altName may stay null.
      return new FlagDescription(shortFlagName,
          containerClassName, simpleFieldName,
          checkStateNotNull(type),
          checkStateNotNull(doc),
          checkStateNotNull(docLevel),
          altName);
    }
  }

  /**
   * @param simpleFieldName a simple identifier for the field, for example
   *     the "NUM_THREADS" part of "com.example.MyConfig.NUM_THREADS".
   */
  private FlagDescription(
      @Nullable String shortFlagName,
      String containerClassName,
      @Nullable String simpleFieldName,
      String type,
      String doc,
      DocLevel docLevel,
      @Nullable String altName) {
    // Do not allow emptystring to be a name, since it makes no sense.
    this.shortFlagName = emptyStringToNull(shortFlagName);
    this.containerClassName = containerClassName;
    this.simpleFieldName = simpleFieldName;
    this.type = type;
    this.doc = doc;
    this.docLevel = docLevel;
    this.altName = emptyStringToNull(altName);

    // A manually registered flag has no field to derive a name from, so it needs a non-empty short
    // name. An empty one was turned into null above, so it is rejected here too.
    if (!isField() && !isShortFlagNameSpecified()) {
      throw new NullPointerException();
    }

    // short flag names and alt names are not allowed to be reserved flags
    checkNotReserved(getShortFlagName());
    checkNotReserved(getAltName());
  }

  private static void checkNotReserved(@Nullable String name) {
    if (name != null &&
        (name.equals("help")
         || name.equals("helpxml")
         || name.equals("flagfile")
         || name.equals("flagresource"))) {
      throw new IllegalArgumentException("The " + name + " flag is built-in and may not be registered");
    }
  }

  static Builder createFlagFromField(String fullyQualifiedFieldName) {
    return new Builder(
        parseContainerClassName(fullyQualifiedFieldName),
        parseSimpleFieldName(fullyQualifiedFieldName));
  }

  static Builder createManuallyRegisteredFlag(String shortFlagName, String containerClassName) {
    // The prefix is stripped, so "FLAG_PORT" registers as "PORT", just as a field of that name
    // would.
    return new Builder(containerClassName, null).shortFlagName(stripFlagPrefix(shortFlagName));
  }

  String getLongFlagName() {
    return getContainerClassName() + "." + getShortFlagName();
  }

  String getFullyQualifiedFieldName() {
    return getContainerClassName() + "." + getSimpleFieldName();
  }

  String getSimpleFieldName() {
    if (simpleFieldName == null) {
      throw new UnsupportedOperationException("Flag " + getLongFlagName() + " is not associated with a field");
    } else {
      return simpleFieldName;
    }
  }

  boolean isField() {
    return simpleFieldName != null;
  }

  String getShortFlagName() {
    // Without an explicit short name, the field name minus "FLAG_" is used, e.g. FLAG_NUM_THREADS
    // gives NUM_THREADS. The constructor ensures one of the two exists.
    return (shortFlagName != null) ? shortFlagName : stripFlagPrefix(getSimpleFieldName());
  }

  boolean isShortFlagNameSpecified() {
    return (shortFlagName != null);
  }

  // used to construct the fully qualified field name or longFlagName
  String getContainerClassName() {
    return containerClassName;
  }

  /**
   * @return  name of type, such as "Integer", "Boolean" or "List&lt;String&gt;"
   */
  String getType() {
    return type;
  }

  String getDoc() {
    return doc;
  }

  DocLevel getDocLevel() {
    return docLevel;
  }

  /**
   * @return a nonempty string, or null
   */
  @Nullable
  String getAltName() {
    return altName;
  }

  /**
   * @param name the name to test, or null
   * @return true iff the argument is a legitimate name for
   *     the positive form of this flag
   */
  boolean isPositiveFormOfName(@Nullable String name) {
    if (name == null) {
      return false;
    }
    // && binds tighter than ||, so the fully qualified field name is tried only for field flags.
    // For other flags getFullyQualifiedFieldName would throw.
    return
        name.equals(getShortFlagName())
        || name.equals(getAltName())
        || name.equals(getLongFlagName())
        || isField() && name.equals(getFullyQualifiedFieldName());
  }

  @Override
  public String toString() {
    return getLongFlagName();
  }

  @Override public boolean equals(@Nullable Object other) {
    if (!(other instanceof FlagDescription)) {
      return false;
    }
    FlagDescription o = (FlagDescription) other;
    // This compares derived short names. An explicit short name equal to the stripped field name
    // therefore matches a description that left it unspecified.
    return
        o == this || (
            o.getShortFlagName().equals(getShortFlagName())
            && o.containerClassName.equals(containerClassName)
            && nullSafeEquals(o.simpleFieldName, simpleFieldName)
            && o.type.equals(type)
            && o.doc.equals(doc)
            && o.docLevel.equals(docLevel)
            && nullSafeEquals(o.altName, altName));
  }

  /**
   * This is a pretty cheesy hashcode, but stylewise we want something and this
   * is certainly enough distinction for our needs.
   */
  @Override public int hashCode() {
    // This is consistent with equals: equal descriptions share the container class and short name,
    // and so the long flag name.
    return getLongFlagName().hashCode();
  }

  @Override
  public int compareTo(FlagDescription o) {
    // Ordering uses only the long name, so unequal descriptions with the same long name compare as
    // 0.
    return getLongFlagName().compareTo(o.getLongFlagName());
  }

  /**
   * Given the "FLAG_MY_INTEGER" we expect to see for a field name, return MY_INTEGER.
   */
  private static String stripFlagPrefix(String flagName) {
    return flagName.startsWith("FLAG_") ? flagName.substring("FLAG_".length()) : flagName;
  }

  /**
   * For fully qualified name abc.xyz.FOO, returns FOO
   */
  private static String parseSimpleFieldName(String fullyQualifiedName) {
    // For "abc.xyz.FOO" the last dot is at 7, giving "FOO".
    return fullyQualifiedName.substring(findLastDotIndex(fullyQualifiedName) + 1);
  }

  /**
   * For fully qualified name abc.xyz.FOO, returns abc.xyz
   */
  private static String parseContainerClassName(String fullyQualifiedName) {
    return fullyQualifiedName.substring(0, findLastDotIndex(fullyQualifiedName));
  }

  /**
   * @return the location of the last dot in the name
   * @throws IllegalArgumentException if the name has no package prefix
   */
  private static int findLastDotIndex(String name) {
    int idx = name.lastIndexOf(".");
    // -1 (no dot) and 0 (leading dot, empty container) are both rejected. A trailing dot passes
    // and yields an empty simple name.
    if (idx <= 0) {
      throw new IllegalArgumentException("Package name required in name: " + name);
    } else {
      return idx;
    }
  }

  /**
   * Compare two objects, accounting for their potential to be null
   */
  private static boolean nullSafeEquals(@Nullable Object left, @Nullable Object right) {
    // Two nulls are equal; null and non-null are not.
    return (left == null) ? (left == right) : left.equals(right);
  }

  /** @return null if the string is nullOrEmpty(). */
  @Nullable private static String emptyStringToNull(@Nullable String string) {
    return string == null || string.isEmpty() ? null : string;
  }

  static <T> T checkNotNull(@Nullable T o) {
    if (o == null) {
      throw new NullPointerException();
    }
    return o;
  }

  /**
   * Callers passing a non-String second argument resolve to this overload, and both values are
   * checked.
   */
  static <T> void checkNotNull(T... os) {
    for (T o : os)  {
      if (o == null) {
        throw new NullPointerException();
      }
    }
  }

  static <T> T checkNotNull(@Nullable T o, String message) {
    if (o == null) {
      throw new NullPointerException(message);
    }
    return o;
  }

  /**
   * This reports an unset builder value as a state error, unlike checkNotNull's
   * NullPointerException for a bad argument.
   */
  static <T> T checkStateNotNull(@Nullable T o) {
    if (o == null) {
      throw new IllegalStateException();
    }
    return o;
  }
}
