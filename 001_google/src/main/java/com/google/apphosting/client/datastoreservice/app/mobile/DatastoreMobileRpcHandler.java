package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RequestHeader;
import com.google.apphosting.client.serviceapp.RpcHandler;

/**
 * Base of the Datastore Mobile RPC handlers: holds the mobile client they call.
 */
public abstract class DatastoreMobileRpcHandler<Req extends MessageLite, Resp extends MessageLite>
    implements RpcHandler<Req, Resp> {

  protected final DatastoreMobileClient datastoreClient;

  protected DatastoreMobileRpcHandler(DatastoreMobileClient datastoreClient) {
    this.datastoreClient = datastoreClient;
  }

  /**
   * Parses the body as this handler's request, with the given header in place of its own.
   */
  public abstract Req deserializeWithHeader(byte[] body, RequestHeader hdr)
      throws InvalidProtocolBufferException;
}
