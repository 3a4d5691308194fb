package org.zallano.core.runtime;

import java.util.Map;

import org.zallano.core.util.Nullable;

/** An object of a class. A resource object holds its Resource as extra storage. */
public final class VmTyped extends VmObject {
  /**
   * Null means no extra storage, exactly what hasExtraStorage tests.
   */
  private final @Nullable Object extraStorage;

  public VmTyped(Map<Object, Object> members, @Nullable Object extraStorage) {
    super(members);
    this.extraStorage = extraStorage;
  }

  public boolean hasExtraStorage() {
    return extraStorage != null;
  }

  public @Nullable Object getExtraStorage() {
    return extraStorage;
  }
}
