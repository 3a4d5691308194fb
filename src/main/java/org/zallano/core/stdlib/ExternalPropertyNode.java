package org.zallano.core.stdlib;

import org.zallano.core.ast.ExpressionNode;

/** A property computed in Java from its receiver. */
public abstract class ExternalPropertyNode extends ExpressionNode {
  /**
   * This node yields the object whose property is computed.
   */
  protected abstract ExpressionNode getReceiverNode();
}
