/*
 * Builds a listing: a new ObjectData collects what each member node generates, in member order,
 * and its member map becomes the new VmListing.
 */
package org.zallano.core.ast.expression.generator;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.ExplodeLoop;

import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.runtime.VmListing;

/** `new Listing { … }`: runs its members in order and makes a listing of what they generate. */
public final class ListingLiteralNode extends ExpressionNode {
  @Children private final GeneratorMemberNode[] memberNodes;

  public ListingLiteralNode(GeneratorMemberNode[] memberNodes) {
    this.memberNodes = memberNodes;
  }

  @Override
  @ExplodeLoop
  public Object executeGeneric(VirtualFrame frame) {
    // A fresh ObjectData for each execution means element indexes restart at 0 on every
    // evaluation.
    var objectData = new ObjectData();
    for (var memberNode : memberNodes) {
      // A top-level member has no enclosing key, so keyValue is null.
      memberNode.execute(frame, null, objectData);
    }
    return new VmListing(objectData.getMembers());
  }
}
