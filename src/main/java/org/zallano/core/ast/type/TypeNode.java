package org.zallano.core.ast.type;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

/** A type check. */
public abstract class TypeNode extends Node {
  /** Returns the value if it has this type, else throws VmException. */
  public abstract Object execute(VirtualFrame frame, Object value);
}
