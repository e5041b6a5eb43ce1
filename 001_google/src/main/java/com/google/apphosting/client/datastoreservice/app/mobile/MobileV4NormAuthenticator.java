package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.Mutation;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryRequest;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

/**
 * Normalizes mobile requests into the internal entity format, and refuses keys the caller may
 * not use: keys under another user's {@code __gcd_user} root, and keys no signed-in user could
 * fill.
 */
class MobileV4NormAuthenticator {
  private final MobileEntityV4Normalizer normalizer;
  private final EntityTranslator.Format inputFormat;

  MobileV4NormAuthenticator(MobileEntityV4Normalizer normalizer,
      EntityTranslator.Format inputFormat) {
    this.normalizer = normalizer;
    this.inputFormat = inputFormat;
  }

  /**
   * Returns the request with every mutation entity and the receipt entity in the internal format,
   * and every key normalized. Keys and entities that are absent stay absent, for the validator.
   */
  public CommitRequest normalizeAndAuthenticateCommitRequest(CommitRequest req)
      throws RpcException {
    CommitRequest.Builder normalized = req.toBuilder();
    for (Mutation.Builder mutation : normalized.getMutationBuilderList()) {
      if (mutation.hasKey()) {
        mutation.setKey(normalizeAndAuthenticateKey(mutation.getKey()));
      }
      if (mutation.hasEntity()) {
        mutation.setEntity(normalizeAndAuthenticateEntity(mutation.getEntity()));
      }
    }
    if (req.hasReceiptEntity()) {
      normalized.setReceiptEntity(normalizeAndAuthenticateEntity(req.getReceiptEntity()));
    }
    return normalized.build();
  }

  /**
   * Returns the v4 request of the query, normalized. A key in its property filter is checked like
   * a mutation key.
   */
  public DatastoreV4.RunQueryRequest normalizeAndAuthenticateRunQueryRequest(RunQueryRequest req)
      throws RpcException {
    DatastoreV4.RunQueryRequest normalized = normalizer.normalizeRunQueryRequest(
        RunQueryHandler.toDatastoreServiceRunQueryRequest(req));
    EntityV4.Value filterValue = normalized.getQuery().getPropertyFilter().getValue();
    if (filterValue.hasKeyValue()) {
      authenticateKey(filterValue.getKeyValue());
    }
    return normalized;
  }

  private EntityV4.Entity normalizeAndAuthenticateEntity(EntityV4.Entity entity)
      throws RpcException {
    EntityV4.Entity normalized = normalizer.normalizeEntity(entity, inputFormat);
    // An entity without a key is left to the validator.
    if (entity.hasKey()) {
      authenticateKey(normalized.getKey());
    }
    return normalized;
  }

  private EntityV4.Key normalizeAndAuthenticateKey(EntityV4.Key key) throws RpcException {
    EntityV4.Key normalized = normalizer.normalizeKey(key);
    authenticateKey(normalized);
    return normalized;
  }

  // A normal key's root has a name or an id, so a __gcd_user root that is still empty after
  // normalization means no user is signed in.
  private void authenticateKey(EntityV4.Key key) throws RpcException {
    if (!normalizer.isNormalKey(key)) {
      throw new RpcException(Code.PERMISSION_DENIED, "Key not accessible to the caller: "
          + TextFormat.shortDebugString(key));
    }
    EntityV4.Key.PathElement root = key.getPathElement(0);
    if (root.getKind().equals("__gcd_user")
        && !root.getName().equals(normalizer.getFullUserId())) {
      throw new RpcException(Code.PERMISSION_DENIED,
          "Key belongs to another user: " + TextFormat.shortDebugString(key));
    }
  }
}
