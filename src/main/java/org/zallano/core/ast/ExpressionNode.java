/*
 * Base for nodes that produce a value: subclasses implement executeGeneric, and executeInt is a
 * typed path that unwraps a Long result or hands the actual result back inside
 * UnexpectedResultException. An optional source section is stored at construction and returned by
 * getSourceSection.
 */
package org.zallano.core.ast;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnexpectedResultException;
import com.oracle.truffle.api.source.SourceSection;

import org.zallano.core.util.Nullable;

/** A node that evaluates to a value. */
public abstract class ExpressionNode extends Node {
  private final @Nullable SourceSection sourceSection;

  /**
   * Nodes built without a position report a null source section.
   */
  protected ExpressionNode() {
    this(null);
  }

  protected ExpressionNode(@Nullable SourceSection sourceSection) {
    this.sourceSection = sourceSection;
  }

  @Override
  public @Nullable SourceSection getSourceSection() {
    return sourceSection;
  }

  public abstract Object executeGeneric(VirtualFrame frame);

  /** Throws UnexpectedResultException carrying the result when it is not a Long. */
  public long executeInt(VirtualFrame frame) throws UnexpectedResultException {
    var result = executeGeneric(frame);
    if (result instanceof Long value) {
      return value;
    }
    // The exception carries the result, so a caller specialized for long can still use the value
    // it was not expecting.
    throw new UnexpectedResultException(result);
  }
}
