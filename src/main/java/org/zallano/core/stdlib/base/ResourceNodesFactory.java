/*
 * Binds each ResourceNodes property class to a receiver expression and dispatches on the value
 * that receiver yields. Each node evaluates its receiver child, then consults a per-node bitmask,
 * state_0_, that records which specializations have been seen: 0b1 for a receiver with extra
 * storage, 0b10 for one without. The fast path calls a specialization only when its bit is set and
 * its guard still holds. Anything else leaves compiled code through executeAndSpecialize, which
 * sets the matching bit and evaluates. All four node classes share this logic; sha256IntNodeGen
 * adds an executeInt path.
 */
package org.zallano.core.stdlib.base;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.runtime.VmTyped;

/**
 * Holds one node class per ResourceNodes property and keeps no state of its own.
 */
@GeneratedBy(ResourceNodes.class)
public final class ResourceNodesFactory {

  /**
   * Instances come only from create, because the constructor is private.
   */
  @GeneratedBy(ResourceNodes.md5.class)
  public static final class md5NodeGen extends ResourceNodes.md5 {

    /**
     * Evaluated on every execution to produce the object whose bytes are hashed; the base class
     * reaches it through getReceiverNode.
     */
    @Child private ExpressionNode receiverNode_;

    /**
     * Bits are only ever added, never cleared. Because the compiler treats the field as constant,
     * each write happens after transferToInterpreterAndInvalidate.
     */
    private @CompilerDirectives.CompilationFinal int state_0_;

    private md5NodeGen(ExpressionNode receiverNode) {
      this.receiverNode_ = receiverNode;
    }

    @Override
    protected ExpressionNode getReceiverNode() {
      return receiverNode_;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
      // Read into a local once, so both bit tests see the same snapshot.
      int state_0 = state_0_;
      Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
      // A zero state means no specialization has run yet, so the first execution always falls
      // through to executeAndSpecialize.
      if (state_0 != 0 /* is-active evalWithExtraStorage(VmTyped) || evalWithoutExtraStorage(VmTyped) */) {
        if (receiverNodeValue_ instanceof VmTyped receiverNodeValue__) {
          // The guard is re-tested because a set bit means only that the case was seen before. For
          // example, with state 0b1, a receiver without extra storage fails both tests and is
          // specialized again.
          if ((state_0 & 0b1) != 0 /* is-active evalWithExtraStorage(VmTyped) */ && receiverNodeValue__.hasExtraStorage()) {
            return evalWithExtraStorage(receiverNodeValue__);
          }
          if ((state_0 & 0b10) != 0 /* is-active evalWithoutExtraStorage(VmTyped) */ && !receiverNodeValue__.hasExtraStorage()) {
            return evalWithoutExtraStorage(receiverNodeValue__);
          }
        }
      }
      // Reaching here means compiled code assumed a state that does not cover this receiver, so
      // that code is discarded before state_0_ changes.
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize( receiverNodeValue_);
    }

