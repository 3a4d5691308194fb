/*
 * Runs a generator for-expression over an already evaluated iterable by sending it to the eval
 * overload for its runtime type, or to fallback for other types. The int state holds one bit per
 * case, set the first time a value of that type arrives: listing, mapping, dynamic, list, map,
 * set, intSeq and fallback, from low to high. executeWithIterable tests the active bits and, on a
 * miss, leaves compiled code and calls executeAndSpecialize, which adds the bit and runs the case.
 * Every eval and fallback call receives the frame, key value and object data unchanged.
 */
package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.source.SourceSection;

import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.ast.type.TypeNode;
import org.zallano.core.ast.type.UnresolvedTypeNode;
import org.zallano.core.runtime.VmDynamic;
import org.zallano.core.runtime.VmIntSeq;
import org.zallano.core.runtime.VmList;
import org.zallano.core.runtime.VmListing;
import org.zallano.core.runtime.VmMap;
import org.zallano.core.runtime.VmMapping;
import org.zallano.core.runtime.VmSet;
import org.zallano.core.util.Nullable;

@GeneratedBy(GeneratorForNode.class)
public final class GeneratorForNodeGen extends GeneratorForNode {
  /**
   * Eight bits, 0b1 to 0b10000000, only ever ORed in; CompilationFinal lets compiled code fold
   * checks on the current value, which is why every write follows
   * transferToInterpreterAndInvalidate.
   */
  @CompilerDirectives.CompilationFinal private int state;

  private GeneratorForNodeGen(SourceSection sourceSection, FrameDescriptor generatorDescriptor,
      ExpressionNode iterableNode, @Nullable UnresolvedTypeNode unresolvedKeyTypeNode, @Nullable UnresolvedTypeNode unresolvedValueTypeNode, GeneratorMemberNode[] childNodes,
      @Nullable TypeNode keyTypeNode, @Nullable TypeNode valueTypeNode) {
    super(sourceSection, generatorDescriptor, iterableNode, unresolvedKeyTypeNode, unresolvedValueTypeNode, childNodes, keyTypeNode, valueTypeNode);
  }

  /**
   * Returns false when the iterable matches a case whose bit is still clear, so an active fallback
   * never handles a value a dedicated case could take; keyValue and objectData play no part. With
   * state 0b10000000 and a VmSet, bit 0b100000 is clear, the guard fails, and executeAndSpecialize
   * raises state to 0b10100000.
   */
  private boolean fallbackGuard(int state, Object keyValue, ObjectData objectData, Object iterableValue) {
    if (((state & 0b1)) == 0 && iterableValue instanceof VmListing) {
      return false;
    }
    if (((state & 0b10)) == 0 && iterableValue instanceof VmMapping) {
      return false;
    }
    if (((state & 0b100)) == 0 && iterableValue instanceof VmDynamic) {
      return false;
    }
    if (((state & 0b1000)) == 0 && iterableValue instanceof VmList) {
      return false;
    }
    if (((state & 0b10000)) == 0 && iterableValue instanceof VmMap) {
      return false;
    }
    if (((state & 0b100000)) == 0 && iterableValue instanceof VmSet) {
      return false;
    }
    if (((state & 0b1000000)) == 0 && iterableValue instanceof VmIntSeq) {
      return false;
    }
    return true;
  }

