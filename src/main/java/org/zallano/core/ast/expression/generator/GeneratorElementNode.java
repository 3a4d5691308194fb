/*
 * Evaluates its value expression in the frame it is given and appends the result as the object's
 * next element. The keyValue argument is not used.
 */
package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.frame.VirtualFrame;

import org.zallano.core.ast.ExpressionNode;

/** Generates one element. */
public final class GeneratorElementNode extends GeneratorMemberNode {
  @Child private ExpressionNode valueNode;

  public GeneratorElementNode(ExpressionNode valueNode) {
    this.valueNode = valueNode;
  }

  @Override
  public void execute(VirtualFrame frame, Object keyValue, ObjectData objectData) {
    objectData.addElement(valueNode.executeGeneric(frame));
  }
}
