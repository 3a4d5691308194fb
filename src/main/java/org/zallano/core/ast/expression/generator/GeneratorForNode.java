/*
 * Implements a for generator. execute resolves the optional key and value type annotations once,
 * evaluates the iterable, and passes it to executeWithIterable, whose DSL-generated dispatch picks
 * an eval specialization by the iterable's runtime type. Each specialization turns its iterable
 * into ordered (key, value) pairs and passes each pair to executeIteration. executeIteration
 * type-checks the pair, builds a fresh frame for it and runs the child generators there, so every
 * generated member lands in the caller's shared objectData. A value of any other type reaches the
 * fallback and fails with VmException.
 */
package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.source.SourceSection;

import org.zallano.core.ast.ExpressionNode;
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
import org.zallano.core.runtime.VmObject;
import org.zallano.core.runtime.VmSet;
import org.zallano.core.runtime.VmUtils;
import org.zallano.core.util.Nullable;

/**
 * `for (key, value in iterable) { childNodes }`. Each iteration runs the children in a new frame of
 * generatorDescriptor: the enclosing frame's slots come first, then the key and the value in the
 * last two slots.
 */
public abstract class GeneratorForNode extends GeneratorMemberNode {
  private final SourceSection sourceSection;
  /**
   * Must have at least two slots, for the key and the value; each slot before those two is read
   * from the enclosing frame, so those slots must exist there.
   */
  private final FrameDescriptor generatorDescriptor;
  @Child private ExpressionNode iterableNode;
  /**
   * Once resolved into keyTypeNode on the first execute, this field is set to null; null from the
   * start means the key type comes only from keyTypeNode.
   */
  @Child private @Nullable UnresolvedTypeNode unresolvedKeyTypeNode;
  @Child private @Nullable UnresolvedTypeNode unresolvedValueTypeNode;
  @Children private final GeneratorMemberNode[] childNodes;
  /**
   * Null means keys reach the children unchecked; valueTypeNode below plays the same role for
   * values.
   */
  @Child private @Nullable TypeNode keyTypeNode;
  @Child private @Nullable TypeNode valueTypeNode;

  protected GeneratorForNode(SourceSection sourceSection, FrameDescriptor generatorDescriptor,
      ExpressionNode iterableNode, @Nullable UnresolvedTypeNode unresolvedKeyTypeNode, @Nullable UnresolvedTypeNode unresolvedValueTypeNode, GeneratorMemberNode[] childNodes,
      @Nullable TypeNode keyTypeNode, @Nullable TypeNode valueTypeNode) {
    this.sourceSection = sourceSection;
    this.generatorDescriptor = generatorDescriptor;
    this.iterableNode = iterableNode;
    this.unresolvedKeyTypeNode = unresolvedKeyTypeNode;
    this.unresolvedValueTypeNode = unresolvedValueTypeNode;
    this.childNodes = childNodes;
    this.keyTypeNode = keyTypeNode;
    this.valueTypeNode = valueTypeNode;
  }

  @Override
  public SourceSection getSourceSection() {
    return sourceSection;
  }

  /**
   * The DSL-generated subclass implements this by choosing the eval method for the iterable's
   * runtime type; the first three arguments pass through unchanged.
   */
  protected abstract void executeWithIterable(VirtualFrame frame, Object keyValue, ObjectData objectData, Object iterableValue);

  @Override
  public void execute(VirtualFrame frame, Object keyValue, ObjectData objectData) {
    if (unresolvedKeyTypeNode != null) {
      // Resolving rewrites this node's children, so compiled code is invalidated and execution
      // continues in the interpreter.
      CompilerDirectives.transferToInterpreterAndInvalidate();
      keyTypeNode = insert(unresolvedKeyTypeNode.execute(frame));
      // Clearing the field makes later executions skip this block, so each node resolves its type
      // at most once.
      unresolvedKeyTypeNode = null;
    }
    if (unresolvedValueTypeNode != null) {
      CompilerDirectives.transferToInterpreterAndInvalidate();
      valueTypeNode = insert(unresolvedValueTypeNode.execute(frame));
      unresolvedValueTypeNode = null;
    }
    // The types are resolved before the iterable is evaluated, so a resolution error is raised
    // before the iterable runs.
    executeWithIterable(frame, keyValue, objectData, iterableNode.executeGeneric(frame));
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmListing iterable) {
    iterateMembers(frame, keyValue, objectData, iterable);
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmMapping iterable) {
    iterateMembers(frame, keyValue, objectData, iterable);
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmDynamic iterable) {
    iterateMembers(frame, keyValue, objectData, iterable);
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmList iterable) {
    // Lists and sets take a running position from 0 as the key.
    iterateElements(frame, keyValue, objectData, iterable.elements());
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmMap iterable) {
    // Map entries keep their own keys, in the map's insertion order.
    for (var entry : iterable.entries().entrySet()) {
      executeIteration(frame, keyValue, objectData, entry.getKey(), entry.getValue());
    }
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmSet iterable) {
    iterateElements(frame, keyValue, objectData, iterable.elements());
  }