  /**
   * Tries active cases in the same order used to activate them. With state 0 every call goes
   * straight to executeAndSpecialize; once a type's bit is set, values of that type return without
   * touching state.
   */
  protected void executeWithIterable(VirtualFrame frame, Object keyValue, ObjectData objectData, Object iterableValue) {
    int state_ = state;
    if (state_ != 0) {
      if (((state_ & 0b1)) != 0 /* is-active SpecializationName[listing] */ && iterableValue instanceof VmListing iterableValue_) {
        eval(frame,  keyValue,  objectData, iterableValue_);
        return;
      }
      if (((state_ & 0b10)) != 0 /* is-active SpecializationName[mapping] */ && iterableValue instanceof VmMapping iterableValue1) {
        eval(frame,  keyValue,  objectData, iterableValue1);
        return;
      }
      if (((state_ & 0b100)) != 0 /* is-active SpecializationName[dynamic] */ && iterableValue instanceof VmDynamic iterableValue2) {
        eval(frame,  keyValue,  objectData, iterableValue2);
        return;
      }
      if (((state_ & 0b1000)) != 0 /* is-active SpecializationName[list] */ && iterableValue instanceof VmList iterableValue3) {
        eval(frame,  keyValue,  objectData, iterableValue3);
        return;
      }
      if (((state_ & 0b10000)) != 0 /* is-active SpecializationName[map] */ && iterableValue instanceof VmMap iterableValue4) {
        eval(frame,  keyValue,  objectData, iterableValue4);
        return;
      }
      if (((state_ & 0b100000)) != 0 /* is-active SpecializationName[set] */ && iterableValue instanceof VmSet iterableValue5) {
        eval(frame,  keyValue,  objectData, iterableValue5);
        return;
      }
      if (((state_ & 0b1000000)) != 0 /* is-active SpecializationName[intSeq] */ && iterableValue instanceof VmIntSeq iterableValue6) {
        eval(frame,  keyValue,  objectData, iterableValue6);
        return;
      }
      // Fallback comes last and needs the guard, since its bit alone says nothing about whether
      // this iterable has a dedicated case.
      if (((state_ & 0b10000000)) != 0 /* is-active SpecializationName[fallback] */ && fallbackGuard(state_, keyValue, objectData, iterableValue)) {
        fallback(frame,  keyValue,  objectData, iterableValue);
        return;
      }
    }
    // Required before executeAndSpecialize writes the CompilationFinal state, so compiled code
    // does not keep using the old bits.
    CompilerDirectives.transferToInterpreterAndInvalidate();
    executeAndSpecialize(frame,  keyValue,  objectData, iterableValue);
  }

  /**
   * Matches the iterable against the seven handled types in a fixed order, sets the first matching
   * bit and stores state before running the case. The order decides the case for a value passing
   * more than one test.
   */
  private void executeAndSpecialize(VirtualFrame frame, Object keyValue, ObjectData objectData, Object iterableValue) {
    int state = this.state;
    if (iterableValue instanceof VmListing iterableValue_) {
      state = state | 0b1;  // add-active SpecializationName[listing]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue_);
      return;
    }
    if (iterableValue instanceof VmMapping iterableValue1) {
      state = state | 0b10;  // add-active SpecializationName[mapping]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue1);
      return;
    }
    if (iterableValue instanceof VmDynamic iterableValue2) {
      state = state | 0b100;  // add-active SpecializationName[dynamic]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue2);
      return;
    }
    if (iterableValue instanceof VmList iterableValue3) {
      state = state | 0b1000;  // add-active SpecializationName[list]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue3);
      return;
    }
    if (iterableValue instanceof VmMap iterableValue4) {
      state = state | 0b10000;  // add-active SpecializationName[map]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue4);
      return;
    }
    if (iterableValue instanceof VmSet iterableValue5) {
      state = state | 0b100000;  // add-active SpecializationName[set]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue5);
      return;
    }
    if (iterableValue instanceof VmIntSeq iterableValue6) {
      state = state | 0b1000000;  // add-active SpecializationName[intSeq]
      this.state = state;
      eval(frame,  keyValue,  objectData, iterableValue6);
      return;
    }
    {
      // Any other type, null included, activates fallback and is passed on unchanged.
      state = state | 0b10000000;  // add-active SpecializationName[fallback]
      this.state = state;
      fallback(frame,  keyValue,  objectData, iterableValue);
    }
  }

  /**
   * Sole way to construct the node; the private constructor forwards every argument to the
   * superclass.
   */
  @NeverDefault
  public static GeneratorForNode create(SourceSection sourceSection, FrameDescriptor generatorDescriptor,
      ExpressionNode iterableNode, @Nullable UnresolvedTypeNode unresolvedKeyTypeNode, @Nullable UnresolvedTypeNode unresolvedValueTypeNode, GeneratorMemberNode[] childNodes,
      @Nullable TypeNode keyTypeNode, @Nullable TypeNode valueTypeNode) {
    return new GeneratorForNodeGen(sourceSection, generatorDescriptor, iterableNode, unresolvedKeyTypeNode, unresolvedValueTypeNode, childNodes, keyTypeNode, valueTypeNode);
  }

}
