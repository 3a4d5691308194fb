/*
 * A list value record.
 */
package org.zallano.core.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable list value. */
public record VmList(List<Object> elements) {
  public VmList {
    // The elements are copied, so later changes to the caller's list do not show here.
    elements = Collections.unmodifiableList(new ArrayList<>(elements));
  }
}
