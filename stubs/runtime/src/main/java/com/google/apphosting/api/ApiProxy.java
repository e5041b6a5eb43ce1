// Stand-in for the hosting runtime's API proxy: it gives the current environment (the app id comes
// from the system property app.id, "dev-app" when unset, with the attributes of the current
// request) and routes API calls to the backends registered here, such as the in-memory Datastore.
package com.google.apphosting.api;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public final class ApiProxy {
  private static final Map<String, Delegate> backends = new ConcurrentHashMap<>();
  private static final ThreadLocal<Environment> currentEnvironment = new ThreadLocal<>();

  private ApiProxy() {}

  /** The app and request that the current thread works for. */
  public interface Environment {
    String getAppId();

    Map<String, Object> getAttributes();
  }

  /** A backend that answers the calls of one package. */
  public interface Delegate {
    byte[] makeSyncCall(String methodName, byte[] request) throws ApplicationException;
  }

  /** An error answered by a backend, with its code. */
  public static class ApplicationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int applicationError;

    public ApplicationException(int applicationError, String errorDetail) {
      super(errorDetail);
      this.applicationError = applicationError;
    }

    public int getApplicationError() {
      return applicationError;
    }

    public String getErrorDetail() {
      return getMessage();
    }
  }

  /** The environment of one request: the configured app id and the request's attributes. */
  public static class LocalEnvironment implements Environment {
    private final Map<String, Object> attributes;

    public LocalEnvironment(Map<String, Object> attributes) {
      this.attributes = attributes;
    }

    @Override
    public String getAppId() {
      return System.getProperty("app.id", "dev-app");
    }

    @Override
    public Map<String, Object> getAttributes() {
      return attributes;
    }
  }

  /** The current thread's environment, or one without attributes outside a request. */
  public static Environment getCurrentEnvironment() {
    Environment environment = currentEnvironment.get();
    return environment != null
        ? environment : new LocalEnvironment(Collections.<String, Object>emptyMap());
  }

  public static void setEnvironmentForCurrentThread(Environment environment) {
    currentEnvironment.set(environment);
  }

  public static void clearEnvironmentForCurrentThread() {
    currentEnvironment.remove();
  }

  public static void registerBackend(String packageName, Delegate backend) {
    backends.put(packageName, backend);
  }

  /**
   * Calls the backend registered for the package. The future fails with an
   * {@link ApplicationException} when the backend answers an error or none is registered.
   */
  public static Future<byte[]> makeAsyncCall(String packageName, String methodName,
      byte[] request) {
    CompletableFuture<byte[]> response = new CompletableFuture<>();
    Delegate backend = backends.get(packageName);
    try {
      if (backend == null) {
        throw new ApplicationException(
            Codes.Code.UNIMPLEMENTED.getNumber(), "No backend for package " + packageName);
      }
      response.complete(backend.makeSyncCall(methodName, request));
    } catch (ApplicationException e) {
      response.completeExceptionally(e);
    }
    return response;
  }
}
