/*
 * Evaluates a subscript by dispatching on the runtime types of the receiver and key. Strings and
 * lists take a long index checked against their size, and maps look up any key directly. Listings,
 * mappings and dynamic objects go through VmUtils.readMember, which may run a computed member. Any
 * other pair reaches the fallback and raises VmException. The specializations are used through the
 * DSL-generated SubscriptNodeGen, which evaluates both child nodes before dispatching.
 */
package org.zallano.core.ast.expression.binary;

import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.source.SourceSection;

import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.runtime.VmDynamic;
import org.zallano.core.runtime.VmException;
import org.zallano.core.runtime.VmList;
import org.zallano.core.runtime.VmListing;
import org.zallano.core.runtime.VmMap;
import org.zallano.core.runtime.VmMapping;
import org.zallano.core.runtime.VmUtils;

/** `receiver[key]`. */
@NodeChild(value = "leftNode", type = ExpressionNode.class)
@NodeChild(value = "rightNode", type = ExpressionNode.class)
public abstract class SubscriptNode extends ExpressionNode {
  protected SubscriptNode(SourceSection sourceSection) {
    super(sourceSection);
  }

  @Specialization
  protected String eval(String receiver, long index) {
    // Both bounds are checked before the int cast, so a negative or oversized long cannot wrap
    // into a valid position.
    if (index < 0 || index >= receiver.length()) {
      throw indexOutOfRange(index, receiver.length());
    }
    // The character becomes a one-character string, so "zallano"[2] gives "l".
    return String.valueOf(receiver.charAt((int) index));
  }

  @Specialization
  protected Object eval(VmList receiver, long index) {
    var elements = receiver.elements();
    if (index < 0 || index >= elements.size()) {
      throw indexOutOfRange(index, elements.size());
    }
    return elements.get((int) index);
  }

  @Specialization
  protected Object eval(VmMap receiver, Object key) {
    var value = receiver.entries().get(key);
    // A lookup that yields null counts as a missing key.
    if (value == null) {
      throw new VmException("Cannot find key `" + key + "`.");
    }
    return value;
  }

  @Specialization
  protected Object eval(VmListing receiver, long index, @Cached IndirectCallNode callNode) {
    // The cached call node runs a CallTarget member with (receiver, index) as its arguments.
    return VmUtils.readMember(receiver, index, callNode);
  }

  @Specialization
  protected Object eval(VmMapping receiver, Object key, @Cached IndirectCallNode callNode) {
    return VmUtils.readMember(receiver, key, callNode);
  }

  @Specialization
  protected Object eval(VmDynamic receiver, Object key, @Cached IndirectCallNode callNode) {
    return VmUtils.readMember(receiver, key, callNode);
  }

  @Fallback
  protected Object fallback(Object receiver, Object key) {
    // Reached for a pair no specialization accepts, such as a string with a non-long key or a
    // listing with a string key.
    throw new VmException("Cannot subscript `" + receiver + "` with key `" + key + "`.");
  }

  private static VmException indexOutOfRange(long index, int size) {
    // The message shows the last valid index, so "abc"[5] reports "Index 5 is out of range 0..2."
    return new VmException("Index " + index + " is out of range 0.." + (size - 1) + ".");
  }
}
