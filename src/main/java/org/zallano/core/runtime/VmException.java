package org.zallano.core.runtime;

/** An error raised while evaluating the language. */
public class VmException extends RuntimeException {
  /**
   * Only a message is kept. No cause or source position is attached.
   */
  public VmException(String message) {
    super(message);
  }
}
