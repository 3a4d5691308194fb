package org.zallano.core;

import com.oracle.truffle.api.frame.VirtualFrame;

import org.zallano.core.ast.ExpressionNode;

/** Reads one argument of the call, so that one node can be fed a different value each call. */
public final class ArgumentNode extends ExpressionNode {
  private final int index;

  public ArgumentNode(int index) {
    this.index = index;
  }

  @Override
  public Object executeGeneric(VirtualFrame frame) {
    // The index must be below the call's argument count, or the array read throws.
    return frame.getArguments()[index];
  }
}
