/*
 * Provides the md5, sha1, sha256 and sha256Int properties of a resource, each hashing the
 * resource's raw bytes with ByteArrayUtils. Every node has two specializations whose guards on
 * hasExtraStorage() are complementary, so any VmTyped receiver matches exactly one. With extra
 * storage, the bytes come from the attached Resource. Without it, they come from decoding the
 * object's BASE64 member. All four classes repeat this structure, so a change to how bytes are
 * obtained must be made in each.
 */
package org.zallano.core.stdlib.base;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Specialization;

import java.util.Base64;

import org.zallano.core.resource.Resource;
import org.zallano.core.runtime.Identifier;
import org.zallano.core.runtime.VmTyped;
import org.zallano.core.runtime.VmUtils;
import org.zallano.core.stdlib.ExternalPropertyNode;
import org.zallano.core.util.ByteArrayUtils;

public final class ResourceNodes {
  private ResourceNodes() {}

  public abstract static class md5 extends ExternalPropertyNode {
    /**
     * The Truffle boundary keeps the digest computation out of partially evaluated code, so it
     * runs as a normal call.
     */
    @TruffleBoundary
    @Specialization(guards = "self.hasExtraStorage()")
    protected String evalWithExtraStorage(VmTyped self) {
      // The cast requires the extra storage to hold a Resource; any other object there makes this
      // throw ClassCastException.
      var resource = (Resource) self.getExtraStorage();
      return ByteArrayUtils.md5(resource.bytes());
    }

    @TruffleBoundary
    @Specialization(guards = "!self.hasExtraStorage()")
    protected String evalWithoutExtraStorage(VmTyped self) {
      var base64 = (String) VmUtils.readMember(self, Identifier.BASE64);
      // The basic decoder rejects line separators and characters outside the standard alphabet by
      // throwing IllegalArgumentException.
      var bytes = Base64.getDecoder().decode(base64);
      return ByteArrayUtils.md5(bytes);
    }
  }

  public abstract static class sha1 extends ExternalPropertyNode {
    @TruffleBoundary
    @Specialization(guards = "self.hasExtraStorage()")
    protected String evalWithExtraStorage(VmTyped self) {
      var resource = (Resource) self.getExtraStorage();
      return ByteArrayUtils.sha1(resource.bytes());
    }

    @TruffleBoundary
    @Specialization(guards = "!self.hasExtraStorage()")
    protected String evalWithoutExtraStorage(VmTyped self) {
      var base64 = (String) VmUtils.readMember(self, Identifier.BASE64);
      var bytes = Base64.getDecoder().decode(base64);
      return ByteArrayUtils.sha1(bytes);
    }
  }

  public abstract static class sha256 extends ExternalPropertyNode {
    @TruffleBoundary
    @Specialization(guards = "self.hasExtraStorage()")
    protected String evalWithExtraStorage(VmTyped self) {
      var resource = (Resource) self.getExtraStorage();
      return ByteArrayUtils.sha256(resource.bytes());
    }

    @TruffleBoundary
    @Specialization(guards = "!self.hasExtraStorage()")
    protected String evalWithoutExtraStorage(VmTyped self) {
      var base64 = (String) VmUtils.readMember(self, Identifier.BASE64);
      var bytes = Base64.getDecoder().decode(base64);
      return ByteArrayUtils.sha256(bytes);
    }
  }

  /**
   * Uses the same two byte sources, but the result is the primitive long from
   * ByteArrayUtils.sha256Int rather than a String.
   */
  public abstract static class sha256Int extends ExternalPropertyNode {
    @TruffleBoundary
    @Specialization(guards = "self.hasExtraStorage()")
    protected long evalWithExtraStorage(VmTyped self) {
      var resource = (Resource) self.getExtraStorage();
      return ByteArrayUtils.sha256Int(resource.bytes());
    }

    @TruffleBoundary
    @Specialization(guards = "!self.hasExtraStorage()")
    protected long evalWithoutExtraStorage(VmTyped self) {
      var base64 = (String) VmUtils.readMember(self, Identifier.BASE64);
      var bytes = Base64.getDecoder().decode(base64);
      return ByteArrayUtils.sha256Int(bytes);
    }
  }
}
