/*
 * Checks incoming mobile requests before any datastore work. Each check throws an RpcException
 * with INVALID_ARGUMENT on the first failure. A commit must be non-transactional, and its optional
 * receipt entity must have a key and no blob-key or entity values. Each commit mutation must be an
 * UPSERT or DELETE with exactly one key source, and no key may repeat. Query checks require a
 * query, and for since-queries they also require a non-negative min version and no read options.
 */
package com.google.apphosting.client.datastoreservice.app.mobile;

import com.google.appengine.repackaged.com.google.common.collect.Sets;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.CommitRequest;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.ConflictResolutionRule;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.Mutation;
import com.google.apphosting.client.datastoreservice.mobile.DatastoreMobileService.RunQueryRequest;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.datastore.EntityV4;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Property;

import java.util.Set;

/**
 * A {@link DatastoreMobileValidator} runs sanity checks on incoming request objects.
 */
class DatastoreMobileValidator {

  /**
   * The validator holds no state, so this one instance is shared by the service and both handlers.
   */
  public static final DatastoreMobileValidator DEFAULT = new DatastoreMobileValidator();

  public void validateCommitRequest(CommitRequest req)
      throws RpcException {
    validateAssertion(req.getMode() == CommitRequest.Mode.NON_TRANSACTIONAL,
        "Commit request mode not set to NON_TRANSACTIONAL");
    if (req.hasReceiptEntity()) {
      validateReceiptEntity(req.getReceiptEntity());
    }

    // Keys seen so far in this request; HashSet.add returns false for a key already present, which
    // drives the duplicate check below.
    Set<EntityV4.Key> keys = Sets.newHashSet();
    for (int i = 0; i < req.getMutationCount(); i++) {
      Mutation mutation = req.getMutation(i);
      String name = "mutation[" + i + "] ";
      validateAssertion(mutation.getResolveConflict(),
          name + " does not specify resolveConflict.");
      // Fails only when both the mutation key and the entity key are set; when neither is set, the
      // operation-specific check below rejects it.
      validateAssertion(!mutation.hasKey() || !mutation.getEntity().hasKey(),
          name + " specifies key and entity key.");
      // Reject resolution rules carrying an unknown policy field.
      validateAssertion(!mutation.getRule().getUnknownFields()
          .hasField(ConflictResolutionRule.POLICY_FIELD_NUMBER),
          name + "contains rule with unknown policy.");

      // Assigned only in the UPSERT and DELETE branches; every other operation throws before the
      // duplicate check uses it.
      EntityV4.Key key;
      switch (mutation.getOp()) {
        case UPSERT:
          validateAssertion(mutation.getEntity().hasKey(),
              name + " does not have a key.");
          key = mutation.getEntity().getKey();
          break;
        case DELETE:
          validateAssertion(mutation.hasKey(), name + " does not have a key.");
          key = mutation.getKey();
          break;
        case INSERT:
        case UPDATE:
          // Insert and update fall through and are rejected as unsupported.
          validateAssertion(mutation.getEntity().hasKey(),
              name + " does not have a key.");
        // INSERT and UPDATE reach this after their key check, so a keyless insert reports a
        // missing key, while a keyed one reports an unsupported operation.
        default:
          throw new RpcException(Code.INVALID_ARGUMENT,
              name + " specifies unsupported operation " + mutation.getOp() + ".");
      }
      // Check that the key has not appeared on a previous Mutation in this same request.
      validateAssertion(keys.add(key),
          name + " key already specified in a previous operation.");
    }
  }

  public void validateSinceQuery(long minVersion, RunQueryRequest sinceQuery)
      throws RpcException {
    // Zero is accepted; only negative versions fail.
    if (minVersion < 0) {
      throw new RpcException(Code.INVALID_ARGUMENT, "Invalid min_version");
    }

    // The general query check runs first, so a request with no query reports that before any
    // read-options error.
    validateQueryRequest(sinceQuery);
    if (sinceQuery.hasReadOptions()) {
      throw new RpcException(Code.INVALID_ARGUMENT,
          "ReadOptions cannot be specified on SyncRequest.since_query_request");
    }
  }

  public void validateQueryRequest(RunQueryRequest query)
      throws RpcException {
    if (!query.hasQuery()) {
      throw new RpcException(Code.INVALID_ARGUMENT, "No query specified in the RunQueryRequest.");
    }
  }

  private void validateReceiptEntity(Entity receiptEntity)
      throws RpcException {
    validateAssertion(receiptEntity.hasKey(), "receipt_entity does not have a key.");
    // Every property is checked, and the first one holding a blob key or an entity value rejects
    // the request.
    for (Property prop : receiptEntity.getPropertyList()) {
      validateAssertion(!prop.getValue().hasBlobKeyValue(),
          "BlobKey is an unsupported receipt value type.");
      validateAssertion(!prop.getValue().hasEntityValue(),
          "Entity is an unsupported receipt value type.");
    }
  }

  private void validateAssertion(boolean condition, String msg)
      throws RpcException {
    if (!condition) {
      throw new RpcException(Code.INVALID_ARGUMENT, msg);
    }
  }
}
