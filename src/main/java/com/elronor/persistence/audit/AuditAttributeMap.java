package com.elronor.persistence.audit;

import java.util.LinkedHashMap;

/**
 * The Map which holds the audit attributes during the event prior to being written to the audit
 * record.
 */
public class AuditAttributeMap extends LinkedHashMap<String, Object> {

  public AuditAttributeMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public AuditAttributeMap(int initialCapacity) {
    super(initialCapacity);
  }

  public AuditAttributeMap() {
  }

  public AuditAttributeMap(int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
  }

  /**
   * Values must be a String or a nested AuditAttributeMap, so the map forms a tree of strings. A
   * null value is rejected with IllegalArgumentException.
   */
  @Override
  public Object put(String key, Object value) {
    if (value == null ||
            (!(value instanceof String) && !(value instanceof AuditAttributeMap))) {
      throw new IllegalArgumentException("Value must be a String or another AuditAttributeMap.");
    }

    return super.put(key, value);
  }
}
