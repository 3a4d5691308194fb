package org.zallano.core.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An immutable map value that keeps insertion order. */
public record VmMap(Map<Object, Object> entries) {
  public VmMap {
    // The copy keeps the given map's iteration order.
    entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }
}
