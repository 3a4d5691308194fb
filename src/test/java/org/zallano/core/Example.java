/*
 * Prints sample results by building small node trees and running each one through a MemberNode
 * call target. It runs the four digest properties over two resource objects, subscripts on a
 * string, a list, a map and a listing, and for generators over a list and an integer sequence. It
 * ends with one out-of-range subscript whose VmException message is printed.
 */
package org.zallano.core;

import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.FrameSlotKind;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.zallano.core.ast.ConstantValueNode;
import org.zallano.core.ast.ExpressionNode;
import org.zallano.core.ast.MemberNode;
import org.zallano.core.ast.expression.binary.SubscriptNodeGen;
import org.zallano.core.ast.expression.generator.*;
import org.zallano.core.resource.Resource;
import org.zallano.core.runtime.*;
import org.zallano.core.stdlib.base.ResourceNodesFactory.*;

/** Runs the three jobs: resource digests, subscript and the for-generator. */
public final class Example {
  private static Object run(ExpressionNode node) {
    // Wraps the node as the body of a new root and calls it with no arguments.
    return new MemberNode(node).getCallTarget().call();
  }

  private static ConstantValueNode constant(Object value) {
    return new ConstantValueNode(value);
  }

  private static void subscript(String label, Object receiver, Object key) {
    // The first argument is the source section, null here, followed by the receiver and key
    // children.
    System.out.println(label + " = " + run(SubscriptNodeGen.create(null, constant(receiver), constant(key))));
  }

  private static void generate(String label, Object iterable) {
    var builder = FrameDescriptor.newBuilder();
    // The enclosing MemberNode frame has no slots to copy, so the key lands in slot 0 and the
    // value in slot 1.
    builder.addSlots(2, FrameSlotKind.Illegal);
    var body = new GeneratorMemberNode[] {
        new GeneratorElementNode(new ReadFrameSlotNode(0)), new GeneratorElementNode(new ReadFrameSlotNode(1))};
    // The nulls give no source section, no unresolved types and no pre-resolved types.
    var forNode = GeneratorForNodeGen.create(null, builder.build(), constant(iterable), null, null, body, null, null);
    var listing = (VmListing) run(new ListingLiteralNode(new GeneratorMemberNode[] {forNode}));
    // For IntSeq(10, 30, 10) this prints [0, 10, 1, 20, 2, 30].
    System.out.println("new Listing { for (key, value in " + label + ") { key; value } } = " + listing.getMembers().values());
  }

  public static void main(String[] args) {
    var bytes = "Hello, zallano!".getBytes(StandardCharsets.UTF_8);
    // Both objects carry the same bytes: one holds a Resource as extra storage, and the other
    // holds the Base64 text under the base64 property with no extra storage.
    var withResource = new VmTyped(Map.of(), new Resource(bytes));
    var withBase64 = new VmTyped(Map.of(Identifier.BASE64, Base64.getEncoder().encodeToString(bytes)), null);
    for (var resource : List.of(withResource, withBase64)) {
      System.out.println((resource == withResource ? "resource" : "base64") + ":");
      // Each digest property node takes the resource object as its receiver child.
      System.out.println("  md5       = " + run(md5NodeGen.create(constant(resource))));
      System.out.println("  sha1      = " + run(sha1NodeGen.create(constant(resource))));
      System.out.println("  sha256    = " + run(sha256NodeGen.create(constant(resource))));
      System.out.println("  sha256Int = " + run(sha256IntNodeGen.create(constant(resource))));
    }
    // A call target whose run yields the string; stored as a member, it is run when the member is
    // read.
    var computed = new MemberNode(constant("computed on read")).getCallTarget();
    // Index 2 of "zallano" prints "l".
    subscript("\"zallano\"[2]", "zallano", 2L);
    subscript("List(\"a\", \"b\")[1]", new VmList(List.of("a", "b")), 1L);
    // The Long value 8080L is stored as an entry and returned unchanged.
    subscript("Map(\"port\", 8080)[\"port\"]", new VmMap(Map.of("port", 8080L)), "port");
    // Element 1 is the call target, so the subscript prints "computed on read" rather than the
    // target itself.
    subscript("new Listing { \"plain\"; computed }[1]", new VmListing(Map.of(0L, "plain", 1L, computed)), 1L);
    generate("List(\"x\", \"y\")", new VmList(List.of("x", "y")));
    generate("IntSeq(10, 30, 10)", new VmIntSeq(10, 30, 10));
    try {
      // Index 5 exceeds the last index 2, so this throws before printing.
      run(SubscriptNodeGen.create(null, constant("abc"), constant(5L)));
    } catch (VmException e) {
      System.out.println("\"abc\"[5] fails: " + e.getMessage());
    }
  }
}
