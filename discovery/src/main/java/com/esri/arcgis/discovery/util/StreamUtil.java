package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads request bodies and writes whole responses. Strings are UTF-8. The write methods close
 * the output stream when done, which also finishes a GZIP stream wrapped around a response; the
 * read methods leave the input stream open.
 */
public class StreamUtil {
  /** All the bytes up to the end of the stream. */
  public static byte[] readBytesFromStream(InputStream in) throws IOException {
    return in.readAllBytes();
  }

  /**
   * Up to {@code length} bytes, fewer when the stream ends first; all of them when the length is
   * negative (unknown, as a request's content length of -1).
   */
  public static byte[] readBytesFromStream(InputStream in, int length) throws IOException {
    // readNBytes rejects a negative length, hence the test. It blocks until it has the length or
    // the stream ends; a length of 0 gives an empty array.
    return length < 0 ? in.readAllBytes() : in.readNBytes(length);
  }

  /** The rest of the stream decoded as UTF-8. */
  public static String readStringFromStream(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  public static void writeBytesToStream(byte[] bytes, OutputStream out) throws IOException {
    // The output is closed even when the write fails.
    try (OutputStream target = out) {
      target.write(bytes);
    }
  }

  public static void writeStringToStream(String s, OutputStream out) throws IOException {
    writeBytesToStream(s.getBytes(StandardCharsets.UTF_8), out);
  }

  /** Copies the rest of the input to the output; the input stays open. */
  public static void writeToStream(InputStream in, OutputStream out) throws IOException {
    try (OutputStream target = out) {
      // Only the output is closed; the input stays with the caller.
      in.transferTo(target);
    }
  }
}
