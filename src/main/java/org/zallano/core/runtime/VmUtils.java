/*
 * Reads object members. A stored value is returned as it is, a CallTarget member is called with
 * the receiver and key as its arguments, and a missing key raises VmException.
 */
package org.zallano.core.runtime;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.nodes.IndirectCallNode;

public final class VmUtils {
  private VmUtils() {}

  public static Object readMember(VmObject receiver, Object key) {
    // Callers that hold no cached call node use the shared uncached IndirectCallNode.
    return readMember(receiver, key, IndirectCallNode.getUncached());
  }

  /** Reads a member, calling a CallTarget member with (receiver, key). Nothing is cached. */
  public static Object readMember(VmObject receiver, Object key, IndirectCallNode callNode) {
    var member = receiver.getMembers().get(key);
    // A key mapped to null is reported the same way as an absent key.
    if (member == null) {
      throw new VmException("Cannot find key `" + key + "`.");
    }
    if (member instanceof CallTarget target) {
      // The result is computed again on every read, because nothing stores it back into the member
      // map.
      return callNode.call(target, receiver, key);
    }
    return member;
  }
}
