// Stand-in for the outside RPC client library's load-balancing policy (how a client picks the
// channel a call goes out on). Here a policy is only a named constant that ChannelPickupPolicyFlag
// looks up by its field name.
package com.google.net.rpc3.client.loadbalancer;

/**
 * A channel pickup policy, one of the public static fields below.
 */
public final class ChannelPickupPolicy {
  public static final ChannelPickupPolicy ROUND_ROBIN = new ChannelPickupPolicy("ROUND_ROBIN");
  public static final ChannelPickupPolicy RANDOM = new ChannelPickupPolicy("RANDOM");
  public static final ChannelPickupPolicy LEAST_LOADED = new ChannelPickupPolicy("LEAST_LOADED");

  private final String name;

  private ChannelPickupPolicy(String name) {
    this.name = name;
  }

  /**
   * @return the name of the field holding this policy
   */
  @Override
  public String toString() {
    return name;
  }
}
