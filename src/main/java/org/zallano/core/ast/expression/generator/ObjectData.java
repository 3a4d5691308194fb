package org.zallano.core.ast.expression.generator;

import java.util.LinkedHashMap;
import java.util.Map;

/** The members generated for the object being built, in order. */
public final class ObjectData {
  private final Map<Object, Object> members = new LinkedHashMap<>();
  /**
   * Counts elements added, so they get the indexes 0, 1, 2 in call order.
   */
  private long elementCount;

  /** Stores the value under the next element index. */
  public void addElement(Object value) {
    members.put(elementCount++, value);
  }

  public Map<Object, Object> getMembers() {
    return members;
  }
}
