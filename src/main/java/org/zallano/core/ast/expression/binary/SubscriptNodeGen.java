/*
 * Evaluates a subscript by computing the left and right operands and routing the pair to an eval
 * overload or to fallback, chosen by the runtime types seen so far. The int state holds one bit
 * per activated case: string, list, map, listing, mapping, dynamic and fallback, from low to high.
 * executeGeneric uses state to pick a path that reads the right operand as a primitive or one that
 * boxes both operands. Any miss leaves compiled code and goes through executeAndSpecialize, which
 * adds a bit and handles the value.
 */
package org.zallano.core.ast.expression.binary;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnexpectedResultException;
import com.oracle.truffle.api.source.SourceSection;

import java.lang.invoke.VarHandle;

import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.runtime.VmDynamic;
import org.zallano.core.runtime.VmList;
import org.zallano.core.runtime.VmListing;
import org.zallano.core.runtime.VmMap;
import org.zallano.core.runtime.VmMapping;

@GeneratedBy(SubscriptNode.class)
public final class SubscriptNodeGen extends SubscriptNode {
  @Node.Child private ExpressionNode leftNode_;
  @Node.Child private ExpressionNode rightNode_;
  /**
   * Bits: 0b1 string, 0b10 list, 0b100 map, 0b1000 listing, 0b10000 mapping, 0b100000 dynamic,
   * 0b1000000 fallback. Bits are only ORed in, and each write follows
   * transferToInterpreterAndInvalidate because CompilationFinal lets compiled code fold the
   * current value.
   */
  @CompilerDirectives.CompilationFinal private int state;
  /**
   * Null until executeAndSpecialize first activates the matching case; fast paths re-check for
   * null before calling.
   */
  @Node.Child private IndirectCallNode listingCallNode;
  @Node.Child private IndirectCallNode mappingCallNode;
  @Node.Child private IndirectCallNode dynamicCallNode;

  private SubscriptNodeGen(SourceSection sourceSection, ExpressionNode leftNode, ExpressionNode rightNode) {
    super(sourceSection);
    this.leftNode_ = leftNode;
    this.rightNode_ = rightNode;
  }

  protected ExpressionNode getLeftNode() {
    return leftNode_;
  }

  protected ExpressionNode getRightNode() {
    return rightNode_;
  }

  /**
   * Returns false when the operands fit a case whose bit is still clear, so an active fallback
   * never takes a value a dedicated case could handle. With state 0b1000000 and a VmMap on the
   * left, bit 0b100 is clear, the guard fails, and executeAndSpecialize activates the map case.
   */
  private boolean fallbackGuard(int state, Object leftValue, Object rightValue) {
    if ((rightValue instanceof Long)) {
      if (((state & 0b1)) == 0 && leftValue instanceof String) {
        return false;
      }
      if (((state & 0b10)) == 0 && leftValue instanceof VmList) {
        return false;
      }
    }
    if (((state & 0b100)) == 0 && leftValue instanceof VmMap) {
      return false;
    }
    if (((state & 0b1000)) == 0 && leftValue instanceof VmListing && (rightValue instanceof Long)) {
      return false;
    }
    if (((state & 0b10000)) == 0 && leftValue instanceof VmMapping) {
      return false;
    }
    if (((state & 0b100000)) == 0 && leftValue instanceof VmDynamic) {
      return false;
    }
    return true;
  }

  /**
   * Mask 0b1110100 covers map, mapping, dynamic and fallback, the cases that accept a non-Long
   * right operand. State 0b1001 (string, listing) takes the primitive path; 0b101 has the map bit
   * and takes the boxed path, as does state 0.
   */
  public Object executeGeneric(VirtualFrame frame) {
    int state_ = state;
    if (((state_ & 0b1110100)) == 0 && state_ != 0) {
      return specializedLong(state_, frame);
    } else {
      return specializedGeneric(state_, frame);
    }
  }

  private Object specializedLong(int state, VirtualFrame frame) {
    Object leftValue_ = leftNode_.executeGeneric(frame);
    long rightValue_;
    try {
      // The int result widens to long; if the right node yields another type, its boxed result is
      // passed on for respecialization.
      rightValue_ = rightNode_.executeInt(frame);
    } catch (UnexpectedResultException ex) {
      // Needed before executeAndSpecialize writes the CompilationFinal state.
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize(leftValue_, ex.getResult());
    }
    if ((state & 0b1011) != 0 /* contains-fast SpecializationName[string, list, listing] */) {
      if (((state & 0b1)) != 0 /* is-active SpecializationName[string] */ && leftValue_ instanceof String leftValue) {
        return eval(leftValue, rightValue_);
      }
      if (((state & 0b10)) != 0 /* is-active SpecializationName[list] */ && leftValue_ instanceof VmList leftValue1) {
        return eval(leftValue1, rightValue_);
      }
      if (((state & 0b1000)) != 0 /* is-active SpecializationName[listing] */ && leftValue_ instanceof VmListing leftValue2) {
        {
          IndirectCallNode listingCallNode_ = this.listingCallNode;
          if (listingCallNode_ != null) {
            return eval(leftValue2, rightValue_, listingCallNode_);
          }
        }
      }
    }
    CompilerDirectives.transferToInterpreterAndInvalidate();
    // rightValue_ is boxed to Long here, matching the type test in executeAndSpecialize.
    return executeAndSpecialize(leftValue_, rightValue_);
  }

