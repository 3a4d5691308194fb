package org.zallano.core.ast;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;

/**
 * The root of every evaluation: a caller runs an expression through this node's call target, and a
 * member computed on read is such a call target.
 */
public final class MemberNode extends RootNode {
  @Child private ExpressionNode bodyNode;

  public MemberNode(ExpressionNode bodyNode) {
    // The root is built with no language. Each call's arguments become the frame arguments the
    // body reads.
    super(null);
    this.bodyNode = bodyNode;
  }

  @Override
  public Object execute(VirtualFrame frame) {
    return bodyNode.executeGeneric(frame);
  }
}
