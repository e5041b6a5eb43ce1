package com.google.appengine.repackaged.com.google.common.labs.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of value classes: equals and hashCode are computed from the instance fields that the
 * subclasses declare, read by reflection.
 */
public abstract class ValueType {

  private static final ClassValue<Field[]> FIELDS = new ClassValue<Field[]>() {
    @Override
    protected Field[] computeValue(Class<?> type) {
      List<Field> fields = new ArrayList<Field>();
      for (Class<?> c = type; c != ValueType.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
            field.setAccessible(true);
            fields.add(field);
          }
        }
      }
      return fields.toArray(new Field[0]);
    }
  };

  private Object[] fieldValues() {
    Field[] fields = FIELDS.get(getClass());
    Object[] values = new Object[fields.length];
    try {
      for (int i = 0; i < fields.length; i++) {
        values[i] = fields[i].get(this);
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return values;
  }

  /**
   * Equal when the other object has the same class and equal field values.
   */
  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass()
        && Arrays.deepEquals(fieldValues(), ((ValueType) other).fieldValues());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(fieldValues());
  }
}
