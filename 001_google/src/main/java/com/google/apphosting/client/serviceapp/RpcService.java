package com.google.apphosting.client.serviceapp;

/**
 * An API: registers a handler for each of its methods and versions.
 */
public interface RpcService {
  void registerService(ServiceRegistry registry);
}
