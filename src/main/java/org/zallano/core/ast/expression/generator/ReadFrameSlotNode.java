package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.frame.VirtualFrame;

import org.zallano.core.ast.ExpressionNode;

/** Reads one frame slot, such as a loop variable. */
public final class ReadFrameSlotNode extends ExpressionNode {
  private final int slot;

  public ReadFrameSlotNode(int slot) {
    this.slot = slot;
  }

  @Override
  public Object executeGeneric(VirtualFrame frame) {
    // The slot must exist in this frame's descriptor.
    return frame.getValue(slot);
  }
}
