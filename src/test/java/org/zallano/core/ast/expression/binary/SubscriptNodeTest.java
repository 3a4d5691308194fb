/*
 * Tests SubscriptNode through one call target whose receiver and key come from the call's
 * arguments, so a single node sees many receiver kinds in turn and must keep handling each one as
 * its specializations accumulate. The first test checks a result for each receiver kind and ends
 * by repeating the string case. The second test checks that out-of-range indexes, missing keys and
 * an unsupported key type all raise VmException.
 */
package org.zallano.core.ast.expression.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.CallTarget;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zallano.core.ArgumentNode;
import org.zallano.core.ast.ConstantValueNode;
import org.zallano.core.ast.MemberNode;
import org.zallano.core.runtime.Identifier;
import org.zallano.core.runtime.VmDynamic;
import org.zallano.core.runtime.VmException;
import org.zallano.core.runtime.VmList;
import org.zallano.core.runtime.VmListing;
import org.zallano.core.runtime.VmMap;
import org.zallano.core.runtime.VmMapping;

class SubscriptNodeTest {
  private static CallTarget subscript() {
    // Argument 0 feeds the receiver and argument 1 the key, so each call can pass new values to
    // the same node.
    return new MemberNode(SubscriptNodeGen.create(null, new ArgumentNode(0), new ArgumentNode(1))).getCallTarget();
  }

  @Test
  void oneNodeSubscriptsEachReceiverKind() {
    var target = subscript();
    var computed = new MemberNode(new ConstantValueNode("computed")).getCallTarget();
    // "abc"[1] gives "b".
    assertEquals("b", target.call("abc", 1L));
    // Specialized on a Long index, the node reads the String key as an unexpected result.
    assertEquals(2L, target.call(new VmMap(Map.of("two", 2L)), "two"));
    // The list case uses the same bounds check as strings.
    assertEquals("y", target.call(new VmList(List.of("x", "y")), 1L));
    // Index 1 holds a call target, so the result is what that target computes.
    assertEquals("computed", target.call(new VmListing(Map.of(0L, "plain", 1L, computed)), 1L));
    assertEquals("v", target.call(new VmMapping(Map.of("k", "v")), "k"));
    assertEquals("p", target.call(new VmDynamic(Map.of(Identifier.get("name"), "p")), Identifier.get("name")));
    // The string case runs again after the other receivers have been seen, and its earlier
    // specialization must still apply.
    assertEquals("c", target.call("abc", 2L));
  }

  @Test
  void errorsAreVmExceptions() {
    var target = subscript();
    // Index 3 equals the length 3, so the upper bound check rejects it.
    assertThrows(VmException.class, () -> target.call("abc", 3L));
    // The lower bound check rejects -1.
    assertThrows(VmException.class, () -> target.call(new VmList(List.of("x")), -1L));
    assertThrows(VmException.class, () -> target.call(new VmMap(Map.of("k", "v")), "missing"));
    // Index 1 is past the single element, so readMember finds no member.
    assertThrows(VmException.class, () -> target.call(new VmListing(Map.of(0L, "a")), 1L));
    // The listing case needs a long index, so a String key reaches the fallback.
    assertThrows(VmException.class, () -> target.call(new VmListing(Map.of(0L, "a")), "notAnIndex"));
    // With the fallback active, a receiver kind not yet seen still gets its own case.
    assertEquals("v", target.call(new VmMapping(Map.of("k", "v")), "k"));
  }
}
