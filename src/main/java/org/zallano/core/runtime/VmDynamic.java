/*
 * An object type that adds nothing beyond the member map it passes to VmObject.
 */
package org.zallano.core.runtime;

import java.util.Map;

public final class VmDynamic extends VmObject {
  public VmDynamic(Map<Object, Object> members) {
    super(members);
  }
}
