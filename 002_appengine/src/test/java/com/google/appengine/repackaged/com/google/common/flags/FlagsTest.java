/*
 * Exercises the flags library through its XML description format and through one enum-valued flag
 * type. Holder supplies two annotated static fields that discoverFlags finds by class name. The
 * tests write those descriptions to XML and read them back, and also feed in hand-written XML that
 * is malformed. Flag values are checked for parsing, for the error text on bad input, and for the
 * rule that a flag can't be set once it has been read.
 */
package com.google.appengine.repackaged.com.google.common.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.appengine.repackaged.com.google.common.flags.ext.ChannelPickupPolicyFlag;
import com.google.net.rpc3.client.loadbalancer.ChannelPickupPolicy;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class FlagsTest {

  /**
   * These two fields are the flags discovered here. The key ending in ".PORT" asserted below shows
   * the FLAG_ prefix dropped from FLAG_PORT. The policy flag takes its name from the name
   * attribute instead.
   */
  static class Holder {
    @FlagSpec(help = "the <port>", altName = "p")
    static Flag<Integer> FLAG_PORT;
    @FlagSpec(name = "pick", help = "policy")
    static ChannelPickupPolicyFlag policy;
  }

  /**
   * Parses the XML text into the map, keyed by each flag's full name; malformed input comes out as
   * the exceptions that badXml expects.
   */
  private static Map<String, FlagDescription> read(String xml) {
    Map<String, FlagDescription> map = new HashMap<>();
    XmlSupport.fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), map);
    return map;
  }

  @Test
  public void xmlRoundTripAndContainer() {
    Set<FlagDescription> flags = XmlSupport.discoverFlags(Holder.class.getName());
    // Comparing as sets ignores the order in which toXml writes the flags.
    assertEquals(flags, new HashSet<>(read(XmlSupport.toXml(flags)).values()));
    // A flagcontainer element names a class, and reading it discovers that class's flags just as
    // discoverFlags did.
    Map<String, FlagDescription> found =
        read("<flags><flagcontainer>" + Holder.class.getName() + "</flagcontainer></flags>");
    assertEquals(flags, new HashSet<>(found.values()));
    // The type reported is the Flag's type argument, Integer.
    assertEquals("java.lang.Integer", found.get(Holder.class.getName() + ".PORT").getType());
  }

  @Test
  public void flagValues() throws Exception {
    ChannelPickupPolicyFlag flag = new ChannelPickupPolicyFlag(ChannelPickupPolicy.ROUND_ROBIN);
    flag.setFromString("policy", "LEAST_LOADED");
    assertSame(ChannelPickupPolicy.LEAST_LOADED, flag.get());
    FlagValues values = new FlagValues();
    values.addFlag("port", "80");
    values.addFlag("verbose", "");
    // A flag with an empty value is written as a bare --name, with no "=".
    assertEquals("[--port=80, --verbose]", Arrays.toString(values.getAllFlagsAsStringArray()));
  }

  @Test
  public void badXml() {
    try {
      read("<flags><flag><name>a.B.C</name><doclevel>PUBLIC</doclevel><type>T</type></flag></flags>");
      fail();
    } catch (MalformedFlagDescriptionException e) {
      // A flag element without a doc element is rejected, and the message names the flag.
      assertEquals("doc missing for flag a.B.C", e.getMessage());
    }
    try {
      read("<flags><flag><name>a.B.C</name><shortname>help</shortname><doc>d</doc>"
          + "<doclevel>PUBLIC</doclevel><type>T</type></flag></flags>");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("The help flag is built-in and may not be registered", e.getMessage());
    }
  }

  @Test
  public void badFlagValues() throws Exception {
    ChannelPickupPolicyFlag flag = new ChannelPickupPolicyFlag(ChannelPickupPolicy.RANDOM);
    try {
      flag.setFromString("policy", "NOPE");
      fail();
    } catch (InvalidFlagValueException e) {
      // The message carries the flag's current value as well as the rejected text.
      assertEquals("Invalid value for flag policy: RANDOM (invalid value: NOPE)", e.getMessage());
    }
    flag.get();
    // Once get has read the flag, a later set is refused, even one that repeats the current value.
    try {
      flag.setFromString("policy", "RANDOM");
      fail();
    } catch (IllegalFlagStateException e) {
      assertEquals("Attempt to set flag policy after it was read", e.getMessage());
    }
  }
}
