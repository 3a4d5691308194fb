/*
 * Tests GeneratorForNode by running it inside a listing literal under a call target and comparing
 * the generated elements. Helpers build frame descriptors, for nodes whose children emit the
 * values of chosen slots, and insertion-ordered maps. The tests cover each iterable kind with one
 * node, a nested loop reading its outer loop's variables, a value type that is resolved once and
 * whose failing check aborts the loop, and the fallback for a value that cannot be iterated.
 */
package org.zallano.core.ast.expression.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.FrameSlotKind;
import com.oracle.truffle.api.frame.VirtualFrame;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zallano.core.ArgumentNode;
import org.zallano.core.ast.ConstantValueNode;
import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.ast.MemberNode;
import org.zallano.core.ast.type.TypeNode;
import org.zallano.core.ast.type.UnresolvedTypeNode;
import org.zallano.core.runtime.Identifier;
import org.zallano.core.runtime.VmDynamic;
import org.zallano.core.runtime.VmException;
import org.zallano.core.runtime.VmIntSeq;
import org.zallano.core.runtime.VmList;
import org.zallano.core.runtime.VmListing;
import org.zallano.core.runtime.VmMap;
import org.zallano.core.runtime.VmMapping;
import org.zallano.core.runtime.VmSet;

class GeneratorForNodeTest {
  /**
   * The slots are declared Illegal, the kind of a slot not yet written; the for node fills them
   * with setObject on each iteration.
   */
  private static FrameDescriptor slots(int count) {
    var builder = FrameDescriptor.newBuilder();
    builder.addSlots(count, FrameSlotKind.Illegal);
    return builder.build();
  }

  /** `for (key, value in iterable)` generating the elements read from the given slots. */
  private static GeneratorForNode forNode(int slotCount, ExpressionNode iterableNode,
      UnresolvedTypeNode valueType, int... readSlots) {
    // One element child per requested slot, in the given order, so reading slots 0 and 1 emits the
    // key and then the value for each pair.
    var children = new GeneratorMemberNode[readSlots.length];
    for (var i = 0; i < readSlots.length; i++) {
      children[i] = new GeneratorElementNode(new ReadFrameSlotNode(readSlots[i]));
    }
    // Only the value type may be unresolved; the key is unchecked, and neither type is
    // pre-resolved.
    return GeneratorForNodeGen.create(null, slots(slotCount), iterableNode, null, valueType, children, null, null);
  }

  private static CallTarget listing(GeneratorForNode forNode) {
    // The listing literal supplies a fresh ObjectData for each call.
    return new MemberNode(new ListingLiteralNode(new GeneratorMemberNode[] {forNode})).getCallTarget();
  }

  private static List<Object> elements(Object listing) {
    // Collects the listing's member values in element order as a List for comparison.
    return List.copyOf(((VmListing) listing).getMembers().values());
  }

