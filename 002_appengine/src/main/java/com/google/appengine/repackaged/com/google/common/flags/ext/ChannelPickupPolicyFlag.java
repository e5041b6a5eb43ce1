/*
 * Turns a flag's text into a ChannelPickupPolicy by reading the public static field of that exact
 * name on ChannelPickupPolicy; the constructor hands its default to the Flag superclass.
 */
package com.google.appengine.repackaged.com.google.common.flags.ext;

import com.google.appengine.repackaged.com.google.common.flags.Flag;
import com.google.appengine.repackaged.com.google.common.flags.InvalidFlagValueException;
import com.google.net.rpc3.client.loadbalancer.ChannelPickupPolicy;

public final class ChannelPickupPolicyFlag extends Flag<ChannelPickupPolicy> {

  public ChannelPickupPolicyFlag(ChannelPickupPolicy defaultChannelPickupPolicyPolicy) {
    super(defaultChannelPickupPolicyPolicy);
  }
  
  @Override protected ChannelPickupPolicy parse(String loadBalanceName)
      throws InvalidFlagValueException {
    try {
      // get(null) reads a static field. An instance field or a null name raises
      // NullPointerException, and a field of another type raises ClassCastException.
      return (ChannelPickupPolicy)ChannelPickupPolicy.class.getField(loadBalanceName).get(null);
    } catch (NoSuchFieldException e) {
      // Each lookup failure ends here with the same message: for example, "FOO" with no such field
      // gives "invalid value: FOO".
      throw new InvalidFlagValueException("invalid value: " + loadBalanceName);
    } catch (NullPointerException e) {
      throw new InvalidFlagValueException("invalid value: " + loadBalanceName);
    } catch (IllegalAccessException e) {
      throw new InvalidFlagValueException("invalid value: " + loadBalanceName);
    } catch (ClassCastException e) {
      throw new InvalidFlagValueException("invalid value: " + loadBalanceName);
    }
  }
}
