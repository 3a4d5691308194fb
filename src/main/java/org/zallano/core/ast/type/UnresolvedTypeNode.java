package org.zallano.core.ast.type;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

/** A type as written, before it is resolved. */
public abstract class UnresolvedTypeNode extends Node {
  /**
   * Produces the checking node. GeneratorForNode calls this once per node.
   */
  public abstract TypeNode execute(VirtualFrame frame);
}
