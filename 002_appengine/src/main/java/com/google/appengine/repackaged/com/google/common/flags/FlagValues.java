/*
 * Holds flag names mapped to string values in insertion order and turns them back into
 * command-line arguments.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Class for storing flag values as strings.
 *
 */
public final class FlagValues {

  private final Map<String, String> values;

  public FlagValues() {
    values = new LinkedHashMap<String, String>();
  }

  public FlagValues(FlagValues other) {
    values = new LinkedHashMap<String, String>(other.values);
  }

  public void addFlag(String flag, String value) {
    FlagDescription.checkNotNull(flag);
    FlagDescription.checkNotNull(value);
    // Adding a name that is already present replaces its value but keeps its original position.
    values.put(flag, value);
  }

  @Nullable
  public String getFlagValue(String flag) {
    FlagDescription.checkNotNull(flag);
    return values.get(flag);
  }

  public String[] getAllFlagsAsStringArray() {
    String[] flags = new String[values.size()];
    int i = 0;
    for (String flagName : values.keySet()) {
      String flagValue = values.get(flagName);
      // An empty value gives a bare switch: ("v", "") becomes "--v", while ("v", "3") becomes
      // "--v=3".
      flags[i++] = "--" + flagName + (("".equals(flagValue)) ? "" : ("=" + flagValue));
    }
    return flags;
  }
}