  @Specialization
  protected void eval(VirtualFrame frame, Object keyValue, ObjectData objectData, VmIntSeq iterable) {
    var step = iterable.step();
    var position = 0L;
    // The sign of the step picks the bound test. A positive step runs while value <= end, so
    // IntSeq(1, 6, 2) yields 1, 3 and 5 at positions 0, 1 and 2, and 7 ends the loop. A negative
    // step runs while value >= end, so IntSeq(3, 1, -1) yields 3, 2 and 1.
    for (var value = iterable.start(); step > 0 ? value <= iterable.end() : value >= iterable.end(); value += step) {
      executeIteration(frame, keyValue, objectData, position++, value);
    }
  }

  @Fallback
  protected void fallback(VirtualFrame frame, Object keyValue, ObjectData objectData, Object iterable) {
    // For example, a String iterable fails here.
    throw new VmException("Cannot iterate over value `" + iterable + "`.");
  }

  /** Elements and entries in order; properties are skipped. */
  private void iterateMembers(VirtualFrame frame, Object keyValue, ObjectData objectData, VmObject iterable) {
    // The map is walked in insertion order. Long element indexes and entry keys become loop keys,
    // while Identifier keys are properties and are skipped.
    for (var key : iterable.getMembers().keySet()) {
      if (!(key instanceof Identifier)) {
        // The uncached read runs a CallTarget member with (iterable, key), and its result becomes
        // the loop value.
        executeIteration(frame, keyValue, objectData, key, VmUtils.readMember(iterable, key));
      }
    }
  }

  private void iterateElements(VirtualFrame frame, Object keyValue, ObjectData objectData, Iterable<Object> elements) {
    // Numbers elements from 0 in iteration order, so a two-element list or set gives keys 0 and 1.
    var position = 0L;
    for (var element : elements) {
      executeIteration(frame, keyValue, objectData, position++, element);
    }
  }

  /**
   * ExplodeLoop unrolls the slot copy and the child loop when compiled, which relies on the final
   * descriptor and child array giving fixed bounds for this node.
   */
  @ExplodeLoop
  private void executeIteration(VirtualFrame frame, Object keyValue, ObjectData objectData, Object key, Object value) {
    // The checks run before the frame is built, and the check's result replaces the key or value.
    // A failing check throws before any child runs for that pair, while members added for earlier
    // pairs stay in objectData.
    if (keyTypeNode != null) {
      key = keyTypeNode.execute(frame, key);
    }
    if (valueTypeNode != null) {
      value = valueTypeNode.execute(frame, value);
    }
    var slotCount = generatorDescriptor.getNumberOfSlots();
    // A new frame for each pair keeps the children from seeing the previous pair's slots, and
    // passing the caller's arguments keeps argument reads working.
    var generatorFrame = Truffle.getRuntime().createVirtualFrame(frame.getArguments(), generatorDescriptor);
    // With a four-slot descriptor, slots 0 and 1 are copied from the enclosing frame, and the key
    // and value go to slots 2 and 3.
    for (var slot = 0; slot < slotCount - 2; slot++) {
      generatorFrame.setObject(slot, frame.getValue(slot));
    }
    generatorFrame.setObject(slotCount - 2, key);
    generatorFrame.setObject(slotCount - 1, value);
    // Each child receives the same keyValue and objectData, so nested generators append to the
    // same object in order.
    for (var childNode : childNodes) {
      childNode.execute(generatorFrame, keyValue, objectData);
    }
  }
}
