package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

/** A part of an object body that generates members. */
public abstract class GeneratorMemberNode extends Node {
  /** keyValue is handed down unchanged to nested members. */
  public abstract void execute(VirtualFrame frame, Object keyValue, ObjectData objectData);
}
