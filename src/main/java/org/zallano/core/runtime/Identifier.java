package org.zallano.core.runtime;

import java.util.concurrent.ConcurrentHashMap;

/** An interned property name: the same name always gives the same instance. */
public final class Identifier {
  private static final ConcurrentHashMap<String, Identifier> table = new ConcurrentHashMap<>();

  public static final Identifier BASE64 = get("base64");

  private final String name;

  private Identifier(String name) {
    this.name = name;
  }

  public static Identifier get(String name) {
    // computeIfAbsent makes concurrent first lookups share one instance, so identity comparison
    // equals name comparison.
    return table.computeIfAbsent(name, Identifier::new);
  }

  @Override
  public String toString() {
    return name;
  }
}