  private static Map<Object, Object> ordered(Object... keysAndValues) {
    // A LinkedHashMap fixes the iteration order, which Map.of does not, and the expected lists
    // depend on that order.
    var map = new LinkedHashMap<Object, Object>();
    for (var i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  void eachIterableKindGeneratesKeysAndValuesInOrder() {
    // The node has two slots, so the key goes to slot 0 and the value to slot 1, and the children
    // emit both.
    var target = listing(forNode(2, new ArgumentNode(0), null, 0, 1));
    // Stored as element 1 below, this target yields "b" when that member is read.
    var computed = new MemberNode(new ConstantValueNode("b")).getCallTarget();
    var name = Identifier.get("name");
    // The name property is skipped, and the computed member at index 1 yields "b".
    assertEquals(List.of(0L, "a", 1L, "b"), elements(target.call(new VmListing(ordered(name, "skipped", 0L, "a", 1L, computed)))));
    // Mapping keys are entry keys, so they become the loop keys.
    assertEquals(List.of("x", 1L, "y", 2L), elements(target.call(new VmMapping(ordered("x", 1L, "y", 2L)))));
    // Only the entry remains after the property is skipped.
    assertEquals(List.of("k", "v"), elements(target.call(new VmDynamic(ordered(name, "skipped", "k", "v")))));
    assertEquals(List.of(0L, "a", 1L, "b"), elements(target.call(new VmList(List.of("a", "b")))));
    // The pairs follow insertion order, so y comes before x.
    assertEquals(List.of("y", 2L, "x", 1L), elements(target.call(new VmMap(ordered("y", 2L, "x", 1L)))));
    // Sets number their elements by position, in insertion order.
    assertEquals(List.of(0L, "b", 1L, "a"), elements(target.call(new VmSet(new LinkedHashSet<>(List.of("b", "a"))))));
    // The values are 1, 3 and 5 at positions 0, 1 and 2; 7 passes the end.
    assertEquals(List.of(0L, 1L, 1L, 3L, 2L, 5L), elements(target.call(new VmIntSeq(1, 6, 2))));
    // A step of -1 counts down 3, 2 and 1.
    assertEquals(List.of(0L, 3L, 1L, 2L, 2L, 1L), elements(target.call(new VmIntSeq(3, 1, -1))));
  }

  @Test
  void nestedForReadsOuterLoopVariables() {
    // Outer slots 0 and 1; the inner loop's frame copies them and adds its own slots 2 and 3.
    var inner = forNode(4, new ReadFrameSlotNode(1), null, 0, 3);
    // The outer loop adds nothing itself: its only child is the inner loop, which iterates the
    // outer value in slot 1 and emits the outer key from slot 0 with its own value from slot 3.
    var outer = GeneratorForNodeGen.create(null, slots(2), new ArgumentNode(0), null, null,
        new GeneratorMemberNode[] {inner}, null, null);
    // The outer list holds two inner lists, of two elements and one element.
    var iterable = new VmList(List.of(new VmList(List.of("a", "b")), new VmList(List.of("c"))));
    // Outer key 0 pairs with "a" and "b", and outer key 1 pairs with "c".
    assertEquals(List.of(0L, "a", 0L, "b", 1L, "c"), elements(listing(outer).call(iterable)));
  }

  @Test
  void valueTypeIsResolvedOnceAndItsErrorStopsTheLoop() {
    var resolutions = new ArrayList<Object>();
    var checked = new ArrayList<Object>();
    // Records each resolution and each checked value, and the check rejects values above 2.
    var valueType = new UnresolvedTypeNode() {
      @Override
      public TypeNode execute(VirtualFrame frame) {
        resolutions.add(this);
        return new TypeNode() {
          @Override
          public Object execute(VirtualFrame frame, Object value) {
            checked.add(value);
            if ((long) value > 2) {
              throw new VmException("Expected a value up to 2, but got " + value + ".");
            }
            return value;
          }
        };
      }
    };
    // The children emit only slot 1, the checked value.
    var target = listing(forNode(2, new ArgumentNode(0), valueType, 1));
    // The first call resolves the type and passes both values.
    assertEquals(List.of(1L, 2L), elements(target.call(new VmIntSeq(1, 2, 1))));
    // The second call checks 1 and 2, then fails on 3, so 4 and 5 are never reached.
    assertThrows(VmException.class, () -> target.call(new VmIntSeq(1, 5, 1)));
    // Two calls resolved the type only once, because the unresolved node is cleared after the
    // first.
    assertEquals(1, resolutions.size());
    // The checked values are the two from the first call followed by the three from the second.
    assertEquals(List.of(1L, 2L, 1L, 2L, 3L), checked);
  }

  @Test
  void valueThatCannotBeIteratedIsVmException() {
    // Only the value in slot 1 is emitted.
    var target = listing(forNode(2, new ArgumentNode(0), null, 1));
    // A String matches no iterable specialization.
    assertThrows(VmException.class, () -> target.call("not iterable"));
    // With the fallback active, an iterable kind not yet seen still gets its own case.
    assertEquals(List.of("a"), elements(target.call(new VmList(List.of("a")))));
  }
}
