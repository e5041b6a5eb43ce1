package com.google.apphosting.client.serviceapp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The handlers of the registered services, found by the path {@code /service/version/method}.
 */
public class ServiceRegistry {
  private final Map<String, RpcHandler<?, ?>> handlers = new HashMap<>();

  public void registerHandler(
      String service, String version, String method, RpcHandler<?, ?> handler) {
    handlers.put("/" + service + "/" + version + "/" + method, handler);
  }

  /** The handler registered for the path, or null. */
  @Nullable
  public RpcHandler<?, ?> getHandler(String uri) {
    return handlers.get(uri);
  }
}
