/*
 * Tests the generated resource digest nodes (MD5, SHA-1, SHA-256 and a SHA-256-derived integer)
 * against two receivers: one holding raw bytes in a Resource, and one holding only a base64
 * member. Each test builds nodes through the generated factories and reads the receiver as
 * argument 0.
 */
package org.zallano.core.stdlib.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zallano.core.ArgumentNode;
import org.zallano.core.ast.MemberNode;
import org.zallano.core.resource.Resource;
import org.zallano.core.runtime.Identifier;
import org.zallano.core.runtime.VmTyped;

class ResourceNodesTest {
  /**
   * Receiver whose content comes from the Resource bytes; its member map is empty.
   */
  private static final VmTyped withResource =
      new VmTyped(Map.of(), new Resource("hello".getBytes(StandardCharsets.UTF_8)));
  /**
   * Receiver with no Resource, whose content is only the base64 string stored under
   * Identifier.BASE64.
   */
  private static final VmTyped withBase64 = new VmTyped(Map.of(Identifier.BASE64, "aGVsbG8="), null);

  @Test
  void digestsFromResourceAndFromBase64() {
    // Wrapping the node in a MemberNode yields a call target, so call(receiver) passes the
    // receiver as argument 0.
    var md5 = new MemberNode(ResourceNodesFactory.md5NodeGen.create(new ArgumentNode(0))).getCallTarget();
    var sha1 = new MemberNode(ResourceNodesFactory.sha1NodeGen.create(new ArgumentNode(0))).getCallTarget();
    var sha256 = new MemberNode(ResourceNodesFactory.sha256NodeGen.create(new ArgumentNode(0))).getCallTarget();
    var sha256Int = new MemberNode(ResourceNodesFactory.sha256IntNodeGen.create(new ArgumentNode(0))).getCallTarget();
    // The same nodes get both kinds of resource object, so each specializes twice.
    for (var receiver : new VmTyped[] {withResource, withBase64, withResource}) {
      assertEquals("5d41402abc4b2a76b9719d911017c592", md5.call(receiver));
      assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", sha1.call(receiver));
      assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", sha256.call(receiver));
      // The expected long is the first 16 hex digits of the SHA-256 string above.
      assertEquals(0x2cf24dba5fb0a30eL, sha256Int.call(receiver));
    }
  }

  @Test
  void sha256IntThroughExecuteInt() throws UnexpectedResultException {
    var node = ResourceNodesFactory.sha256IntNodeGen.create(new ArgumentNode(0));
    for (var receiver : new VmTyped[] {withBase64, withResource}) {
      // The frame's argument array holds the receiver, so ArgumentNode(0) reads it without a call
      // target.
      var frame = Truffle.getRuntime().createVirtualFrame(new Object[] {receiver}, new FrameDescriptor());
      assertEquals(0x2cf24dba5fb0a30eL, node.executeInt(frame));
    }
  }

  @Test
  void receiverThatIsNotTypedIsUnsupported() {
    var md5 = new MemberNode(ResourceNodesFactory.md5NodeGen.create(new ArgumentNode(0))).getCallTarget();
    // A plain String is not a VmTyped, so no specialization applies and the generated node throws.
    assertThrows(UnsupportedSpecializationException.class, () -> md5.call("hello"));
  }
}
