package org.zallano.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class ByteArrayUtils {
  private ByteArrayUtils() {}

  public static String md5(byte[] input) {
    // Lowercase hex, two characters per byte: 32 for MD5, 40 for SHA-1 and 64 for SHA-256.
    return HexFormat.of().formatHex(digest("MD5", input));
  }

  public static String sha1(byte[] input) {
    return HexFormat.of().formatHex(digest("SHA-1", input));
  }

  public static String sha256(byte[] input) {
    return HexFormat.of().formatHex(digest("SHA-256", input));
  }

  /** The first eight bytes of the SHA-256 digest, read big-endian. */
  public static long sha256Int(byte[] input) {
    // Reads 8 of the 32 digest bytes, so the result can be negative.
    return ByteBuffer.wrap(digest("SHA-256", input)).getLong();
  }

  private static byte[] digest(String algorithm, byte[] input) {
    try {
      return MessageDigest.getInstance(algorithm).digest(input);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to support MD5, SHA-1 and SHA-256.
      throw new AssertionError(e);
    }
  }
}
