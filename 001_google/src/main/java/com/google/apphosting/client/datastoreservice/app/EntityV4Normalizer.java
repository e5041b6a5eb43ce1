package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

/**
 * Normalizes input keys, entities and queries: the default dataset id goes where none is given,
 * and entities are translated into the internal format. Nothing is checked here; callers refuse
 * keys that {@link #isNormalKey} rejects.
 */
public class EntityV4Normalizer {
  private final EntityTranslator translator;
  private final EntityTranslator.Format internalFormat;
  private final String defaultDatasetId;

  public EntityV4Normalizer(EntityTranslator translator, EntityTranslator.Format internalFormat,
      String defaultDatasetId) {
    this.translator = translator;
    this.internalFormat = internalFormat;
    this.defaultDatasetId = defaultDatasetId;
  }

  /** Puts the default dataset id in a key without one, and returns the same builder. */
  protected EntityV4.Key.Builder normalizeKey(EntityV4.Key.Builder key) {
    if (!key.getPartitionId().hasDatasetId()) {
      key.getPartitionIdBuilder().setDatasetId(defaultDatasetId);
    }
    return key;
  }

  /** Returns the key normalized. */
  public EntityV4.Key normalizeKey(EntityV4.Key key) {
    return normalizeKey(key.toBuilder()).build();
  }

  /**
   * Returns the key normalized, refusing one that is not normal with INVALID_ARGUMENT and the
   * given message.
   */
  EntityV4.Key normalizeValidKey(EntityV4.Key key, String refusal) throws RpcException {
    EntityV4.Key normalized = normalizeKey(key);
    if (!isNormalKey(normalized)) {
      throw new RpcException(Codes.Code.INVALID_ARGUMENT, refusal);
    }
    return normalized;
  }

  /**
   * Whether the key has a dataset id and a path whose elements all have a kind, and all but the
   * last an id or a name.
   */
  public boolean isNormalKey(EntityV4.KeyOrBuilder key) {
    if (!key.getPartitionId().hasDatasetId() || key.getPathElementCount() == 0) {
      return false;
    }
    for (int i = 0; i < key.getPathElementCount(); i++) {
      EntityV4.Key.PathElement element = key.getPathElement(i);
      if (!element.hasKind()
          || (i < key.getPathElementCount() - 1 && !element.hasId() && !element.hasName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the entity translated into the internal format, with its key (if it has one) and the
   * key values of its properties normalized. The translator reads any input format.
   */
  public EntityV4.Entity normalizeEntity(
      EntityV4.Entity entity, EntityTranslator.Format inputFormat) {
    EntityV4.Entity.Builder result = translator.convert(entity, internalFormat).toBuilder();
    if (result.hasKey()) {
      normalizeKey(result.getKeyBuilder());
    }
    for (EntityV4.Property.Builder property : result.getPropertyBuilderList()) {
      if (property.hasValue()) {
        normalizeKeyValues(property.getValueBuilder());
      }
      property.getDeprecatedValueBuilderList().forEach(this::normalizeKeyValues);
    }
    return result.build();
  }

  /** Normalizes the value's key, if it holds one, and those of its list elements. */
  private void normalizeKeyValues(EntityV4.Value.Builder value) {
    if (value.hasKeyValue()) {
      normalizeKey(value.getKeyValueBuilder());
    }
    value.getListValueBuilderList().forEach(this::normalizeKeyValues);
  }

  /**
   * Returns the v4 request of the query, with the default dataset id in its partition id and the
   * key in its property filter, if any, normalized.
   */
  public DatastoreV4.RunQueryRequest normalizeRunQueryRequest(
      DatastoreService.RunQueryRequest request) {
    DatastoreV4.RunQueryRequest.Builder result = DatastoreV4.RunQueryRequest.newBuilder();
    if (request.hasReadOptions()) {
      result.setReadOptions(request.getReadOptions());
    }
    if (request.hasPartitionId()) {
      result.setPartitionId(request.getPartitionId());
    }
    if (request.hasQuery()) {
      result.setQuery(request.getQuery());
    }
    if (request.hasGqlQuery()) {
      result.setGqlQuery(request.getGqlQuery());
    }
    if (!result.getPartitionId().hasDatasetId()) {
      result.getPartitionIdBuilder().setDatasetId(defaultDatasetId);
    }
    if (result.getQuery().getPropertyFilter().getValue().hasKeyValue()) {
      normalizeKey(result.getQueryBuilder().getPropertyFilterBuilder().getValueBuilder()
          .getKeyValueBuilder());
    }
    return result.build();
  }
}
