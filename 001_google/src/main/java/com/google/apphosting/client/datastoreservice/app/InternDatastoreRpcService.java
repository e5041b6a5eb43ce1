package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.serviceapp.RpcException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Calls the methods of the v4 Datastore backend through the API proxy.
 */
public class InternDatastoreRpcService {

  /** The package and method of one backend call, and the parser of its response. */
  public static final class RpcSpec<T extends MessageLite> {
    private final String packageName;
    private final String methodName;
    private final Parser<T> parser;

    private RpcSpec(String packageName, String methodName, Parser<T> parser) {
      this.packageName = packageName;
      this.methodName = methodName;
      this.parser = parser;
    }
  }

  /** A pending backend call. */
  public static final class ResponseFutureWrapper<T extends MessageLite> {
    private final RpcSpec<T> spec;
    private final Future<byte[]> future;

    private ResponseFutureWrapper(RpcSpec<T> spec, Future<byte[]> future) {
      this.spec = spec;
      this.future = future;
    }

    /**
     * Waits for the response and parses it.
     *
     * @throws RpcException with the backend's code when it answers an error (UNKNOWN for a code
     *     that is no canonical one), INTERNAL for any other failure
     */
    public T getResponse() throws RpcException {
      try {
        return spec.parser.parseFrom(future.get());
      } catch (ExecutionException e) {
        if (e.getCause() instanceof ApiProxy.ApplicationException) {
          ApiProxy.ApplicationException error = (ApiProxy.ApplicationException) e.getCause();
          Codes.Code code = Codes.Code.forNumber(error.getApplicationError());
          throw new RpcException(code == null ? Codes.Code.UNKNOWN : code, error.getErrorDetail());
        }
        throw new RpcException(Codes.Code.INTERNAL, "Datastore call failed: " + e.getCause());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RpcException(Codes.Code.INTERNAL, "Datastore call interrupted.");
      } catch (InvalidProtocolBufferException e) {
        throw new RpcException(Codes.Code.INTERNAL, "Bad Datastore response: " + e.getMessage());
      }
    }
  }

  public static <T extends MessageLite> RpcSpec<T> createRpcSpec(
      String packageName, String methodName, Parser<T> parser) {
    return new RpcSpec<T>(packageName, methodName, parser);
  }

  /** Sends the request to the spec's method; the call runs while the caller goes on. */
  public <T extends MessageLite> ResponseFutureWrapper<T> call(
      RpcSpec<T> spec, MessageLite request) {
    return new ResponseFutureWrapper<T>(
        spec, ApiProxy.makeAsyncCall(spec.packageName, spec.methodName, request.toByteArray()));
  }
}
