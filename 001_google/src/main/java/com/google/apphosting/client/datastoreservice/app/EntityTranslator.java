package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * Translates entities between the property formats of the API versions.
 *
 * <p>
 * V1BETA1 writes a list-valued property as several deprecated values with the multi flag set;
 * V1BETA2 and V1BETA3 write it as one value holding a list. V1BETA1 and V1BETA2 mark a value
 * that is not indexed with {@code indexed}, V1BETA3 with {@code exclude_from_indexes}.
 */
public class EntityTranslator {

  /** The translator every format converts with. */
  public static final EntityTranslator DEFAULT = new EntityTranslator();

  /** Entity formats of the API versions. */
  public enum Format {
    V1BETA1,
    V1BETA2,
    V1BETA3;

    /** Returns the entity written in this format. */
    public EntityV4.Entity convert(EntityV4.Entity entity) {
      return DEFAULT.convert(entity, this);
    }
  }

  /**
   * Returns the entity with its properties, read in whichever format they are written, written
   * in the given format. Entity values nested in it are converted too.
   */
  public EntityV4.Entity convert(EntityV4.Entity entity, Format to) {
    EntityV4.Entity.Builder result = entity.toBuilder().clearProperty();
    for (EntityV4.Property property : entity.getPropertyList()) {
      // A value holding a list, or the multi flag, makes a list-valued property.
      List<EntityV4.Value> values;
      boolean multi;
      if (property.hasValue()) {
        multi = property.getValue().getListValueCount() > 0;
        values = multi
            ? property.getValue().getListValueList() : Lists.newArrayList(property.getValue());
      } else {
        multi = property.getDeprecatedMulti();
        values = property.getDeprecatedValueList();
      }
      List<EntityV4.Value> converted = Lists.newArrayList();
      for (EntityV4.Value value : values) {
        converted.add(convertValue(value, to));
      }

      EntityV4.Property.Builder out = result.addPropertyBuilder().setName(property.getName());
      if (to == Format.V1BETA1) {
        out.addAllDeprecatedValue(converted);
        if (multi) {
          out.setDeprecatedMulti(true);
        }
      } else if (multi || converted.size() != 1) {
        out.setValue(EntityV4.Value.newBuilder().addAllListValue(converted));
      } else {
        out.setValue(converted.get(0));
      }
    }
    return result.build();
  }

  /** Returns the single value with its index mark, and any entity in it, in the given format. */
  private EntityV4.Value convertValue(EntityV4.Value value, Format to) {
    boolean excluded =
        value.hasExcludeFromIndexes() ? value.getExcludeFromIndexes() : !value.getIndexed();
    EntityV4.Value.Builder result = value.toBuilder().clearIndexed().clearExcludeFromIndexes();
    if (value.hasEntityValue()) {
      result.setEntityValue(convert(value.getEntityValue(), to));
    }
    if (excluded && to == Format.V1BETA3) {
      result.setExcludeFromIndexes(true);
    } else if (excluded) {
      result.setIndexed(false);
    }
    return result.build();
  }
}
