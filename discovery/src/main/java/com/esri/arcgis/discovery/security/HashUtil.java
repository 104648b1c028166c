package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class HashUtil {
  /** The SHA-256 hash of a text's UTF-8 bytes, in lower-case hex. */
  public static String getSHAHash(String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is an algorithm every Java platform must provide, so this is not expected to
      // happen.
      throw new IllegalStateException(e);
    }
  }
}
