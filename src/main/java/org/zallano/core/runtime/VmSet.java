package org.zallano.core.runtime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** An immutable set value that keeps insertion order. */
public record VmSet(Set<Object> elements) {
  public VmSet {
    // Copying collapses duplicates and keeps first-seen order.
    elements = Collections.unmodifiableSet(new LinkedHashSet<>(elements));
  }
}