    /**
     * Example: the first receiver has extra storage, so the state goes from 0 to 0b1. A later
     * receiver without it adds 0b10, giving 0b11, after which both cases stay on the fast path.
     */
    private String executeAndSpecialize(Object receiverNodeValue) {
      int state_0 = state_0_;
      if (receiverNodeValue instanceof VmTyped receiverNodeValue_) {
        if ((receiverNodeValue_.hasExtraStorage())) {
          // OR-ing in the new bit keeps the earlier specialization active.
          state_0 = state_0 | 0b1 /* add-active evalWithExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithExtraStorage(receiverNodeValue_);
        }
        if ((!receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b10 /* add-active evalWithoutExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithoutExtraStorage(receiverNodeValue_);
        }
      }
      // Reached only when the receiver is not a VmTyped. The state is left unchanged, so such a
      // receiver takes this slow path and throws on every call.
      throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverNodeValue);
    }

    /**
     * The returned node is never null, which lets DSL code that caches it skip default-value
     * checks.
     */
    @NeverDefault
    public static ResourceNodes.md5 create(ExpressionNode receiverNode) {
      return new md5NodeGen(receiverNode);
    }

  }

  /**
   * Dispatches exactly as md5NodeGen, with the same bit meanings, but calls the sha1
   * specializations.
   */
  @GeneratedBy(ResourceNodes.sha1.class)
  public static final class sha1NodeGen extends ResourceNodes.sha1 {

    @Child private ExpressionNode receiverNode_;

    private @CompilerDirectives.CompilationFinal int state_0_;

    private sha1NodeGen(ExpressionNode receiverNode) {
      this.receiverNode_ = receiverNode;
    }

    @Override
    protected ExpressionNode getReceiverNode() {
      return receiverNode_;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
      int state_0 = state_0_;
      Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
      if (state_0 != 0 /* is-active evalWithExtraStorage(VmTyped) || evalWithoutExtraStorage(VmTyped) */) {
        if (receiverNodeValue_ instanceof VmTyped receiverNodeValue__) {
          if ((state_0 & 0b1) != 0 /* is-active evalWithExtraStorage(VmTyped) */ && receiverNodeValue__.hasExtraStorage()) {
            return evalWithExtraStorage(receiverNodeValue__);
          }
          if ((state_0 & 0b10) != 0 /* is-active evalWithoutExtraStorage(VmTyped) */ && !receiverNodeValue__.hasExtraStorage()) {
            return evalWithoutExtraStorage(receiverNodeValue__);
          }
        }
      }
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize( receiverNodeValue_);
    }

    /**
     * Sets the bit for whichever guard the receiver meets, then evaluates; non-VmTyped receivers
     * throw, as in md5NodeGen.
     */
    private String executeAndSpecialize(Object receiverNodeValue) {
      int state_0 = state_0_;
      if (receiverNodeValue instanceof VmTyped receiverNodeValue_) {
        if ((receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b1 /* add-active evalWithExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithExtraStorage(receiverNodeValue_);
        }
        if ((!receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b10 /* add-active evalWithoutExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithoutExtraStorage(receiverNodeValue_);
        }
      }
      throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverNodeValue);
    }

    @NeverDefault
    public static ResourceNodes.sha1 create(ExpressionNode receiverNode) {
      return new sha1NodeGen(receiverNode);
    }

  }

  /**
   * Dispatches exactly as md5NodeGen, calling the sha256 specializations.
   */
  @GeneratedBy(ResourceNodes.sha256.class)
  public static final class sha256NodeGen extends ResourceNodes.sha256 {

    @Child private ExpressionNode receiverNode_;

    private @CompilerDirectives.CompilationFinal int state_0_;

    private sha256NodeGen(ExpressionNode receiverNode) {
      this.receiverNode_ = receiverNode;
    }

    @Override
    protected ExpressionNode getReceiverNode() {
      return receiverNode_;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
      int state_0 = state_0_;
      Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
      if (state_0 != 0 /* is-active evalWithExtraStorage(VmTyped) || evalWithoutExtraStorage(VmTyped) */) {
        if (receiverNodeValue_ instanceof VmTyped receiverNodeValue__) {
          if ((state_0 & 0b1) != 0 /* is-active evalWithExtraStorage(VmTyped) */ && receiverNodeValue__.hasExtraStorage()) {
            return evalWithExtraStorage(receiverNodeValue__);
          }
          if ((state_0 & 0b10) != 0 /* is-active evalWithoutExtraStorage(VmTyped) */ && !receiverNodeValue__.hasExtraStorage()) {
            return evalWithoutExtraStorage(receiverNodeValue__);
          }
        }
      }
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize( receiverNodeValue_);
    }

    private String executeAndSpecialize(Object receiverNodeValue) {
      int state_0 = state_0_;
      if (receiverNodeValue instanceof VmTyped receiverNodeValue_) {
        if ((receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b1 /* add-active evalWithExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithExtraStorage(receiverNodeValue_);
        }
        if ((!receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b10 /* add-active evalWithoutExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithoutExtraStorage(receiverNodeValue_);
        }
      }
      throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverNodeValue);
    }

    @NeverDefault
    public static ResourceNodes.sha256 create(ExpressionNode receiverNode) {
      return new sha256NodeGen(receiverNode);
    }

  }

  /**
   * Uses the same state bits and dispatch as the other nodes, but its specializations return long.
   */
  @GeneratedBy(ResourceNodes.sha256Int.class)
  public static final class sha256IntNodeGen extends ResourceNodes.sha256Int {

    @Child private ExpressionNode receiverNode_;

    private @CompilerDirectives.CompilationFinal int state_0_;

    private sha256IntNodeGen(ExpressionNode receiverNode) {
      this.receiverNode_ = receiverNode;
    }

    @Override
    protected ExpressionNode getReceiverNode() {
      return receiverNode_;
    }

    /**
     * The long result is boxed to fit the Object return type; executeInt below avoids that.
     */
    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
      int state_0 = state_0_;
      Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
      if (state_0 != 0 /* is-active evalWithExtraStorage(VmTyped) || evalWithoutExtraStorage(VmTyped) */) {
        if (receiverNodeValue_ instanceof VmTyped receiverNodeValue__) {
          if ((state_0 & 0b1) != 0 /* is-active evalWithExtraStorage(VmTyped) */ && receiverNodeValue__.hasExtraStorage()) {
            return evalWithExtraStorage(receiverNodeValue__);
          }
          if ((state_0 & 0b10) != 0 /* is-active evalWithoutExtraStorage(VmTyped) */ && !receiverNodeValue__.hasExtraStorage()) {
            return evalWithoutExtraStorage(receiverNodeValue__);
          }
        }
      }
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize( receiverNodeValue_);
    }

    /**
     * Mirrors executeGeneric step for step but returns the primitive long, so integer-typed
     * callers avoid boxing. Both paths share state_0_ and the same slow path.
     */
    @Override
    public long executeInt(VirtualFrame frameValue) {
      int state_0 = state_0_;
      Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
      if (state_0 != 0 /* is-active evalWithExtraStorage(VmTyped) || evalWithoutExtraStorage(VmTyped) */) {
        if (receiverNodeValue_ instanceof VmTyped receiverNodeValue__) {
          if ((state_0 & 0b1) != 0 /* is-active evalWithExtraStorage(VmTyped) */ && receiverNodeValue__.hasExtraStorage()) {
            return evalWithExtraStorage(receiverNodeValue__);
          }
          if ((state_0 & 0b10) != 0 /* is-active evalWithoutExtraStorage(VmTyped) */ && !receiverNodeValue__.hasExtraStorage()) {
            return evalWithoutExtraStorage(receiverNodeValue__);
          }
        }
      }
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize(receiverNodeValue_);
    }

    /**
     * Returns long so that both executeGeneric and executeInt can use it; the throw below covers
     * receivers that are not VmTyped.
     */
    private long executeAndSpecialize(Object receiverNodeValue) {
      int state_0 = state_0_;
      if (receiverNodeValue instanceof VmTyped receiverNodeValue_) {
        if ((receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b1 /* add-active evalWithExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithExtraStorage(receiverNodeValue_);
        }
        if ((!receiverNodeValue_.hasExtraStorage())) {
          state_0 = state_0 | 0b10 /* add-active evalWithoutExtraStorage(VmTyped) */;
          state_0_ = state_0;
          return evalWithoutExtraStorage(receiverNodeValue_);
        }
      }
      throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverNodeValue);
    }

    /**
     * Each call returns a new node wrapping the given receiver expression.
     */
    @NeverDefault
    public static ResourceNodes.sha256Int create(ExpressionNode receiverNode) {
      return new sha256IntNodeGen(receiverNode);
    }

  }
}
