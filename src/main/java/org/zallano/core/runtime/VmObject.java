package org.zallano.core.runtime;

import java.util.Map;

/**
 * An object's members in insertion order. A key is an Identifier for a property, a Long index for
 * an element, and any other value for an entry. A member is either its value or a CallTarget that
 * computes the value when the member is read.
 */
public abstract class VmObject {
  private final Map<Object, Object> members;

  protected VmObject(Map<Object, Object> members) {
    // The map is stored without copying, so its order and later changes belong to the object.
    this.members = members;
  }

  public Map<Object, Object> getMembers() {
    return members;
  }
}