  /**
   * Both operands are evaluated once as Objects up front, then active cases are tried in
   * activation order.
   */
  private Object specializedGeneric(int state, VirtualFrame frame) {
    Object leftValue = leftNode_.executeGeneric(frame);
    Object rightValue = rightNode_.executeGeneric(frame);
    if (state != 0) {
      if ((state & 0b11) != 0 /* contains-fast SpecializationName[string, list] */ && (rightValue instanceof Long)) {
        long rightValue1 = (long) rightValue;
        if (((state & 0b1)) != 0 /* is-active SpecializationName[string] */ && leftValue instanceof String leftValue2) {
          return eval(leftValue2, rightValue1);
        }
        if (((state & 0b10)) != 0 /* is-active SpecializationName[list] */ && leftValue instanceof VmList leftValue3) {
          return eval(leftValue3, rightValue1);
        }
      }
      if (((state & 0b100)) != 0 /* is-active SpecializationName[map] */ && leftValue instanceof VmMap leftValue4) {
        return eval(leftValue4, rightValue);
      }
      if (((state & 0b1000)) != 0 /* is-active SpecializationName[listing] */ && leftValue instanceof VmListing leftValue5 && (rightValue instanceof Long)) {
        long rightValue1 = (long) rightValue;
        {
          IndirectCallNode listingCallNode_ = this.listingCallNode;
          if (listingCallNode_ != null) {
            return eval(leftValue5, rightValue1, listingCallNode_);
          }
        }
      }
      if ((state & 0b1110000) != 0 /* contains-fast SpecializationName[mapping, dynamic, fallback] */) {
        if (((state & 0b10000)) != 0 /* is-active SpecializationName[mapping] */ && leftValue instanceof VmMapping leftValue6) {
          {
            IndirectCallNode mappingCallNode_ = this.mappingCallNode;
            if (mappingCallNode_ != null) {
              return eval(leftValue6, rightValue, mappingCallNode_);
            }
          }
        }
        if (((state & 0b100000)) != 0 /* is-active SpecializationName[dynamic] */ && leftValue instanceof VmDynamic leftValue7) {
          {
            IndirectCallNode dynamicCallNode_ = this.dynamicCallNode;
            if (dynamicCallNode_ != null) {
              return eval(leftValue7, rightValue, dynamicCallNode_);
            }
          }
        }
        if (((state & 0b1000000)) != 0 /* is-active SpecializationName[fallback] */ && fallbackGuard(state, leftValue, rightValue)) {
          return fallback(leftValue, rightValue);
        }
      }
    }
    CompilerDirectives.transferToInterpreterAndInvalidate();
    return executeAndSpecialize(leftValue, rightValue);
  }

  /**
   * Tests types in a fixed order and activates the first match, writing state before evaluating;
   * the order decides the case for a value that passes several tests, and anything unmatched
   * activates fallback.
   */
  private Object executeAndSpecialize(Object leftValue, Object rightValue) {
    int state = this.state;
    if ((rightValue instanceof Long)) {
      long rightValue_ = (long) rightValue;
      if (leftValue instanceof String leftValue_) {
        state = state | 0b1;  // add-active SpecializationName[string]
        this.state = state;
        return eval(leftValue_, rightValue_);
      }
      if (leftValue instanceof VmList leftValue1) {
        state = state | 0b10;  // add-active SpecializationName[list]
        this.state = state;
        return eval(leftValue1, rightValue_);
      }
    }
    // Map takes any right value; a String or VmList with a non-Long right skips the earlier tests
    // and, unless it is also a later type, reaches fallback.
    if (leftValue instanceof VmMap leftValue2) {
      state = state | 0b100;  // add-active SpecializationName[map]
      this.state = state;
      return eval(leftValue2, rightValue);
    }
    if (leftValue instanceof VmListing leftValue3 && (rightValue instanceof Long)) {
      long rightValue_ = (long) rightValue;
      // The call node is inserted before the listing bit is set, and the store-store fence orders
      // that field write ahead of the state write.
      listingCallNode = this.insert((IndirectCallNode.create()));
      VarHandle.storeStoreFence();
      state = state | 0b1000;  // add-active SpecializationName[listing]
      this.state = state;
      return eval(leftValue3, rightValue_, listingCallNode);
    }
    if (leftValue instanceof VmMapping leftValue4) {
      mappingCallNode = this.insert((IndirectCallNode.create()));
      VarHandle.storeStoreFence();
      state = state | 0b10000;  // add-active SpecializationName[mapping]
      this.state = state;
      return eval(leftValue4, rightValue, mappingCallNode);
    }
    if (leftValue instanceof VmDynamic leftValue5) {
      dynamicCallNode = this.insert((IndirectCallNode.create()));
      VarHandle.storeStoreFence();
      state = state | 0b100000;  // add-active SpecializationName[dynamic]
      this.state = state;
      return eval(leftValue5, rightValue, dynamicCallNode);
    }
    {
      state = state | 0b1000000;  // add-active SpecializationName[fallback]
      this.state = state;
      return fallback(leftValue, rightValue);
    }
  }

  @NeverDefault
  public static SubscriptNode create(SourceSection sourceSection, ExpressionNode leftNode, ExpressionNode rightNode) {
    return new SubscriptNodeGen(sourceSection, leftNode, rightNode);
  }

}
