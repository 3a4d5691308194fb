/*
 * Evaluates to the object given at construction on every execution and never reads the frame.
 */
package org.zallano.core.ast;

import com.oracle.truffle.api.frame.VirtualFrame;

/** An expression with a fixed value. */
public final class ConstantValueNode extends ExpressionNode {
  private final Object value;

  public ConstantValueNode(Object value) {
    this.value = value;
  }

  @Override
  public Object executeGeneric(VirtualFrame frame) {
    return value;
  }
}
